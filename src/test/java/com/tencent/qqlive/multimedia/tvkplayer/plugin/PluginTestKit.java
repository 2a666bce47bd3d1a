package com.tencent.qqlive.multimedia.tvkplayer.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.logo.LogoImageView;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.TVKPlayerVideoView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the plugin tests share: a player that only tells its position and size, views, waiting. */
public class PluginTestKit {

    /**
     * A player at a position it is put at (hold) or playing on from one (play) at a tenth of real
     * speed, so that a slow turn of a test does not run past a short subtitle cue.
     */
    public static class Player implements InvocationHandler {
        private final int width;
        private final int height;
        /**
         * These fields are volatile because the proxy may be asked for the position on a thread
         * other than the test's.
         */
        private volatile long base;
        /**
         * -1 means held; otherwise this is the System.nanoTime() at which play began.
         */
        private volatile long playStartNanos = -1;

        public Player(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public ITVKMediaPlayer proxy() {
            return (ITVKMediaPlayer) Proxy.newProxyInstance(ITVKMediaPlayer.class.getClassLoader(),
                    new Class<?>[] {ITVKMediaPlayer.class}, this);
        }

        public void hold(long positionMs) {
            // This is cleared before base changes, so a reader never adds play time to the new
            // held position.
            playStartNanos = -1;
            base = positionMs;
        }

        public void play(long fromMs) {
            base = fromMs;
            playStartNanos = System.nanoTime();
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "getCurrentPosition":
                    // Dividing nanoseconds by 10,000,000 gives a tenth of real time in ms: 2 s of
                    // real time adds 200 ms.
                    return base + (playStartNanos < 0 ? 0 : (System.nanoTime() - playStartNanos) / 10000000);
                case "getVideoWidth":
                    return width;
                case "getVideoHeight":
                    return height;
                default:
                    Class<?> type = method.getReturnType();
                    // Any other call gets a zero or null. A method returning another primitive
                    // type would get null, which the proxy turns into a NullPointerException.
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : type == long.class ? 0L : null;
            }
        }
    }

    /** The SDK's video view, laid out at that size. */
    public static TVKPlayerVideoView videoView(int width, int height) {
        TVKPlayerVideoView view = new TVKPlayerVideoView(RuntimeEnvironment.getApplication());
        // The view is measured and laid out exactly, so it has that size without being attached to
        // a window.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return view;
    }

    /** The children of that type, in order. */
    public static <T extends View> List<T> children(ViewGroup parent, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (type.isInstance(parent.getChildAt(i))) {
                found.add(type.cast(parent.getChildAt(i)));
            }
        }
        return found;
    }

    /** The logos in the view, as "widthxheight@rightMargin,topMargin" each. */
    public static String logos(ViewGroup view) {
        StringBuilder shown = new StringBuilder();
        for (LogoImageView logo : children(view, LogoImageView.class)) {
            // This assumes the logos carry FrameLayout layout params.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) logo.getLayoutParams();
            shown.append(shown.length() == 0 ? "" : " ").append(params.width).append("x").append(params.height)
                    .append("@").append(params.rightMargin).append(",").append(params.topMargin);
        }
        return shown.toString();
    }

    public static void expectLogos(final ViewGroup view, final String logos) throws Exception {
        await("logos " + logos, () -> logos(view).equals(logos));
    }

    /**
     * Runs the main looper (its clock, which background handlers' delays follow, moves on by 50 ms
     * a turn) until the condition holds; fails after 10 s.
     */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, checked only between turns; a condition already true
        // returns without moving the looper.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Each turn moves the looper 50 ms against 20 ms of real sleep, so the looper's clock
            // runs about 2.5 times faster than real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
