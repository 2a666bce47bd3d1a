/*
 * Stand-in for the subtitle server: /subtitle/NAME is the subtitle file of that name in
 * stubs/data/subtitle (SRT or ASS); other names are not found.
 */
package localserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SubtitleEndpoint implements LocalServer.Endpoint {

    @Override
    public LocalServer.Response answer(LocalServer server, LocalServer.Request request) throws Exception {
        String name = request.path.substring(request.path.lastIndexOf('/') + 1);
        File file = new File(new File(server.getDataDir(), "subtitle"), name);
        if (!file.isFile()) {
            return new LocalServer.Response(404, "text/plain", ("no subtitle " + name).getBytes(StandardCharsets.UTF_8));
        }
        return new LocalServer.Response(200, "text/plain; charset=utf-8", Files.readAllBytes(file.toPath()));
    }
}
