/*
 * Stand-in for the live-info service: answers a request for a catalogue channel (cnlid) and
 * definition (empty: the channel's default) with its play URL (an HLS playlist, with the channel
 * in its query as a CDN's stream URLs carry their parameters), backup URL, definitions and logos,
 * and its dynamic logo from stubs/data/dynamic_logos.json when it has one ("dlogo": the first
 * scene group, each scene with its first logo); an unknown channel or definition with iretcode 62
 * and its reason.
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveInfoEndpoint implements LocalServer.Endpoint {

    @Override
    public LocalServer.Response answer(LocalServer server, LocalServer.Request request) throws Exception {
        JSONObject channel = Catalogue.find(Catalogue.load(server).getJSONArray("live"), "cnlid", request.param("cnlid", ""));
        JSONObject definition = channel == null ? null : Catalogue.definition(channel, request.param("defn", ""));
        if (definition == null) {
            return LocalServer.Response.json(200, new JSONObject().put("iretcode", 62).put("iretdetailcode", 0)
                    .put("errinfo", channel == null ? "no such channel" : "no such definition"));
        }
        JSONArray formats = new JSONArray();
        JSONArray definitions = channel.getJSONArray("definitions");
        for (int i = 0; i < definitions.length(); i++) {
            JSONObject item = definitions.getJSONObject(i);
            formats.put(new JSONObject().put("defn", item.getString("name")).put("cname", item.getString("cname"))
                    .put("id", item.getInt("id")).put("vip", item.getInt("vip")));
        }
        String playlist = definition.getString("file").replace(".mp4", ".m3u8") + "?cnlid=" + channel.getString("cnlid");
        JSONObject answer = new JSONObject().put("iretcode", 0).put("iretdetailcode", 0)
                .put("cnlid", channel.getString("cnlid")).put("title", channel.getString("title"))
                .put("defn", definition.getString("name")).put("formats", formats)
                .put("playurl", server.url("/media/" + playlist))
                .put("backurl", new JSONArray().put(server.url("/media/bak/" + playlist)))
                .put("ispay", 0).put("needpay", 0).put("cdnid", 200).put("svrtick", System.currentTimeMillis() / 1000)
                .put("logo", Catalogue.logos(server, channel));
        JSONArray dynamicLogo = LogoEndpoint.dynamicLogo(server, channel.getString("cnlid"));
        if (dynamicLogo != null) {
            JSONArray scenes = dynamicLogo.getJSONObject(0).getJSONArray("scenes");
            for (int i = 0; i < scenes.length(); i++) {
                scenes.getJSONObject(i).put("wi", scenes.getJSONObject(i).getJSONArray("wi").getJSONObject(0));
            }
            answer.put("dlogo", dynamicLogo.getJSONObject(0));
        }
        return LocalServer.Response.json(200, answer);
    }
}
