/*
 * Stand-in for the video-info service: answers a request for a catalogue vid and definition
 * (empty: the video's default) with the video's info, in the JSON form the player's parser reads
 * ("dsl"), or in XML when the request asks for it (otype=xml). dtype 3 or 8 asks for the HLS form.
 * An unknown vid or definition is answered with s "f" and an error code (em 61, 62). A video
 * with a preview time is a paid one the user may watch that long (st 8); a VIP definition is
 * answered as a preview of that definition (exem 3), as this service knows no VIP user; both
 * carry the preview time in seconds ("preview"), the definition's where it has one. Each
 * definition's DRM type ("drm": 2 ChinaDRM, 5 Widevine) is the catalogue's, 0 where it names none.
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

public class VideoInfoEndpoint implements LocalServer.Endpoint {

    @Override
    public LocalServer.Response answer(LocalServer server, LocalServer.Request request) throws Exception {
        JSONObject catalogue = Catalogue.load(server);
        JSONObject video = Catalogue.find(catalogue.getJSONArray("videos"), "vid", request.param("vid", ""));
        JSONObject definition = video == null ? null : Catalogue.definition(video, request.param("defn", ""));
        JSONObject answer;
        if (video == null) {
            answer = new JSONObject().put("s", "f").put("em", 61).put("msg", "no such vid");
        } else if (definition == null) {
            answer = new JSONObject().put("s", "f").put("em", 62).put("msg", "no such definition");
        } else {
            answer = videoInfo(server, request, video, definition);
        }
        if (!"xml".equals(request.param("otype", "json"))) {
            return LocalServer.Response.json(200, answer);
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        toXml(xml, "root", answer);
        return new LocalServer.Response(200, "text/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject videoInfo(LocalServer server, LocalServer.Request request, JSONObject video,
                                        JSONObject definition) throws Exception {
        int dtype = Integer.parseInt(request.param("dtype", "0"));
        boolean hls = dtype == 3 || dtype == 8;
        String fn = definition.getString("file");
        File file = Catalogue.media(server, fn);
        boolean paid = video.has("preview");
        boolean vipDefinition = definition.getInt("vip") == 1;
        JSONObject answer = new JSONObject().put("s", "o").put("exem", vipDefinition ? 3 : 0).put("dltype", hls ? dtype : 1)
                .put("ip", "127.0.0.1");
        if (paid || vipDefinition) {
            answer.put("preview", definition.optInt("preview", video.optInt("preview")));
        }

        JSONArray tracks = new JSONArray();
        JSONArray audio = video.optJSONArray("audio");
        for (int i = 0; audio != null && i < audio.length(); i++) {
            JSONObject track = audio.getJSONObject(i);
            JSONObject url = new JSONObject().put("url", Catalogue.mediaUrl(server, track.getString("file")));
            tracks.put(new JSONObject().put("id", i + 1).put("audio", track.getInt("type"))
                    .put("name", track.getString("name")).put("track", track.getString("track"))
                    .put("sl", track.getString("track").equals(request.param("track", "")) ? 1 : 0)
                    .put("lmt", track.getInt("vip")).put("ul", new JSONObject().put("ui", new JSONArray().put(url))));
        }
        answer.put("al", new JSONObject().put("ai", tracks));

        JSONArray formats = new JSONArray();
        JSONArray definitions = video.getJSONArray("definitions");
        for (int i = 0; i < definitions.length(); i++) {
            JSONObject item = definitions.getJSONObject(i);
            formats.put(new JSONObject().put("name", item.getString("name")).put("cname", item.getString("cname"))
                    .put("id", item.getInt("id")).put("lmt", item.getInt("vip"))
                    .put("fs", Catalogue.media(server, item.getString("file")).length())
                    .put("sl", item == definition ? 1 : 0).put("video", 1).put("audio", 1).put("drm", item.optInt("drm")));
        }
        answer.put("fl", new JSONObject().put("fi", formats));

        JSONArray subtitles = new JSONArray();
        JSONArray listed = video.optJSONArray("subtitles");
        for (int i = 0; listed != null && i < listed.length(); i++) {
            subtitles.put(new JSONObject().put("name", listed.getJSONObject(i).getString("lang"))
                    .put("url", Catalogue.mediaUrl(server, listed.getJSONObject(i).getString("file"))).put("keyid", ""));
        }
        answer.put("sfl", new JSONObject().put("fi", subtitles));

        JSONArray addresses = new JSONArray();
        String[] bases = {server.url("/media/"), server.url("/media/bak/")};
        for (int i = 0; i < bases.length; i++) {
            JSONObject address = new JSONObject().put("url", bases[i]).put("vt", 200 + i).put("dt", 2).put("dtc", 0);
            if (hls) {
                address.put("hls", new JSONObject().put("pt", fn.replace(".mp4", ".m3u8")).put("st", 0)
                        .put("hk", "").put("stype", "hls"));
            }
            addresses.put(address);
        }
        JSONArray logos = Catalogue.logos(server, video);
        int width = definition.getInt("width");
        int height = definition.getInt("height");
        JSONObject vi = new JSONObject().put("vid", video.getString("vid")).put("ti", video.getString("title"))
                .put("td", String.format("%.2f", video.getDouble("duration"))).put("fn", fn)
                .put("fvkey", Catalogue.md5((video.getString("vid") + fn + request.param("platform", "")).getBytes(StandardCharsets.UTF_8)))
                .put("vw", width).put("vh", height).put("wh", String.valueOf((float) width / height))
                .put("fs", file.length()).put("br", (int) (file.length() * 8 / 1000 / video.getDouble("duration")))
                .put("level", 0).put("st", paid ? 8 : 2).put("ch", 0).put("drm", definition.optInt("drm")).put("enc", 0).put("hevc", 0)
                .put("dm", 0).put("head", 0).put("tail", 0).put("ul", new JSONObject().put("ui", addresses))
                .put("wl", new JSONObject().put("action", "").put("wi", logos));
        if (logos.length() > 0) {
            JSONObject first = logos.getJSONObject(0);
            vi.put("ll", new JSONObject().put("li", new JSONArray().put(new JSONObject().put("x", first.getInt("x"))
                    .put("y", first.getInt("y")).put("w", first.getInt("w")).put("h", first.getInt("h")).put("show", 1))));
        }
        answer.put("vl", new JSONObject().put("vi", new JSONArray().put(vi)));
        return answer;
    }

    /** The same tree as XML: an array becomes its name repeated, one element per item. */
    private static void toXml(StringBuilder xml, String name, Object value) throws Exception {
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                toXml(xml, name, ((JSONArray) value).get(i));
            }
            return;
        }
        xml.append('<').append(name).append('>');
        if (value instanceof JSONObject) {
            Iterator<String> keys = ((JSONObject) value).keys();
            while (keys.hasNext()) {
                String key = keys.next();
                toXml(xml, key, ((JSONObject) value).get(key));
            }
        } else {
            xml.append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        xml.append("</").append(name).append('>');
    }
}
