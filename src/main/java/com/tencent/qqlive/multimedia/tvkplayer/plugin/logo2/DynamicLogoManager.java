/*
 * Runs dynamic logo overlays for a video player on a private worker thread. onEvent maps player
 * event codes to internal message ids and posts them to EventHandler, so the cache, the size
 * fields and the logo players are only changed on that thread's looper. Logo info is looked up in
 * a cache keyed by vid, definition and URL. On a miss it is downloaded, and the result is posted
 * back to be cached and made current. A video size change sets a flag, and the repeating 400 ms
 * run loop then rebuilds one SceneGroupPlayer per scene group and feeds every player the playback
 * position and elapsed time. Pause resets the players and stops the loop; reset detaches them and
 * quits the thread.
 */
package com.tencent.qqlive.multimedia.tvkplayer.plugin.logo2;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ThreadManager;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 动态Logo管理器
 */
public class DynamicLogoManager implements PlayerPlugin {
    private static final String TAG = "DynamicsLogoMgrV3";

    /**
     * Internal message ids for EventHandler. They are distinct from the player event codes handled
     * in onEvent, which are translated into these.
     */
    private static final int EVENT_DL_LOGO_RES = 2;
    private static final int EVENT_DL_RUN_LOGO = 4;
    private static final int EVENT_DL_PAUSE = 3;
    private static final int EVENT_DL_INIT = 1;
    private static final int EVENT_DL_RESET = 8;
    private static final int EVENT_VIEW_SIZE_CHANGE = 7; // 视图大小发生变化
    private static final int EVENT_VIDEO_SIZE_CHANGE = 5; // 视频大小发生变化
    private static final int EVENT_UPDATE_VIEW_GROUP = 6; // 视频窗口更新
    private static final int EVENT_SET_DISPLAY_STATE = 9; // 设置视频显示模式
    private static final int EVENT_DL_SET_DY_LOGO_DATA = 10; // 设置动态Logo信息

    private Context context;
    private ITVKMediaPlayer player;
    private EventHandler handler;
    private HandlerThread workThread;
    private ViewGroup container;
    /**
     * Last container size that was seen. It is compared against to skip repeat notifications, and
     * it is handed to players when they are built.
     */
    private int lastViewWidth;
    private int lastViewHeight;
    /**
     * Video size from the last real change; both start at 0.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * vid, definition and actionUrl form the current cache key that initLogoViews and
     * refreshLogoViews look up.
     */
    private String vid;
    private String definition;
    private String actionUrl;
    private String audioTrack;
    /**
     * Created on the first store. A null map simply reads back as a miss.
     */
    private Map<String, DynamicLogoInfo> logoInfoCache = null;
    /**
     * One player per scene group of the current logo info. It is only filled and cleared on the
     * worker thread.
     */
    private List<SceneGroupPlayer> logoViews = new ArrayList<>();
    private View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                int oldRight, int oldBottom) {
            if (v == container) {
                int oldWidth = oldRight - oldLeft;
                int oldHeight = oldBottom - oldTop;
                // This callback runs on the UI thread, so the size is handed to the worker thread,
                // which owns the size fields and the logo players.
                ParseUtils.sendMessage(handler, EVENT_VIEW_SIZE_CHANGE, right - left, bottom - top, null);
            }
        }
    };

    /**
     * Tells the run loop that its next tick must rebuild the players.
     */
    private boolean videoSizeChanged = false;
    /**
     * Scale mode passed to every player, both existing ones and those built later.
     */
    private int displayState = 0;

    /**
     * handler is still null here. It exists only after event 5901 calls initWorkThread.
     */
    public DynamicLogoManager(Context context, ITVKMediaPlayer player, ViewGroup container) {
        this.context = context;
        this.player = player;
        this.container = container;

        container.getLayoutParams();
        if (this.container != null) {
            this.container.addOnLayoutChangeListener(layoutListener);
        }
    }

    /**
     * Returns null when any key part is empty or nothing has been stored yet. The key is the plain
     * concatenation, e.g. vid "a", definition "hd", url "u" gives "ahdu".
     */
    private DynamicLogoInfo getLogoInfo(String vid, String definition, String url) {
        DynamicLogoInfo logoInfo = null;

        if (!TextUtils.isEmpty(vid) && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(definition)) {
            if (logoInfoCache != null) {
                logoInfo = logoInfoCache.get(vid + definition + url);
            }
        }

        return logoInfo;
    }

    /**
     * Key parts are checked as in getLogoInfo, so empty parts are never stored. A null logoInfo
     * can be stored and still reads back as a miss.
     */
    private void cacheLogoInfo(String vid, String definition, String url, DynamicLogoInfo logoInfo) {
        if (!TextUtils.isEmpty(vid) && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(definition)) {
            if (logoInfoCache == null) {
                logoInfoCache = new HashMap<>();
            }

            logoInfoCache.put(vid + definition + url, logoInfo);
        }
    }

    /**
     * Runs on the worker thread. It caches the result under the key that was requested, then makes
     * that key current so the next rebuild can find it. It does not set videoSizeChanged, so
     * players are built only on a tick where that flag is set.
     */
    private void handleDownloadResponse(Message msg) {
        if (msg.obj instanceof DownloadResult) {
            DownloadResult downloadResult = (DownloadResult) msg.obj;
            Logger.info(TAG, "handleDownloadResponse, vid:" + downloadResult.vid + ", def:" + downloadResult.definition + ", url:"
                    + downloadResult.url);
            cacheLogoInfo(downloadResult.vid, downloadResult.definition, downloadResult.url, downloadResult.logoInfo);
            vid = downloadResult.vid;
            definition = downloadResult.definition;
            actionUrl = downloadResult.url;
        }
    }

    /**
     * The callback posts the result to the worker thread instead of touching the cache directly.
     * On error it only logs, so the current key stays unchanged and no players are built for this
     * request.
     */
    private void downloadLogoInfo(final String vid, final String definition, final String url) {
        DynamicLogoInfoDownloader downloader = new DynamicLogoInfoDownloader(url);
        downloader.download(new DynamicLogoInfoDownloader.DownloadCallback() {
            @Override
            public void onLogoInfo(DynamicLogoInfo logoInfo) {
                ParseUtils.sendMessage(handler, EVENT_DL_LOGO_RES, 0, 0, new DownloadResult(vid, definition, url, logoInfo));
            }

            @Override
            public void onError(Exception ex) {
                Logger.info(TAG, "downloadDynamicLogoInfo onError, vid:" + vid + ", def:" + definition + ", url:" + url);
            }
        });
    }


    /**
     * Resets each player and drops any pending tick, which stops the run loop until an init event
     * starts it again.
     */
    private void handlePauseEvent(Message msg) {
        Logger.info(TAG, "handleDynamicLogoPauseEvent.");
        for (SceneGroupPlayer player : logoViews) {
            player.reset();
        }

        if (handler != null) {
            handler.removeMessages(EVENT_DL_RUN_LOGO);
        }
    }

    /**
     * Handles event 5901. The map carries "vid", "def", "url" and "audiotrack", each defaulting to
     * "". An empty value can never hit the cache, so the download path is taken.
     */
    private void handleDynamicLogoEvent(Message msg) {
        if (msg.obj instanceof Map) {
            String vid = ParseUtils.optString((Map) msg.obj, "vid", "");
            String definition = ParseUtils.optString((Map) msg.obj, "def", "");
            String actionUrl = ParseUtils.optString((Map) msg.obj, "url", "");
            // audioTrack is stored whether or not the info is cached. It is read when players are
            // built.
            audioTrack = ParseUtils.optString((Map) msg.obj, "audiotrack", "");
            Logger.info(TAG, "handleDynamicLogoEvent， vid:" + vid + ", def:" + definition + ", actionUrl:" + actionUrl);
            //获取动态logo的容器大小
            final ViewGroup currentContainer = container;
            MessageUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (currentContainer != null && !currentContainer.isLayoutRequested()) {
                        ParseUtils.sendMessage(handler, EVENT_VIEW_SIZE_CHANGE, currentContainer.getWidth(), currentContainer.getHeight(), null);
                    }
                }
            });

            DynamicLogoInfo logoInfo = getLogoInfo(vid, definition, actionUrl);
            Logger.info(TAG, "handleDynamicLogoEvent, findLogoInfoInCache, logoInfo:" + logoInfo);
            if (logoInfo == null) {
                try {
                    Logger.info(TAG, "handleDynamicLogoEvent, downloadDynamicLogoInfo, action url:" + actionUrl);
                    downloadLogoInfo(vid, definition, actionUrl);
                } catch (Exception e) {
                    Logger.info(TAG, "handleDynamicLogoEvent, downloadDynamicLogoInfo exception.");
                    Logger.printException(TAG, e);
                }
            } else {
                // On a cache hit the key becomes current at once. On a miss it becomes current
                // only when handleDownloadResponse runs.
                this.vid = vid;
                this.definition = definition;
                this.actionUrl = actionUrl;
            }
        }
    }

    private void notifyViewSizeChanged(int viewWidth, int viewHeight) {
        for (SceneGroupPlayer player : logoViews) {
            player.updateViewSize(viewWidth, viewHeight);
        }
    }

    /**
     * Flags a rebuild only on an actual change. For example, 0x0 to 1920x1080 sets the flag, while
     * a repeated 1920x1080 does not.
     */
    private void handleVideoSizeChange(int videoWidth, int videoHeight) {
        Logger.info(TAG, "handleVideoSizeChangeEvent, width:" + videoWidth + ", height:" + videoHeight + ", mVideoW:" + this.videoWidth
                + ", mVideoH:" + this.videoHeight);

        if (this.videoWidth != videoWidth || this.videoHeight != videoHeight) {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            videoSizeChanged = true;
        }
    }

    /**
     * clearLogoViews and releaseAll call this with null before dropping the players.
     */
    private void updateViews(ViewGroup container) {
        for (SceneGroupPlayer player : logoViews) {
            Logger.info(TAG, "updateView, group:" + player);
            player.attachTo(container);
        }
    }

    /**
     * Forwards only a changed size but always records it, so players built later start from the
     * latest size. For example, 1080x608 reported twice notifies the players once.
     */
    private void handleOnViewSizeChanged(int viewWidth, int viewHeight) {
        if (viewWidth != lastViewWidth || viewHeight != lastViewHeight) {
            notifyViewSizeChanged(viewWidth, viewHeight);
        }

        lastViewWidth = viewWidth;
        lastViewHeight = viewHeight;
    }

    private void handleUpdateView(ViewGroup container) {
        Logger.info(TAG, "handleUpdateViewEvent, vg:" + container);
        // The old container may be null after a reset, so the listener is only removed when one
        // exists. A null argument detaches the listener and leaves no container.
        if (this.container != container) {
            if (this.container != null) {
                this.container.removeOnLayoutChangeListener(layoutListener);
            }
            this.container = null;
            if (container != null) {
                this.container = container;
                this.container.addOnLayoutChangeListener(layoutListener);
            }

            // Existing players are re-attached to the new container, or handed null if none was
            // given.
            updateViews(container);
        }
    }

    /**
     * The old players are handed a null container before the list is dropped.
     */
    private void clearLogoViews() {
        updateViews(null);
        logoViews.clear();
    }

    /**
     * Rebuilds only when the current info has at least one scene group. Otherwise the existing
     * players are kept. Each player is prepared and given the last view size, video size, scale
     * mode, container and current time before it joins the list.
     */
    private void initLogoViews() {
        DynamicLogoInfo logoInfo = getLogoInfo(vid, definition, actionUrl);
        if (logoInfo != null && logoInfo.getSceneGroups() != null && logoInfo.getSceneGroups().length > 0) {
            clearLogoViews();
            for (int i = 0; i < logoInfo.getSceneGroups().length; ++i) {
                try {
                    SceneGroupPlayer player = new SceneGroupPlayer(context, logoInfo.getSceneGroups()[i], definition, audioTrack);
                    player.prepare();
                    player.updateViewSize(lastViewWidth, lastViewHeight);
                    player.updateVideoSize(videoWidth, videoHeight);
                    player.setScaleMode(displayState);
                    player.attachTo(container);
                    player.updateTime(SystemClock.elapsedRealtime());

                    logoViews.add(player);
                    Logger.info(TAG, "dynamicLogoRun start, group:" + player);
                } catch (Exception ex) {
                    Logger.printException(TAG, ex);
                }
            }
        } else {
            Logger.warn(TAG, "initDynamicLogoInit, not found logo info.");
        }
    }

    /**
     * One tick of the run loop. It rebuilds if flagged, then updates the players and schedules the
     * next tick.
     */
    private void refreshLogoViews() {
        // Players are only rebuilt on the first tick after a video size change that finds the
        // logo info. Until then, logoViews stays empty and the update loop does nothing.
        if (videoSizeChanged) {
            initLogoViews();
            videoSizeChanged = getLogoInfo(vid, definition, actionUrl) == null;
        }

        // One playback position and one elapsed time are shared by all players in a tick, so their
        // scenes stay in step.
        long sysTime = SystemClock.elapsedRealtime();
        if (player != null) {
            long playTime = player.getCurrentPosition();
            for (SceneGroupPlayer player : logoViews) {
                player.update(playTime, sysTime);
            }

            // The loop re-posts itself every 400 ms while a media player is present. It ends when
            // pause removes the pending tick or reset clears the queue and nulls player.
            ParseUtils.sendMessageDelayed(handler, EVENT_DL_RUN_LOGO, 0, 0, null, 400L);
        }
    }

    /**
     * Drops any pending tick before posting a new one. Repeated init events, such as 103 followed
     * by 105, therefore restart one loop instead of starting parallel loops.
     */
    private void handleRunEvent(Message msg) {
        Logger.info(TAG, "handleDynamicLogoRunEvent.");

        if (handler != null) {
            handler.removeMessages(EVENT_DL_RUN_LOGO);
        }

        ParseUtils.sendMessage(handler, EVENT_DL_RUN_LOGO, 0, 0, null);
    }

    /**
     * Teardown runs on the worker thread. The players are detached, the references are dropped,
     * then the queue is cleared and the thread is quit. The cache and logoViews are kept. A later
     * 5901 builds a new thread because workThread is null again.
     */
    private void releaseAll() {
        updateViews(null);
        player = null;
        container = null;
        handler.removeCallbacksAndMessages(null);
        workThread.quit();
        handler = null;
        workThread = null;
    }

    private void setDisplayState(int state) {
        // Scale mode is only pushed when the state changes. Players created later get it in
        // initLogoViews.
        if (displayState != state) {
            displayState = state;
            for (SceneGroupPlayer player : logoViews) {
                player.setScaleMode(state);
            }
        }
    }

    @Override
    public void onEvent(int msg, int arg1, int arg2, String extra, Object object) {
        int eventID = -1;
        // Unlisted codes are ignored. Codes 104 and 900 both pause. arg1, arg2 and object pass
        // through unchanged. For 3000 they carry the video width and height, for 3001 arg1 is the
        // display state, for 3002 object is the container, and for 5901 object is the info map.
        switch (msg) {
            case 103:
            case 105:
            case 901:
            case 6800:
                eventID = EVENT_DL_INIT;
                break;
            case 104:
                eventID = EVENT_DL_PAUSE;
                break;
            case 510:
            case 2001:
                eventID = EVENT_DL_RESET;
                break;
            case 900:
                eventID = EVENT_DL_PAUSE;
                break;
            case 3000:
                eventID = EVENT_VIDEO_SIZE_CHANGE;
                break;
            case 3001:
                eventID = EVENT_SET_DISPLAY_STATE;
                break;
            case 3002:
                eventID = EVENT_UPDATE_VIEW_GROUP;
                break;
            // 5901 is the only code that creates the worker thread. Until it arrives, handler is
            // null.
            case 5901:
                initWorkThread();
                eventID = EVENT_DL_SET_DY_LOGO_DATA;
                break;
            default:
                break;
        }

        if (eventID >= 0) {
            Logger.info(TAG, "dynamic event id = " + eventID + ", msg:" + msg);
            ParseUtils.sendMessage(handler, eventID, arg1, arg2, object);
        }
    }

    private void initWorkThread() {
        try {
            // The thread and handler are created once and reused by later 5901 events.
            if (workThread == null) {
                workThread = ThreadManager.getInstance().obtainHandlerThread("TVK_Dynamics_Logo");
                handler = new EventHandler(workThread.getLooper());
            }
        } catch (OutOfMemoryError e) {
            // no work thread could be created; the plugin stays without a handler
        }
    }

    @Override
    public void release() {
        // Posted rather than run directly, so teardown happens on the worker thread after the
        // messages already queued.
        ParseUtils.sendMessage(handler, EVENT_DL_RESET, 0, 0, null);
    }

    /**
     * Carries the key of the request together with the result. The info is then cached under that
     * key even if the current fields have changed while downloading.
     */
    private static class DownloadResult {
        String vid;
        String definition;
        String url;
        DynamicLogoInfo logoInfo;

        public DownloadResult(String vid, String definition, String url, DynamicLogoInfo logoInfo) {
            this.vid = vid;
            this.definition = definition;
            this.url = url;
            this.logoInfo = logoInfo;
        }
    }

    /**
     * Runs every handler on the worker looper one message at a time, which is why the shared
     * fields need no locking.
     */
    private class EventHandler extends Handler {
        EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // An init event only (re)starts the run loop. The players themselves are built on
                // its ticks.
                case EVENT_DL_INIT:
                    handleRunEvent(msg);
                    break;
                case EVENT_DL_LOGO_RES:
                    handleDownloadResponse(msg);
                    break;
                case EVENT_DL_PAUSE:
                    handlePauseEvent(msg);
                    break;
                case EVENT_DL_RUN_LOGO:
                    refreshLogoViews();
                    break;
                case EVENT_VIDEO_SIZE_CHANGE:
                    handleVideoSizeChange(msg.arg1, msg.arg2);
                    break;
                case EVENT_UPDATE_VIEW_GROUP:
                    if (msg.obj instanceof ViewGroup) {
                        handleUpdateView((ViewGroup) msg.obj);
                    }

                    break;
                case EVENT_VIEW_SIZE_CHANGE:
                    handleOnViewSizeChanged(msg.arg1, msg.arg2);
                    break;
                case EVENT_DL_RESET:
                    releaseAll();
                    break;
                case EVENT_SET_DISPLAY_STATE:
                    setDisplayState(msg.arg1);
                    break;
                case EVENT_DL_SET_DY_LOGO_DATA:
                    handleDynamicLogoEvent(msg);
                    break;
                default:
                    break;
            }
        }
    }
}
