/*
 * Stand-in for the DRM licence servers (Widevine's and ChinaDRM's), which are outside: like the
 * SDK's licence endpoint it always refuses. A POST of a licence or provisioning request is
 * answered 403 naming the scheme, the path and the size of what was sent; anything else is 400.
 */
package localserver;

import org.json.JSONObject;

public class DrmLicenseEndpoint implements LocalServer.Endpoint {
    private final String scheme;

    public DrmLicenseEndpoint(String scheme) {
        this.scheme = scheme;
    }

    @Override
    public LocalServer.Response answer(LocalServer server, LocalServer.Request request) throws Exception {
        if (!"POST".equals(request.method) || (request.body.length == 0 && request.query.isEmpty())) {
            return LocalServer.Response.json(400, new JSONObject().put("msg", "POST the " + scheme + " request"));
        }
        JSONObject refusal = new JSONObject();
        refusal.put("ret", -1);
        refusal.put("msg", scheme + " licence refused for " + request.path + " (" + request.body.length
                + "-byte request)");
        return LocalServer.Response.json(403, refusal);
    }
}
