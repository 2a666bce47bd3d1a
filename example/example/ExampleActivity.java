/*
 * Sets up one playback run inside onCreate. A local server is started, and the shell is
 * initialised with the key and licence and then given the server's host config and a guid before
 * the player SDK is initialised. A new SDK manager supplies the proxy factory, which makes the
 * video view first and then a player bound to that view; the view is already in the layout when
 * the player is created. The listeners set before openMediaPlayer only print what they receive.
 * Every step shares one try block, so the first exception ends the run with a single "failed"
 * line.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.ktsdk.common.common.CommonLicenseHostMng;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IMediaPlayer;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IProxyFactory;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IVideoViewBase;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_PlayerVideoInfo;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_UserInfo;
import com.tencent.ktsdk.mediaplayer.KTTV_SDKMgrInstance;
import com.tencent.ktsdk.mediaplayer.PlayerInitMng;

import localserver.LocalServer;

/**
 * Does the TV app shell's part: starts the local servers, gives the shell its values, inits the
 * player SDK, shows the SDK's video view, creates a player and opens a catalogue video by vid.
 * It prints what comes back.
 */
public class ExampleActivity extends Activity {
    /**
     * Both strings are passed to UniSDKShell.init. LICENSE is also the key under which the local
     * server's host config is registered.
     */
    static final String APP_KEY = "example-app-key";
    static final String LICENSE = "example-license";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        // One catch covers every step below. If any call throws, no later view or player is made
        // and only the exception is printed.
        try {
            LocalServer server = LocalServer.start();
            print("local server on " + server.url("/"));

            UniSDKShell.init(getApplicationContext(), APP_KEY, LICENSE);
            // Registers the local server's host config under the same licence string given to
            // init, before the player SDK is initialised.
            CommonLicenseHostMng.setPlayerHostConfig(LICENSE, server.hostConfig());
            CommonShellAPI.setGuid("example-guid-0001");
            print("initPlayerSdk: " + PlayerInitMng.initPlayerSdk());
            print("platform pushed to the shell: " + CommonShellAPI.getPlatform());

            KTTV_SDKMgrInstance sdkMgr = new KTTV_SDKMgrInstance();
            KTTV_IProxyFactory factory = sdkMgr.getProxyFactory();
            print("proxy factory: " + factory + ", play speed: " + sdkMgr.isSupportPlaySpeed()
                    + ", version: " + KTTV_SDKMgrInstance.getVersion());

            // The view must exist before the player, because createMediaPlayer takes it as its
            // second argument.
            KTTV_IVideoViewBase videoView = factory.createVideoView(this);
            videoView.addViewCallBack(new KTTV_IVideoViewBase.IVideoViewCallBack() {
                @Override
                public void onSurfaceCreated(Object surface) {
                    print("surface created: " + surface);
                }

                @Override
                public void onSurfaceChanged(Object surface) {
                    print("surface changed: " + surface);
                }

                @Override
                public void onSurfaceDestroy(Object surface) {
                    print("surface destroyed: " + surface);
                }
            });
            // translateView gives the Android View behind the SDK view. MATCH_PARENT in both
            // directions makes it fill the root FrameLayout.
            View view = videoView.translateView();
            root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            print("video view in the layout: " + view);

            KTTV_IMediaPlayer player = factory.createMediaPlayer(this, videoView);
            player.setOnVideoPreparingListener(new KTTV_IMediaPlayer.OnVideoPreparingListener() {
                @Override
                public void onVideoPreparing(KTTV_IMediaPlayer mp) {
                    print("video preparing");
                }
            });
            player.setOnVideoPreparedListener(new KTTV_IMediaPlayer.OnVideoPreparedListener() {
                @Override
                public void onVideoPrepared(KTTV_IMediaPlayer mp) {
                    print("video prepared");
                }
            });
            player.setOnInfoListener(new KTTV_IMediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(KTTV_IMediaPlayer mp, int what, Object extra) {
                    print("info " + what + ": " + extra);
                    // The boolean goes back to the player. Here both onInfo and onError only log
                    // and return false.
                    return false;
                }
            });
            player.setOnCompletionListener(new KTTV_IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(KTTV_IMediaPlayer mp) {
                    print("completed");
                }
            });
            player.setOnErrorListener(new KTTV_IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(KTTV_IMediaPlayer mp, int model, int what, int extra, String detail, Object info) {
                    print("error " + model + ", " + what);
                    return false;
                }
            });
            // A new info keeps every default but the vid, so playType stays 2, which getPlayType
            // counts as on demand rather than live.
            KTTV_PlayerVideoInfo video = new KTTV_PlayerVideoInfo();
            video.setVid("k0030sample");
            print("open " + video.getVid() + " in hd with player " + player);
            // Asks for "hd", with 0 for both videoOffsetMin and timeoutSecond. The KTTV_UserInfo
            // is a default one: all its strings are empty and its login type is OTHERS.
            player.openMediaPlayer(this, new KTTV_UserInfo(), video, "hd", 0, 0);
        } catch (Exception e) {
            print("failed: " + e);
        }
    }

    /**
     * Static so the launcher can log through it too. For example, print("completed") writes
     * "[example] completed" to standard output.
     */
    static void print(String line) {
        System.out.println("[example] " + line);
    }
}
