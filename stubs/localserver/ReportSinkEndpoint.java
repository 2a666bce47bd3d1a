/*
 * Stand-in for the boss report server (the host config's "btrace" host): it takes the reports the
 * SDK posts (the command in the "cmd" query parameter, the fields form-encoded in the body) and
 * keeps each one under its command, so a run can read them back.
 */
package localserver;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReportSinkEndpoint implements LocalServer.Endpoint {
    private static final Map<String, List<Map<String, String>>> REPORTS = new LinkedHashMap<>();

    @Override
    public LocalServer.Response answer(LocalServer server, LocalServer.Request request) throws Exception {
        String cmd = request.param("cmd", "");
        if (cmd.isEmpty()) {
            JSONObject refusal = new JSONObject();
            refusal.put("ret", -1);
            refusal.put("msg", "no cmd");
            return LocalServer.Response.json(400, refusal);
        }
        Map<String, String> report = new LinkedHashMap<>();
        for (String pair : new String(request.body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                report.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        synchronized (REPORTS) {
            if (!REPORTS.containsKey(cmd)) {
                REPORTS.put(cmd, new ArrayList<Map<String, String>>());
            }
            REPORTS.get(cmd).add(report);
        }
        JSONObject answer = new JSONObject();
        answer.put("ret", 0);
        answer.put("cmd", cmd);
        answer.put("fields", report.size());
        return LocalServer.Response.json(200, answer);
    }

    /** The reports received with this cmd, oldest first. */
    public static List<Map<String, String>> reports(String cmd) {
        synchronized (REPORTS) {
            List<Map<String, String>> found = REPORTS.get(cmd);
            return found == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(found);
        }
    }

    /** Waits (10 s at most) until count reports with this cmd have come, and gives them. */
    public static List<Map<String, String>> awaitReports(String cmd, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        List<Map<String, String>> found = reports(cmd);
        while (found.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            found = reports(cmd);
        }
        return found;
    }

    public static void clear() {
        synchronized (REPORTS) {
            REPORTS.clear();
        }
    }
}
