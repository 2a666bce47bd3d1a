package testsupport;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.TextureView;
import android.view.ViewGroup;

import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IMediaPlayer;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IVideoViewBase;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_NetVideoInfo;
import com.tencent.ktsdk.mediaplayer.KTTV_SDKMgrInstance;
import com.tencent.qqlive.multimedia.tvkcommon.wrapper.AuthWrapper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A KTTV player as the TV app's shell gets it (SDK init, the SDK manager's proxy factory, a video
 * view) with listeners that record each callback as a line ("prepared", "info 23", "error 50200
 * 111005", "video info Sample clip", ...).
 */
public class PlayerFixture {
    public final Context context = RuntimeEnvironment.getApplication();
    /**
     * Listeners may fire on other threads, so the calls go into a blocking queue that await polls.
     */
    public final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    public final KTTV_IVideoViewBase view;
    public final KTTV_IMediaPlayer player;
    public KTTV_NetVideoInfo netVideoInfo;
    /**
     * -1 means authorize was never called, and restoreLicence then leaves the state alone.
     */
    private int authState = -1;

    public PlayerFixture() throws Exception {
        SdkFixture.initSdk();
        view = new KTTV_SDKMgrInstance().getProxyFactory().createVideoView(context);
        player = new KTTV_SDKMgrInstance().getProxyFactory().createMediaPlayer(context, view);
        player.setOnErrorListener(new KTTV_IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(KTTV_IMediaPlayer mp, int model, int what, int extra, String detail, Object info) {
                // The queue is unbounded, so add returns true and the error is reported as
                // handled.
                return calls.add("error " + model + " " + what);
            }
        });
        player.setOnNetVideoInfoListener(new KTTV_IMediaPlayer.OnNetVideoInfoListener() {
            @Override
            public void onNetVideoInfo(KTTV_IMediaPlayer mp, KTTV_NetVideoInfo info) {
                // Stored before the line is added, so a test woken by "video info" already sees
                // it.
                netVideoInfo = info;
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
    }

    /** Waits (10 s at most) for the call, passing over others; an error line ends the wait. */
    public void await(String call) throws InterruptedException {
        String next;
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        do {
            // The timeout is the time left. Once it is spent, poll returns null and the assertion
            // fails on null.
            next = calls.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS);
        } while (next != null && !next.equals(call) && !next.startsWith("error"));
        assertEquals(call, next);
    }

    /**
     * The licence endpoint always refuses: a test that plays sets AuthWrapper's state itself
     * (this reflective call is the test's own) and restores it with restoreLicence().
     */
    public void authorize() throws Exception {
        // A check still running could overwrite the state set below, so it is waited for first.
        SdkFixture.awaitLicenceChecks();
        // Saved so restoreLicence can put it back.
        authState = AuthWrapper.getState();
        SdkFixture.setStatic(AuthWrapper.class, "state", AuthWrapper.STATE_AUTHORIZED);
    }

    public void restoreLicence() throws Exception {
        if (authState >= 0) {
            SdkFixture.setStatic(AuthWrapper.class, "state", authState);
        }
    }

    /**
     * The device has a hardware H.264 decoder (the engine decodes DRM content in hardware only);
     * ShadowMediaCodecList.reset() takes it away.
     */
    public static void addHardwareAvcDecoder() {
        // Marked as hardware-accelerated with no profile levels listed.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.vendor.avc.decoder")
                .setIsHardwareAccelerated(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
    }

    /** The device gives the view its surface. */
    public void giveSurface() {
        // The TextureView is expected to be the first child of the view's translated view.
        TextureView texture = (TextureView) ((ViewGroup) view.translateView()).getChildAt(0);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 128, 72);
    }

    /**
     * Also records preparing ("preparing"), completion ("completed"), size ("size 128 72") and seek
     * done ("seek done").
     */
    public void recordPlayback() {
        player.setOnVideoPreparingListener(new KTTV_IMediaPlayer.OnVideoPreparingListener() {
            @Override
            public void onVideoPreparing(KTTV_IMediaPlayer mp) {
                calls.add("preparing");
            }
        });
        player.setOnCompletionListener(new KTTV_IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(KTTV_IMediaPlayer mp) {
                calls.add("completed");
            }
        });
        player.setOnVideoSizeChangedListener(new KTTV_IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(KTTV_IMediaPlayer mp, int width, int height) {
                calls.add("size " + width + " " + height);
            }
        });
        player.setOnSeekCompleteListener(new KTTV_IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(KTTV_IMediaPlayer mp) {
                calls.add("seek done");
            }
        });
    }

    /**
     * As await, while the main looper (where Robolectric's MediaPlayer calls back) runs and its
     * clock moves on, 20 ms a step.
     */
    public void awaitOnMainLooper(String call) throws InterruptedException {
        String next = null;
        // 500 steps of 20 ms of looper time, each with a poll of up to 20 ms: about 10 s.
        for (int i = 0; i < 500 && next == null; i++) {
            // Callbacks posted to the main looper run only while it is idled here.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            next = calls.poll(20, TimeUnit.MILLISECONDS);
            // Other lines are dropped, but an error line ends the wait as in await.
            if (next != null && !next.equals(call) && !next.startsWith("error")) {
                next = null;
            }
        }
        assertEquals(call, next);
    }

    /** recordPlayback's calls, the VIP-charge prompt ("vip charge") and captures ("captured 64 36"). */
    public void recordPrompts() {
        recordPlayback();
        player.setPlayerVipChargeListener(new KTTV_IMediaPlayer.OnPlayerVipChargeListener() {
            @Override
            public void onPlayerVipCharge(KTTV_IMediaPlayer mp) {
                calls.add("vip charge");
            }
        });
        player.setOnCaptureImageListener(new KTTV_IMediaPlayer.OnCaptureImageListener() {
            @Override
            public void onCaptureImageSucceed(KTTV_IMediaPlayer mp, int id, int width, int height, Bitmap bitmap) {
                calls.add("captured " + width + " " + height);
            }

            @Override
            public void onCaptureImageFailed(KTTV_IMediaPlayer mp, int errCode, int timeStamp) {
                calls.add("capture failed " + errCode);
            }
        });
    }
}
