package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayManager;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkmonet.api.ITVKPlayerProcess;
import com.tencent.qqlive.multimedia.tvkmonet.process.MonetProcess;
import com.tencent.qqlive.multimedia.tvkmonet.process.MonetProcessFactory;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.TVKVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdManager2;

@SuppressLint("HandlerLeak")
public class MediaPlayerManager implements ITVKMediaPlayer
{
    private String                  mLogTag                 = "MediaPlayerMgr[TVKMediaPlayerManager.java]";
    private Context                 mContext;
    private boolean                 mEnabled                = false;
    private boolean                 mAccurateStartEnabled   = false;
    private boolean                 mIsSeeking              = false;
    private DownloadListener        mDownloadListener       = null;
    private TVKPlayerVideoInfo      mPlayerVideoInfo        = null;
    private int                     mPlayId2                = -1;
    private ITVKPlayManager         mPlayMgr                = null;
    private AdManager2              mAdManager2;

    private SparseArray<Object>     mExtraParams            = null;
    private String                  mDefinition             = "";
    private long                    mStartPosition          = 0L;

    private ITVKPlayerBase          mPlayer;
    private MonetProcess            mMonetProcess           = null;
    private int                     mInterActivePlayID      = -1;
    private String                  mInterActiveUrl;
    private TVKPlayerVideoInfo      mNextVideoInfo;

    @Override
    public ITVKPlayerProcess getProcess()
    {
        if (null == mMonetProcess)
        {
            // The factory result may be null; the next check guards for that, and a null result is
            // retried on the next call because the field stays null.
            mMonetProcess = MonetProcessFactory.createProcess(mContext);
        }
        // Re-attached on every call so a player set after the process was created still receives
        // it.
        if (null != mMonetProcess && null != mPlayer)
        {
            mPlayer.setMonetProcess(mMonetProcess);
        }
        return mMonetProcess;
    }

    @Override
    public void setNextPlayerVideoInfo(final TVKPlayerVideoInfo videoInfo)
    {
        if (videoInfo == null)
        {
            Logger.info(mLogTag, "setNextPlayerVideoInfo videoInfo is null");
            return;
        }
        Logger.info(mLogTag, "start setNextPlayerVideoInfo");
        mNextVideoInfo = videoInfo;
        Logger.info(mLogTag, "setNextPlayerVideoInfo vid=" + videoInfo.getVid());
        // mNextVideoInfo is already replaced before this identity check, so a repeated call with
        // the current info still overwrites the pending next video but skips starting playback.
        if (mPlayerVideoInfo == videoInfo)
        {
            Logger.error(mLogTag, "setNextDataSource videoInfo the same");
            return;
        }
        playNextVideo();
    }

    private void playNextVideo()
    {
        if (null == mNextVideoInfo) return;

        // The play manager is fetched lazily once and reused for every later next-video request.
        if (null == mPlayMgr) mPlayMgr = DownloadManagerFactory.getPlayManager();

        EffectChecker.checkVideoInfo(mNextVideoInfo, null, mStartPosition);
        int requestFormat =
                TVKPlayerStrategy.getFirstTryFormatForVOD(mContext, mNextVideoInfo, mDefinition);

        // User data is applied before the play request is started.
        applyUserData();

        try
        {
            int nUseCacheFlag =
                    ParseUtils.parseInt(mNextVideoInfo.getConfigMapValue("usecacheflag", ""), 0);
            Logger.info(mLogTag, "start setNextPlayerVideoInfo startOnlineOrOfflinePlay");
            mInterActivePlayID = mPlayMgr.startOnlineOrOfflinePlay(mContext, requestFormat, mNextVideoInfo.getCid(),
                    mNextVideoInfo.getVid(), mDefinition, mNextVideoInfo.isNeedCharge(), false, nUseCacheFlag,
                    mDownloadListener, mNextVideoInfo.getProxyExtraMap(), mNextVideoInfo.getExtraRequestParamsMap());
            Logger.error(mLogTag, "setNextPlayerVideoInfo, mInterActivePlayID ==" + mInterActivePlayID);
            // -1 is the failure result from startOnlineOrOfflinePlay; it is reported as error
            // 111011, while an exception is reported separately as 111009.
            if (mInterActivePlayID == -1)
            {
                Logger.error(mLogTag, "setNextPlayerVideoInfo, mInterActivePlayID ==" + mInterActivePlayID);
                // The start position is narrowed to int for the error report, so positions beyond
                // Integer.MAX_VALUE wrap.
                notifyError(200, 111011, 0, (int) mStartPosition, "", null);
            }
        }
        catch (Throwable e)
        {
            Logger.printException(mLogTag, e);
            Logger.error(mLogTag, "setNextPlayerVideoInfo, download start failed, " + e.toString());
            notifyError(200, 111009, 0, (int) mStartPosition, "", null);
        }
    }

    private void prepareNextUrl(final TVKVideoInfo videoInfo)
    {
        // Without a play manager the previously built URL is kept and reused.
        if (null != mPlayMgr) mInterActiveUrl = mPlayMgr.buildPlayURLMP4(mInterActivePlayID, false);
        if (TextUtils.isEmpty(mInterActiveUrl))
        {
            Logger.error(mLogTag, "setNextPlayerVideoInfo mInterActiveUrl is empty");
        }
        else if (null != mPlayer)
        {
            mPlayer.setNextDataSource(mInterActiveUrl);
            Logger.info(mLogTag, "setNextPlayerVideoInfo setNextDataSource url=" + mInterActiveUrl);
        }
    }

    private void applyNextDataSource()
    {
        // Extra parameters are pushed before the next data source so the player has them when the
        // URL is handed over.
        applyExtraParameters();
        if (!TextUtils.isEmpty(mInterActiveUrl) && null != mPlayer)
        {
            mPlayer.setNextDataSource(mInterActiveUrl);
            Logger.info(mLogTag, "setNextPlayerVideoInfo setNextDataSource url=" + mInterActiveUrl);
        }
    }

    private void applyExtraParameters()
    {
        if (null == mExtraParams)
        {
            return;
        }
        // Only key 7 is read; it is forwarded as player extra parameter 90.
        applyExtraParameter(mExtraParams.get(7));
    }

    private void applyExtraParameter(Object valueObject)
    {
        boolean bEnable;
        // Values that are not Boolean, including null, are ignored silently.
        if (null != valueObject && valueObject instanceof Boolean)
        {
            bEnable = (Boolean) valueObject;
            if (null != mPlayer)
            {
                mPlayer.setExtraParameters(90, bEnable ? 1 : 0);
                Logger.info(mLogTag, "setNextPlayerVideoInfo mediaPlayer setExtraParameters " + bEnable);
            }
        }
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T
    {
        // The unchecked cast is erased at runtime, so the original throwable is thrown unchanged
        // and checked exceptions escape without a throws clause.
        throw (T) thrown;
    }

    @SuppressLint("HandlerLeak")
    private class EventHandler extends Handler
    {
        public EventHandler(Looper looper)
        {
            super(looper);
        }
    }

}
