package com.tencent.ktsdk.mediaplayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IMediaPlayer;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_PlayerVideoInfo;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_UserInfo;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.PlayerFixture;

/** The ad service has no ad; the content plays and the ad queries say so. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackAdsTest {

    @Test
    public void noAdThenContentAndSkip() throws Exception {
        // The fixture's player comes from the SDK manager. restoreLicence in the finally block
        // undoes authorize().
        PlayerFixture fixture = new PlayerFixture();
        KTTV_IMediaPlayer player = fixture.player;
        KTTV_PlayerVideoInfo video = new KTTV_PlayerVideoInfo();
        video.setVid("k0030sample");
        fixture.authorize();
        try {
            fixture.giveSurface();
            // The empty ad answer (info 49): the video plays without a pre-roll.
            player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), video, "hd", 0, 0);
            fixture.await("info 49");
            fixture.await("prepared");
            // By prepared, the empty ad answer has been handled, so no ad is reported playing.
            assertFalse(player.isPlayingAD());
            player.start();
            fixture.await("info 23");
            // Nothing to skip: the content plays on.
            player.skipAd();
            assertTrue(player.isPlaying());
            // isADRunning is false here, as it is in the pending-ad case below.
            assertFalse(player.isADRunning());
            player.stop();

            // Asked on the shell's UI thread, the ad answer waits for that thread: until then the
            // pre-roll is asked for (an ad is on) but none runs; skipping it plays the content.
            TVKMediaPlayerConfig.PlayerConfig.cgi_in_uithread.setValue(true);
            player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), video, "hd", 0, 0);
            assertTrue(player.isPlayingAD());
            assertFalse(player.isADRunning());
            player.skipAd();
            assertFalse(player.isPlayingAD());
            fixture.await("prepared");
            // The late empty answer finds the skipped ad gone.
            shadowOf(Looper.getMainLooper()).idle();
            player.start();
            fixture.await("info 23");
            assertTrue(player.isPlaying());
            player.release();
        } finally {
            // The config flag is static, so it is reset here or later tests would also ask on the
            // UI thread.
            TVKMediaPlayerConfig.PlayerConfig.cgi_in_uithread.setValue(false);
            fixture.restoreLicence();
        }
    }
}
