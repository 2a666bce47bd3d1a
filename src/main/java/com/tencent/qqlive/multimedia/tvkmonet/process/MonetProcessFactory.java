/*
 * Both methods return a new MonetPlayerProcessImpl, typed by role, when the enable_monet_process
 * config value is true, and null otherwise, so callers must handle null; each call makes a fresh
 * instance.
 */
package com.tencent.qqlive.multimedia.tvkmonet.process;

import android.content.Context;

import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkmonet.MonetPlayerProcessImpl;

public class MonetProcessFactory
{
    public static MonetProcess createProcess(Context context)
    {
        return TVKMediaPlayerConfig.PlayerConfig.enable_monet_process.getValue() ? new MonetPlayerProcessImpl(context) : null;
    }

    public static MonetPlayerProcess createRenderProcess(Context context)
    {
        return TVKMediaPlayerConfig.PlayerConfig.enable_monet_process.getValue() ? new MonetPlayerProcessImpl(context) : null;
    }
}
