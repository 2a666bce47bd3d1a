/*
 * Checks the SDK's video view in two areas. First, the view from the proxy factory is a
 * TVKPlayerVideoView that attaches inside an activity's layout and passes each TextureView surface
 * event to its registered callbacks. Second, the TextureView sizes itself from the video size,
 * scale mode, scale factor, pixel ratio and rotation.
 */
package com.tencent.ktsdk.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IVideoViewBase;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.TVKPlayerVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import testsupport.SdkFixture;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {

    /**
     * Packs the measured size into one int as width times 10000 plus height, so 1000x562 becomes
     * 10000562; this holds only while the height stays below 10000.
     */
    private static int measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() * 10000 + view.getMeasuredHeight();
    }

    @Test
    public void videoViewShowsInALayoutAndReportsItsSurface() throws Exception {
        SdkFixture.initSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KTTV_IVideoViewBase videoView = new KTTV_SDKMgrInstance().getProxyFactory().createVideoView(activity);
        View view = videoView.translateView();
        assertTrue(view instanceof TVKPlayerVideoView);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view);
        activity.setContentView(root);
        assertTrue(view.isAttachedToWindow());

        final List<String> events = new ArrayList<>();
        KTTV_IVideoViewBase.IVideoViewCallBack callBack = new KTTV_IVideoViewBase.IVideoViewCallBack() {
            @Override
            public void onSurfaceCreated(Object surface) {
                events.add("created");
            }

            @Override
            public void onSurfaceChanged(Object surface) {
                events.add("changed");
            }

            @Override
            public void onSurfaceDestroy(Object surface) {
                events.add("destroyed");
            }
        };
        videoView.addViewCallBack(callBack);
        // Adding the same callback twice still leaves a single entry in callbackMap.
        videoView.addViewCallBack(callBack);
        assertEquals(1, ((VideoViewBaseWrapper) videoView).callbackMap.size());

        TVKPlayerVideoView tvkView = (TVKPlayerVideoView) view;
        TextureView textureView = (TextureView) tvkView.getCurrentDisplayView();
        SurfaceTexture texture = new SurfaceTexture(0);
        // Available, size-changed and destroyed events become created, changed and destroyed
        // callbacks, and the surface counts as ready only between the first and the last.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1280, 720);
        assertTrue(tvkView.isSurfaceReady());
        textureView.getSurfaceTextureListener().onSurfaceTextureSizeChanged(texture, 1920, 1080);
        textureView.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
        assertFalse(tvkView.isSurfaceReady());
        assertEquals("[created, changed, destroyed]", events.toString());

        videoView.removeViewCallBack(callBack);
        assertTrue(((VideoViewBaseWrapper) videoView).callbackMap.isEmpty());
        // Once the callback is removed, a new surface adds no event, so the list stays at three.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1280, 720);
        assertEquals(3, events.size());
    }

    @Test
    public void textureViewSizesItselfForTheVideoAndScaleMode() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TVKPlayerVideoView view = new TVKPlayerVideoView(activity);
        activity.setContentView(view);
        View texture = view.getCurrentDisplayView();
        // No video size yet: the view takes what it is given.
        assertEquals(1000 * 10000 + 1000, measure(texture, 1000, 1000));

        view.setFixedSize(1920, 1080);
        view.setXYaxis(0);
        // Mode 0 fits 1920x1080 into 1000x1000: the width becomes 1000 and the height
        // 1000×1080/1920 = 562.5, which truncates to 562.
        assertEquals(1000 * 10000 + 562, measure(texture, 1000, 1000));
        view.setXYaxis(2);
        // Mode 2 fills the height instead: 1000×1920/1080 = 1777.7, truncated to 1777, which
        // overflows the width.
        assertEquals(1777 * 10000 + 1000, measure(texture, 1000, 1000));
        view.setXYaxis(1);
        // Mode 1 stretches the picture to the full view size.
        assertEquals(1000 * 10000 + 1000, measure(texture, 1000, 1000));
        view.setXYaxis(6);
        // Mode 6 gives the same fitted box as mode 0 for this frame.
        assertEquals(1000 * 10000 + 562, measure(texture, 1000, 1000));

        view.setXYaxis(0);
        view.setScaleParam(1.5f);
        // The 1.5 factor scales the fitted 1000x562.5 box to 1500x843.75, which truncates to
        // 1500x843.
        assertEquals(1500 * 10000 + 843, measure(texture, 1000, 1000));

        // A 16:9 pixel ratio widens a 1440x1080 frame to 2560 before it is fitted.
        view.setScaleParam(1f);
        view.setFixedSize(1440, 1080);
        view.setRadio(16, 9);
        // The widened 2560x1080 frame fits at 1000 wide, giving 1000×1080/2560 = 421.875,
        // truncated to 421.
        assertEquals(1000 * 10000 + 421, measure(texture, 1000, 1000));

        // Turned a quarter, the fitted box is scaled so it fits the window turned.
        view.setRadio(0, 0);
        view.setFixedSize(1600, 900);
        assertTrue(view.setDegree(90));
        assertEquals(90f, texture.getRotation(), 0f);
        // 1600x900 fits a 1600x1000 window as 1600x900; turned, its 1600 lies along the 1000.
        assertEquals(1000 * 10000 + 562, measure(texture, 1600, 1000));
    }
}
