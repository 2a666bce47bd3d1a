/*
 * Stand-in for the module update service (the soup / commdata host's "/commdatav2?cmd=51") and the
 * CDN of its module zips (/modules/NAME). A query names the module (so_name) and the version the
 * app has (so_ver); the answer comes from stubs/data/modules.json: the module's newer version, the
 * URL of its zip in stubs/data/modules/ and the MD5 of that zip, or "no record" when the module is
 * unknown or the app already has that version or a newer one.
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public class ModuleUpdateEndpoint implements LocalServer.Endpoint {

    @Override
    public LocalServer.Response answer(LocalServer server, LocalServer.Request request) throws Exception {
        File dir = new File(server.getDataDir(), "modules");
        if (request.path.startsWith("/modules/")) {
            File zip = new File(dir, request.path.substring("/modules/".length()));
            if (!zip.isFile()) {
                return new LocalServer.Response(404, "text/plain", ("no module zip " + zip.getName()).getBytes(StandardCharsets.UTF_8));
            }
            return new LocalServer.Response(200, "application/zip", Files.readAllBytes(zip.toPath()));
        }
        String name = request.param("so_name", "");
        String held = request.param("so_ver", "");
        JSONArray modules = new JSONObject(new String(Files.readAllBytes(new File(server.getDataDir(), "modules.json").toPath()),
                StandardCharsets.UTF_8)).getJSONArray("modules");
        for (int i = 0; i < modules.length(); i++) {
            JSONObject module = modules.getJSONObject(i);
            if (module.getString("name").equals(name) && newer(module.getString("version"), held)) {
                StringBuilder md5 = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(dir, module.getString("zip")).toPath()))) {
                    md5.append(String.format("%02x", b));
                }
                return LocalServer.Response.json(200, new JSONObject().put("ret", 0)
                        .put("c_so_name", name)
                        .put("c_so_update_ver", module.getString("version"))
                        .put("c_so_md5", md5.toString())
                        .put("c_so_url", server.url("/modules/" + module.getString("zip")))
                        .put("c_so_api_ver", module.getInt("api")));
            }
        }
        return LocalServer.Response.json(200, new JSONObject().put("ret", 0).put("error_msg", "no record"));
    }

    /** Versions compare by their numbers ("V1.0.0.1" after "V0.9.9.9"). */
    private static boolean newer(String offered, String held) {
        String[] a = offered.replaceAll("[^0-9.]", "").split("\\.");
        String[] b = held.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }
}
