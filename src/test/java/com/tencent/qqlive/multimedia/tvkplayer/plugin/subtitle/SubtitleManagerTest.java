/*
 * Plays subtitle tracks from the LocalServer through a SubtitleManager registered in a
 * PluginManager beside a plugin that records 6701 events. It reads the shown lines back from the
 * video view's mid layout. The manager is given the PluginManager itself, so the 6701 load events
 * it sends reach the recording plugin. Its listener calls go into the same list, which gives one
 * ordered record. Positions are set with player.play, the 6301 event switches tracks and the 2001
 * event removes the subtitle views.
 */
package com.tencent.qqlive.multimedia.tvkplayer.plugin.subtitle;

import static com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginTestKit.await;
import static com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginTestKit.children;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginManager;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginTestKit;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.TVKPlayerVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class SubtitleManagerTest {

    private static TVKNetVideoInfo.SubTitle subtitle(LocalServer server, String lang, String file) {
        TVKNetVideoInfo.SubTitle subTitle = new TVKNetVideoInfo.SubTitle();
        subTitle.setmName(lang);
        subTitle.setUrlList(Collections.singletonList(server.url("/subtitle/" + file)));
        return subTitle;
    }

    /** The two subtitle lines as "first|second", a hidden line as "-". */
    private static String shown(TVKPlayerVideoView view) {
        List<ViewGroup> roots = children(view.getMidLayout(), ViewGroup.class);
        // With no ViewGroup under the mid layout the subtitle views have been removed, reported as
        // no views.
        if (roots.isEmpty()) {
            return "no views";
        }
        // The line views sit in the first child of the first child of the root the manager adds.
        ViewGroup lines = (ViewGroup) ((ViewGroup) roots.get(0).getChildAt(0)).getChildAt(0);
        StringBuilder shown = new StringBuilder();
        for (SubtitleTextView line : children(lines, SubtitleTextView.class)) {
            // Each line is prefixed with a bar and the leading bar cut off below, so two lines
            // read first|second; a visible view with no text gives an empty part.
            shown.append("|").append(line.getVisibility() == View.VISIBLE ? line.getText() : "-");
        }
        return shown.substring(1);
    }

    private static void expect(final TVKPlayerVideoView view, final String text) throws Exception {
        await("subtitle " + text, () -> shown(view).equals(text));
    }

    /** A plugin manager with a subtitle plugin for the track, started as the player does (5200). */
    private static PluginManager start(TVKPlayerVideoView view, PluginTestKit.Player player,
                                       TVKNetVideoInfo.SubTitle track, final List<String> heard) {
        PluginManager plugins = new PluginManager();
        plugins.addPlugin(new PlayerPlugin() {
            @Override
            public void onEvent(int what, int arg1, int arg2, String extra, Object object) {
                if (what == 6701) {
                    // Only 6701 is recorded, as loaded plus its loadsubtitlecode, so a load with
                    // an empty code shows as "loaded " with nothing after it.
                    heard.add("loaded " + ((Map<?, ?>) object).get("loadsubtitlecode"));
                }
            }

            @Override
            public void release() {
            }
        });
        plugins.addPlugin(new SubtitleManager(RuntimeEnvironment.getApplication(), player.proxy(), view, track,
                new SubtitleManager.SubtitleListener() {
                    @Override
                    public void onLoadStart() {
                        heard.add("start");
                    }

                    @Override
                    public void onCloseSubtitle() {
                        heard.add("closed");
                    }

                    @Override
                    public void onLoadSuccess() {
                        heard.add("switched");
                    }

                    @Override
                    public void onLoadError() {
                        heard.add("switch failed");
                    }
                }, plugins));
        // The 5200 event carries the vid in its string argument and starts the load of the track
        // passed to the constructor.
        plugins.onEvent(5200, 0, 0, "k0030sample", null);
        return plugins;
    }

    @Test
    public void theTextAtThePositionShowsAndFollowsTheTrackChosen() throws Exception {
        LocalServer server = LocalServer.start();
        TVKPlayerVideoView view = PluginTestKit.videoView(1920, 1080);
        PluginTestKit.Player player = new PluginTestKit.Player(1280, 720);
        final List<String> heard = new CopyOnWriteArrayList<>();
        PluginManager plugins = start(view, player, subtitle(server, "eng", "sample_eng.ass"), heard);

        player.play(1000);
        // One ASS line goes to the second view; the first is hidden.
        expect(view, "-|Hello, world");
        player.play(3600);
        // At 3.6 s two lines are active, so both views show text.
        expect(view, "First line|Second line");

        // missing.srt cannot be fetched, so this switch ends in onLoadError after a 6701 with a
        // non-empty code.
        plugins.onEvent(6301, 0, 0, null, subtitle(server, "thai", "missing.srt"));
        await("failed switch", () -> heard.contains("switch failed"));
        plugins.onEvent(6301, 0, 0, null, subtitle(server, "ch", "sample_ch.srt"));
        await("switch", () -> heard.contains("switched"));
        player.play(1000);
        // After the switch the Chinese track's text is shown at 1 s.
        expect(view, "-|Ni hao");
        // Each load sends its 6701 before the listener hears of it: the first load, the failed
        // switch with its code, then the good switch with an empty code.
        assertEquals("[loaded , start, loaded 50204.115404, switch failed, loaded , switched]", heard.toString());

        plugins.onEvent(2001, 0, 0, "", view);
        expect(view, "no views");
        plugins.release();
    }

    @Test
    public void linesAreLaidOutByTheirCountLengthAndPlace() throws Exception {
        LocalServer server = LocalServer.start();
        TVKPlayerVideoView view = PluginTestKit.videoView(1920, 1080);
        PluginTestKit.Player player = new PluginTestKit.Player(1280, 720);
        final List<String> heard = new CopyOnWriteArrayList<>();
        PluginManager plugins = start(view, player, subtitle(server, "eng", "sample_eng.ass"), heard);
        // Waiting for onLoadStart keeps the positions below from being read before the load has
        // begun.
        await("load", () -> heard.contains("start"));

        // Three lines: the first two share the first view, the rest goes to the second.
        player.play(5600);
        expect(view, "One Two|Three");
        // A line placed at the top is not drawn: both views are emptied.
        player.play(7100);
        // Both parts are empty but visible, unlike a hidden line, which shows as a dash.
        expect(view, "|");
        // Past 45 characters an English line breaks, its 45th character giving way to the break.
        String line = "This English line runs on past what one line holds";
        player.play(8600);
        // In this line index 44 is the space before "holds", so the text reads up to "one line",
        // then a newline and "holds".
        expect(view, "-|" + line.substring(0, 44) + "\n" + line.substring(45));

        // A track that cannot be fetched at the start closes the subtitles.
        plugins.onEvent(5201, 0, 0, "", null);
        plugins.release();
        heard.clear();
        view = PluginTestKit.videoView(1920, 1080);
        // A fresh view and manager, with heard cleared, so the record holds only this start.
        plugins = start(view, player, subtitle(server, "ch", "missing.srt"), heard);
        await("close", () -> heard.contains("closed"));
        // The failed first fetch sends its 6701 with a non-empty code and then onCloseSubtitle,
        // and onLoadStart is never heard.
        assertEquals("[loaded 50204.115404, closed]", heard.toString());
        plugins.release();
    }
}
