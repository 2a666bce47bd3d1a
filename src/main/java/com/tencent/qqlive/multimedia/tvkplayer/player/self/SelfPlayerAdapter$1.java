package com.tencent.qqlive.multimedia.tvkplayer.player.self;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;

/**
 * Stops the owning adapter and logs any failure, including the error stopPlayer throws when
 * already stopped.
 */
class
SelfPlayerAdapter$1
        implements
        Runnable
{
    SelfPlayerAdapter
            mThis;

    @Override
    public
    void
    run()
    {
        try
        {
            mThis.stopPlayer();
        }
        catch( Exception e )
        {
            Logger.printException( mThis.logTag , e );
        }
    }
}
