package com.tencent.qqlive.multimedia.tvkplayer.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.ViewGroup;

import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IMediaPlayer;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IVideoViewBase;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_NetVideoInfo;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_PlayerVideoInfo;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_UserInfo;
import com.tencent.ktsdk.mediaplayer.KTTV_SDKMgrInstance;
import com.tencent.qqlive.multimedia.tvkcommon.wrapper.AuthWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import testsupport.SdkFixture;

/** The player manager as the shell gets it from the SDK's factory, on the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerManagerTest {
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

    private void await(String call) throws InterruptedException {
        String next;
        do {
            next = calls.poll(10, TimeUnit.SECONDS);
        } while (next != null && !next.equals(call) && !next.startsWith("error"));
        assertEquals(call, next);
    }

    @Test
    public void opensCatalogueVideoByVid() throws Exception {
        SdkFixture.initSdk();
        Context context = RuntimeEnvironment.getApplication();
        KTTV_IVideoViewBase view = new KTTV_SDKMgrInstance().getProxyFactory().createVideoView(context);
        KTTV_IMediaPlayer player = new KTTV_SDKMgrInstance().getProxyFactory().createMediaPlayer(context, view);
        player.setOnErrorListener(new KTTV_IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(KTTV_IMediaPlayer mp, int model, int what, int extra, String detail, Object info) {
                return calls.add("error " + model + " " + what);
            }
        });
        player.setOnNetVideoInfoListener(new KTTV_IMediaPlayer.OnNetVideoInfoListener() {
            @Override
            public void onNetVideoInfo(KTTV_IMediaPlayer mp, KTTV_NetVideoInfo info) {
                calls.add("video info " + info.getmTitle());
            }
        });
        player.setOnVideoPreparedListener(new KTTV_IMediaPlayer.OnVideoPreparedListener() {
            @Override
            public void onVideoPrepared(KTTV_IMediaPlayer mp) {
                calls.add("prepared");
            }
        });
        player.setOnInfoListener(new KTTV_IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(KTTV_IMediaPlayer mp, int what, Object extra) {
                return calls.add("info " + what);
            }
        });
        KTTV_PlayerVideoInfo video = new KTTV_PlayerVideoInfo();
        video.setVid("k0030sample");

        player.openMediaPlayer(context, new KTTV_UserInfo(), video, "hd", 0, 0);
        await("error 50200 111005");

        // The licence endpoint always refuses: this test sets AuthWrapper's state itself.
        int authState = AuthWrapper.getState();
        SdkFixture.setStatic(AuthWrapper.class, "state", AuthWrapper.STATE_AUTHORIZED);
        try {
            // The device gives the view its surface.
            TextureView texture = (TextureView) ((ViewGroup) view.translateView()).getChildAt(0);
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 128, 72);
            player.openMediaPlayer(context, new KTTV_UserInfo(), video, "hd", 0, 0);
            await("video info Sample clip");
            await("prepared");
            assertEquals(128, player.getVideoWidth());
            player.start();
            // The engine shows the first frame (info 23) and the position moves on.
            await("info 23");
            assertTrue(player.isPlaying());
            Thread.sleep(300);
            assertTrue(player.getCurrentPosition() > 0);
            player.stop();
            player.release();
        } finally {
            SdkFixture.setStatic(AuthWrapper.class, "state", authState);
        }
    }
}
