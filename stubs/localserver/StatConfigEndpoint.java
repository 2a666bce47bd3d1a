/*
 * Stand-in for the stat SDK's config server: a POST of the client's request JSON is answered with
 * {md5, ct}, ct being the config of stubs/data/stat_config.json as a string and md5 its MD5. A
 * client that already holds that md5 ("cfg") gets the md5 alone.
 */
package localserver;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public class StatConfigEndpoint implements LocalServer.Endpoint {

    @Override
    public LocalServer.Response answer(LocalServer server, LocalServer.Request request) throws Exception {
        JSONObject query = new JSONObject(new String(request.body, StandardCharsets.UTF_8));
        if (!"POST".equals(request.method) || query.optString("ky").isEmpty()) {
            return LocalServer.Response.json(400, new JSONObject().put("msg", "POST the config request with its ky"));
        }
        File file = new File(server.getDataDir(), "stat_config.json");
        String ct = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).toString();
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(ct.getBytes(StandardCharsets.UTF_8))) {
            md5.append(String.format("%02x", b));
        }
        JSONObject answer = new JSONObject().put("md5", md5.toString());
        if (!md5.toString().equals(query.optString("cfg"))) {
            answer.put("ct", ct);
        }
        return LocalServer.Response.json(200, answer);
    }
}
