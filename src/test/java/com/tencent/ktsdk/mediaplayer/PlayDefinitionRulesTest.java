/*
 * Exercises PlayDefinitionUtils and VideoInfoConverter without a player. The definition checks
 * depend on the shell's def_control_cfg key, which the tests read in through
 * refreshDefControlConfig after each change to the shell. The converter test builds SDK-side user
 * and video objects, checks the engine-side copies, and converts an engine net video info back.
 */
package com.tencent.ktsdk.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_NetVideoInfo;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_PlayerVideoInfo;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_UserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.SdkFixture;

@RunWith(RobolectricTestRunner.class)
public class PlayDefinitionRulesTest {

    @Test
    public void definitionFlagsComeFromTheDefControlConfig() throws Exception {
        SdkFixture.shell();
        // Refreshing right after the fixture's shell is set up makes the checks below see the
        // configuration that shell holds.
        PlayDefinitionUtils.refreshDefControlConfig();
        assertTrue(PlayDefinitionUtils.isValidDefinition("auto"));
        assertTrue(PlayDefinitionUtils.isValidDefinition("msd"));
        assertFalse(PlayDefinitionUtils.isValidDefinition("8k"));
        // An empty definition name is rejected just like an unknown one such as "8k".
        assertFalse(PlayDefinitionUtils.isValidDefinition(""));
        // Unconfigured: imax, dolby and hdr10 are pay definitions, the rest free.
        assertTrue(PlayDefinitionUtils.isPayDefinition("dolby"));
        assertFalse(PlayDefinitionUtils.isPayDefinition("fhd"));
        assertFalse(PlayDefinitionUtils.isVipDefinition("auto"));

        // Judging by the asserts that follow, the JSON maps a definition to a level: 1 makes fhd a
        // VIP definition, 2 makes uhd a pay one, and 0 takes dolby out of the pay set it belongs
        // to when unconfigured.
        CommonShellAPI.setValueForKey("def_control_cfg", "{\"fhd\":1,\"uhd\":2,\"dolby\":0}");
        PlayDefinitionUtils.refreshDefControlConfig();
        assertTrue(PlayDefinitionUtils.isVipDefinition("fhd"));
        assertTrue(PlayDefinitionUtils.isPayDefinition("uhd"));
        assertFalse(PlayDefinitionUtils.isPayDefinition("dolby"));
    }

    @Test
    public void payParamsFollowPlayTypeAndDefinition() throws Exception {
        SdkFixture.shell();
        PlayDefinitionUtils.refreshDefControlConfig();
        KTTV_PlayerVideoInfo vod = new KTTV_PlayerVideoInfo();
        TVKPlayerVideoInfo remote = new TVKPlayerVideoInfo();
        // On a VOD info (default play type) with the flag false and imax, defnpayver is 7 and
        // fhdswitch is 1, set on both the local and the remote info.
        PlayDefinitionUtils.setDefPayParam(vod, remote, false, "imax");
        assertEquals("7", vod.getExtraRequestParamsMap().get("defnpayver"));
        assertEquals("1", vod.getExtraRequestParamsMap().get("fhdswitch"));
        assertEquals("1", remote.getExtraRequestParamsMap().get("fhdswitch"));
        // A null remote info is accepted. With the flag true, fhdswitch on the same local info
        // becomes 0, overwriting the earlier 1.
        PlayDefinitionUtils.setDefPayParam(vod, null, true, "imax");
        assertEquals("0", vod.getExtraRequestParamsMap().get("fhdswitch"));

        KTTV_PlayerVideoInfo live = new KTTV_PlayerVideoInfo();
        // Play type 1 gives the live parameters: defnpayver 3 instead of 7, plus defauto 1 for hd.
        live.setPlayType(1);
        TVKPlayerVideoInfo remoteVod = new TVKPlayerVideoInfo();
        PlayDefinitionUtils.setDefPayParam(live, remoteVod, false, "hd");
        assertEquals("3", live.getExtraRequestParamsMap().get("defnpayver"));
        assertEquals("1", live.getExtraRequestParamsMap().get("defauto"));
        // Once the local info is live, the remote one gets live parameters too.
        assertEquals("3", remoteVod.getExtraRequestParamsMap().get("defnpayver"));
    }

    @Test
    public void converterCopiesBothWays() {
        KTTV_UserInfo user = new KTTV_UserInfo();
        user.setUin("10001");
        user.setLogintype(KTTV_UserInfo.LOGINTYPE.LOGIN_WX);
        user.setOpenApi("open", "token", "appid", "pf");
        user.setVip(true);
        // The second argument of setOpenApi comes out as the engine user's access token, and the
        // WeChat login type maps to its engine counterpart.
        TVKUserInfo tvkUser = VideoInfoConverter.toTVKUserInfo(user);
        assertEquals("10001", tvkUser.getUin());
        assertEquals(TVKUserInfo.LoginType.LOGIN_WX, tvkUser.getLoginType());
        assertEquals("token", tvkUser.getAccessToken());
        assertTrue(tvkUser.isVip());

        KTTV_PlayerVideoInfo info = new KTTV_PlayerVideoInfo();
        info.setVid("v1");
        info.setPlayType(2);
        info.addExtraRequestParamsMap("defnsrc", "1");
        info.addConfigMap("usecacheflag", "1");
        info.addProxyExtraMap("play_start_time", "5");
        // All three maps carry over: the extra request params, the config map (read back with a
        // default) and the proxy extra map.
        TVKPlayerVideoInfo tvkInfo = VideoInfoConverter.toTVKPlayerVideoInfo(info);
        assertEquals("v1", tvkInfo.getVid());
        assertEquals("1", tvkInfo.getExtraRequestParamsMap().get("defnsrc"));
        assertEquals("1", tvkInfo.getConfigMapValue("usecacheflag", ""));
        assertEquals("5", tvkInfo.getProxyExtraMap().get("play_start_time"));

        TVKNetVideoInfo net = new TVKNetVideoInfo();
        TVKNetVideoInfo.DefnInfo hd = new TVKNetVideoInfo.DefnInfo();
        hd.setDefn("hd");
        hd.setVip(1);
        // The same DefnInfo object is added twice to make the duplicate that the converter must
        // collapse.
        net.addDefinition(hd);
        net.addDefinition(hd);
        net.setNeedPay(1);
        net.setIsPay(1);
        // st 8, the need-pay flag and the download host keyed by 0 check that plain fields and the
        // host map pass through unchanged.
        net.setSt(8);
        net.addVideoDownloadHostItem(0, "127.0.0.1");
        KTTV_NetVideoInfo kttvNet = VideoInfoConverter.toKTTVNetVideoInfo(net);
        // A definition listed twice is kept once; no current definition gives an empty one.
        assertEquals(1, kttvNet.getDefinitionList().size());
        assertTrue(kttvNet.getDefinitionList().get(0).isVip());
        assertNull(kttvNet.getCurDefinition().getmDefn());
        assertEquals(1, kttvNet.getNeedPay());
        assertEquals(8, kttvNet.getSt());
        assertEquals("127.0.0.1", kttvNet.getVideoDownloadHostMap().get(0));
    }
}
