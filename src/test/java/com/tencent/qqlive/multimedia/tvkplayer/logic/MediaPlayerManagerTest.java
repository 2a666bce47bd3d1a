package com.tencent.qqlive.multimedia.tvkplayer.logic;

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
    public void openIsRefusedWithoutALicence() throws Exception {
        // No licence state is set here, so the open ends in the same error the simple manager
        // gives before it is authorised.
        PlayerFixture fixture = new PlayerFixture();
        KTTV_PlayerVideoInfo video = new KTTV_PlayerVideoInfo();
        video.setVid("k0030sample");

        fixture.player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), video, "hd", 0, 0);
        // Waits for the fixture to record this error text.
        fixture.await("error 50200 111005");
    }
}
