/*
 * Stand-in for the CDN and the download proxy's local play URL: serves the catalogue's media
 * files by name (under /media/ or a backup address /media/NAME/), "NAME.m3u8" as an HLS playlist
 * of the MP4 of that name (one segment of the MP4's own duration, as the media-info stand-in reads
 * it), and /media/play?vid=&defn= (the proxy's URL) as the file of that video and definition.
 * Names the catalogue does not list are not found.
 */
package localserver;

import com.tencent.qqlive.multimedia.tvkeditor.mediaedit.helpernative.TVKHelperNativeLib;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MediaEndpoint implements LocalServer.Endpoint {

    @Override
    public LocalServer.Response answer(LocalServer server, LocalServer.Request request) throws Exception {
        String name = request.path.substring(request.path.lastIndexOf('/') + 1);
        if ("play".equals(name)) {
            JSONObject video = Catalogue.find(Catalogue.load(server).getJSONArray("videos"), "vid", request.param("vid", ""));
            JSONObject definition = video == null ? null : Catalogue.definition(video, request.param("defn", ""));
            name = definition == null ? "" : definition.getString("file");
        }
        String mp4 = name.replace(".m3u8", ".mp4");
        if (name.endsWith(".m3u8") && Catalogue.files(server).contains(mp4)) {
            double seconds = new JSONObject(TVKHelperNativeLib.getMediaInfo(Catalogue.media(server, mp4).getPath()))
                    .getLong("mediaDuration") / 1000.0;
            String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + (long) Math.ceil(seconds)
                    + "\n#EXTINF:" + seconds + ",\n" + mp4 + "\n#EXT-X-ENDLIST\n";
            return new LocalServer.Response(200, "application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
        }
        if (!Catalogue.files(server).contains(name)) {
            return new LocalServer.Response(404, "text/plain", ("no media " + name).getBytes(StandardCharsets.UTF_8));
        }
        String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".m4a") ? "audio/mp4"
                : name.endsWith(".png") ? "image/png" : "text/plain; charset=utf-8";
        return new LocalServer.Response(200, type, Files.readAllBytes(Catalogue.media(server, name).toPath()));
    }
}
