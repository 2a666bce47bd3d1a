/*
 * Part of the local server's stand-in for the video services: the video catalogue of
 * stubs/data/catalogue.json (vid, title, duration, definitions with their files, audio tracks,
 * subtitles, logos; live channels) and its media files in stubs/data/media.
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class Catalogue {

    static JSONObject load(LocalServer server) throws Exception {
        File file = new File(server.getDataDir(), "catalogue.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** The item whose key has this value; null when none has. */
    static JSONObject find(JSONArray items, String key, String value) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString(key).equals(value)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /** The definition of that name; the item's default for an empty name; null when it has none such. */
    static JSONObject definition(JSONObject item, String name) throws Exception {
        return find(item.getJSONArray("definitions"), "name", name.isEmpty() ? item.getString("default") : name);
    }

    static File media(LocalServer server, String name) {
        return new File(new File(server.getDataDir(), "media"), name);
    }

    static String mediaUrl(LocalServer server, String name) {
        return server.url("/media/" + name);
    }

    /** Every file the catalogue names. */
    static Set<String> files(Object node, Set<String> into) throws Exception {
        if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                files(((JSONArray) node).get(i), into);
            }
        } else if (node instanceof JSONObject) {
            Iterator<String> keys = ((JSONObject) node).keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = ((JSONObject) node).get(key);
                if ("file".equals(key)) {
                    into.add(String.valueOf(value));
                } else {
                    files(value, into);
                }
            }
        }
        return into;
    }

    static Set<String> files(LocalServer server) throws Exception {
        return files(load(server), new HashSet<String>());
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The logos of an item as the video-info answers list them. */
    static JSONArray logos(LocalServer server, JSONObject item) throws Exception {
        JSONArray logos = new JSONArray();
        JSONArray listed = item.optJSONArray("logos");
        for (int i = 0; listed != null && i < listed.length(); i++) {
            JSONObject logo = listed.getJSONObject(i);
            String file = logo.getString("file");
            logos.put(new JSONObject().put("id", logo.getInt("id")).put("x", logo.getInt("x"))
                    .put("y", logo.getInt("y")).put("w", logo.getInt("w")).put("h", logo.getInt("h"))
                    .put("a", logo.getInt("a")).put("md5", md5(Files.readAllBytes(media(server, file).toPath())))
                    .put("url", mediaUrl(server, file)));
        }
        return logos;
    }
}
