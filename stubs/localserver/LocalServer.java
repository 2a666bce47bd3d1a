/*
 * Stand-in for the servers the SDK talks to: one small HTTP server on 127.0.0.1 that the example
 * and the tests start. It answers from the data files in stubs/data and from the request, and
 * keeps the requests it received so a run can read them back. The licence endpoint always
 * refuses. The same endpoints answer over HTTPS on a second port (see Tls).
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class LocalServer {
    /** The platform id the host config of the example's licence names. */
    public static final String PLATFORM = "770303";

    private static LocalServer running;

    private final HttpServer server;
    private final HttpsServer secureServer;
    private final File dataDir;
    private final List<String> requests = new ArrayList<>();

    /** One request as a handler sees it. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final byte[] body;

        Request(String method, String path, Map<String, String> query, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String param(String name, String defaultValue) {
            String value = query.get(name);
            return value == null ? defaultValue : value;
        }
    }

    /** One answer: status, content type and body. */
    public static class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int status, JSONObject json) {
            return new Response(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Answers the requests under one path. */
    public interface Endpoint {
        Response answer(LocalServer server, Request request) throws Exception;
    }

    private LocalServer() throws IOException {
        dataDir = new File(System.getProperty("localserver.data", "stubs/data"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        secureServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(Tls.install(dataDir)));
        secureServer.setExecutor(Executors.newCachedThreadPool());
        register("/license", new Endpoint() {
            @Override
            public Response answer(LocalServer localServer, Request request) throws Exception {
                JSONObject refusal = new JSONObject();
                refusal.put("ret", -1);
                refusal.put("msg", "licence refused for appkey '" + request.param("appkey", "") + "'");
                return Response.json(403, refusal);
            }
        });
        register("/odk", new StatConfigEndpoint());
        register("/widevine", new DrmLicenseEndpoint("Widevine"));
        register("/chinadrm", new DrmLicenseEndpoint("ChinaDRM"));
        register("/btrace", new ReportSinkEndpoint());
        register("/getvinfo", new VideoInfoEndpoint());
        register("/getlivevinfo", new LiveInfoEndpoint());
        register("/media", new MediaEndpoint());
        register("/commdatav2", new ModuleUpdateEndpoint());
        register("/modules", new ModuleUpdateEndpoint());
        register("/logo", new LogoEndpoint());
        register("/subtitle", new SubtitleEndpoint());
        server.start();
        secureServer.start();
    }

    /** The server of this process, started on the first call. */
    public static synchronized LocalServer start() throws IOException {
        if (running == null) {
            running = new LocalServer();
        }
        return running;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "127.0.0.1:port" of the HTTPS side, for code that makes "https://" + host URLs itself. */
    public String secureHost() {
        return "127.0.0.1:" + secureServer.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    public File getDataDir() {
        return dataDir;
    }

    /** The host config a licence of this machine is given: every host points here. */
    public String hostConfig() {
        try {
            JSONObject config = new JSONObject();
            config.put("platform", PLATFORM);
            config.put("license", url("/license"));
            config.put("odk", url("/odk"));
            config.put("btrace", url("/btrace"));
            config.put("chinadrm", "https://" + secureHost() + "/chinadrm");
            config.put("vinfo", url("/getvinfo"));
            config.put("live", url("/getlivevinfo"));
            config.put("media", url("/media"));
            return config.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** "METHOD path?query" of each request received, then " Cookie: value" if it had one; oldest first. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public void register(String path, final Endpoint endpoint) {
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Response response;
                try {
                    Request request = readRequest(exchange);
                    response = endpoint.answer(LocalServer.this, request);
                } catch (Exception e) {
                    response = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
                exchange.getResponseHeaders().set("Content-Type", response.contentType);
                exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(response.body);
                out.close();
            }
        };
        server.createContext(path, handler);
        secureServer.createContext(path, handler);
    }

    private Request readRequest(HttpExchange exchange) throws IOException {
        String rawQuery = exchange.getRequestURI().getRawQuery();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        synchronized (this) {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + (rawQuery == null ? "" : "?" + rawQuery) + (cookie == null ? "" : " Cookie: " + cookie));
        }
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            body.write(buffer, 0, n);
        }
        return new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query, body.toByteArray());
    }
}
