/*
 * Runs LogoLoadTask against the LocalServer with a url, a standby url and a key, and checks the
 * bitmap handed to the callback and set on the LogoImageView. The three loads run in order and
 * share what the task keeps per key: the first stores an image under 9001, the second reads it
 * back, the third uses a key with nothing stored.
 */
package com.tencent.qqlive.multimedia.tvkplayer.plugin.logo2;

import static com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginTestKit.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.tencent.qqlive.multimedia.tvkplayer.plugin.logo.LogoImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class LogoLoadTaskTest {

    /** Loads (url, standby url, key) into a new view; answers what the callback heard. */
    private static List<Object> load(final LogoImageView view, String... params) throws Exception {
        // The callback may be heard off the test thread, so the list is copy-on-write and the
        // helper polls until one entry arrives, success or error alike.
        final List<Object> heard = new CopyOnWriteArrayList<>();
        new LogoLoadTask(RuntimeEnvironment.getApplication(), new LogoLoadTask.LogoCallback() {
            @Override
            public void onError(int code) {
                heard.add(code);
            }

            @Override
            public void onSuccess(Bitmap bitmap) {
                heard.add(bitmap);
            }
        }, view).execute(params);
        await("logo task", () -> !heard.isEmpty());
        return heard;
    }

    @Test
    public void theStandbyUrlServesWhenTheUrlFailsAndTheKeyKeepsTheImage() throws Exception {
        LocalServer server = LocalServer.start();
        LogoImageView first = new LogoImageView(RuntimeEnvironment.getApplication());
        List<Object> heard = load(first, server.url("/logo/gone.png"), server.url("/logo/dot.png"), "9001");
        // gone.png fails, so the 32 px wide dot.png comes from the standby url, and the bitmap
        // given to onSuccess is the same instance set on the view.
        assertEquals(32, ((Bitmap) heard.get(0)).getWidth());
        assertSame(heard.get(0), first.getBitmap());

        // Once loaded, the key alone gives the image, whatever the urls say.
        LogoImageView second = new LogoImageView(RuntimeEnvironment.getApplication());
        // With no standby and a failing url, the same instance can only come from what key 9001
        // stored.
        assertSame(heard.get(0), load(second, server.url("/logo/gone.png"), null, "9001").get(0));

        // Neither url answering gives the error, and the view stays empty.
        LogoImageView third = new LogoImageView(RuntimeEnvironment.getApplication());
        // Key 9002 has nothing stored, so both urls failing ends in onError with 10001.
        assertEquals(10001, load(third, server.url("/logo/gone.png"), null, "9002").get(0));
        assertNull(third.getBitmap());
    }
}
