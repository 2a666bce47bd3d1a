/*
 * Picks which logo plugin the player gets, based on configuration flags checked on each call.
 * createLogoMgr chooses between LogoManager2, which also receives the surface type, and
 * LogoManager. createDynamicLogoMgr checks the V3 flag first, so that flag wins over the
 * new-manager flag, and otherwise falls back to DynamicsLogoManager.
 */
package com.tencent.qqlive.multimedia.tvkplayer.plugin.logo;

import android.content.Context;
import android.view.ViewGroup;

import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.logo2.DynamicLogoManager;

public class LogoManagerFactory {

    public static PlayerPlugin createLogoMgr(Context context, int playerSurfaceType, ViewGroup viewGroup) {
        PlayerPlugin logoInstance;
        // The flag is read on every call, so a config change affects only plugins created
        // afterwards.
        if (TVKMediaPlayerConfig.PlayerConfig.enable_new_logo_mgr.getValue()) {
            Logger.i("MediaPlayerMgr[LOGO]", "choose new logo manager");
            logoInstance = new LogoManager2(context, playerSurfaceType, viewGroup);
        } else {
            Logger.i("MediaPlayerMgr[LOGO]", "choose old logo manager");
            // The old manager takes no surface type, so playerSurfaceType is dropped on this path.
            logoInstance = new LogoManager(context, viewGroup);
        }

        return logoInstance;
    }

    public static PlayerPlugin createDynamicLogoMgr(Context context, ITVKMediaPlayer player, ViewGroup viewGroup) {
        PlayerPlugin dynamicInstance;
        // Only this branch builds the logo2 DynamicLogoManager; both other branches build the same
        // class.
        if (TVKMediaPlayerConfig.PlayerConfig.enable_dynamiclogo_mgr_v3.getValue()) {
            Logger.i("MediaPlayerMgr[LOGO]", "createDynamicLogoMgr V3.");
            dynamicInstance = new DynamicLogoManager(context, player, viewGroup);
        } else if (TVKMediaPlayerConfig.PlayerConfig.enable_new_logo_mgr.getValue()) {
            Logger.i("MediaPlayerMgr[LOGO]", "choose new logo dynamic manager");
            // The new-manager flag has no dynamic manager of its own: DynamicsLogoManager serves it.
            dynamicInstance = new DynamicsLogoManager(context, player, viewGroup);
        } else {
            Logger.i("MediaPlayerMgr[LOGO]", "choose old logo dynamic manager");
            dynamicInstance = new DynamicsLogoManager(context, player, viewGroup);
        }
        return dynamicInstance;
    }
}
