package com.tencent.qqlive.multimedia.tvkplayer.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IMediaPlayer;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_PlayerVideoInfo;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.PlayerFixture;

/** The player manager as the shell gets it from the SDK's factory, on the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerManagerTest {

    @Test
    public void opensCatalogueVideoByVid() throws Exception {
        PlayerFixture fixture = new PlayerFixture();
        KTTV_IMediaPlayer player = fixture.player;
        KTTV_PlayerVideoInfo video = new KTTV_PlayerVideoInfo();
        video.setVid("k0030sample");

        player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), video, "hd", 0, 0);
        fixture.await("error 50200 111005");

        fixture.authorize();
        try {
            fixture.giveSurface();
            player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), video, "hd", 0, 0);
            fixture.await("video info Sample clip");
            fixture.await("prepared");
            assertEquals(128, player.getVideoWidth());
            player.start();
            // The engine shows the first frame (info 23) and the position moves on.
            fixture.await("info 23");
            assertTrue(player.isPlaying());
            Thread.sleep(300);
            assertTrue(player.getCurrentPosition() > 0);
            player.stop();
            player.release();
        } finally {
            fixture.restoreLicence();
        }
    }
}
