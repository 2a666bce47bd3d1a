/*
 * Stand-in for the logo server: /logo/NAME.png is the image of that name in stubs/data/logo
 * (placeholder art), and /logo/dynamic?vid=&v= the dynamic logo of a video from
 * stubs/data/dynamic_logos.json, with each logo's file given as its URL here and the MD5 of its
 * bytes: v=3 the scene groups (a JSON array, the third generation's form), else the first group as
 * one object (the first generation's form). Unknown names and vids are not found.
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class LogoEndpoint implements LocalServer.Endpoint {

    @Override
    public LocalServer.Response answer(LocalServer server, LocalServer.Request request) throws Exception {
        String name = request.path.substring(request.path.lastIndexOf('/') + 1);
        if (!"dynamic".equals(name)) {
            File image = new File(new File(server.getDataDir(), "logo"), name);
            return image.isFile() ? new LocalServer.Response(200, "image/png", Files.readAllBytes(image.toPath()))
                    : notFound("no logo " + name);
        }
        JSONArray groups = dynamicLogo(server, request.param("vid", ""));
        if (groups == null) {
            return notFound("no dynamic logo for vid " + request.param("vid", ""));
        }
        String body = "3".equals(request.param("v", "")) ? groups.toString() : groups.getJSONObject(0).toString();
        return new LocalServer.Response(200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    /** A video's or channel's dynamic logo: its scene groups, each logo's file given as its URL and MD5; null for none. */
    static JSONArray dynamicLogo(LocalServer server, String id) throws Exception {
        File file = new File(server.getDataDir(), "dynamic_logos.json");
        JSONArray groups = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .optJSONArray(id);
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONArray scenes = groups.getJSONObject(i).getJSONArray("scenes");
            for (int j = 0; j < scenes.length(); j++) {
                JSONArray logos = scenes.getJSONObject(j).getJSONArray("wi");
                for (int k = 0; k < logos.length(); k++) {
                    JSONObject logo = logos.getJSONObject(k);
                    String image = (String) logo.remove("file");
                    byte[] bytes = Files.readAllBytes(new File(new File(server.getDataDir(), "logo"), image).toPath());
                    logo.put("url", server.url("/logo/" + image)).put("md5", Catalogue.md5(bytes));
                }
            }
        }
        return groups;
    }

    private static LocalServer.Response notFound(String message) {
        return new LocalServer.Response(404, "text/plain", message.getBytes(StandardCharsets.UTF_8));
    }
}
