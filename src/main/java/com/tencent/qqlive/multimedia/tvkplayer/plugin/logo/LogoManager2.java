/*
 * Downloads logo images described by TVKLogo entries and places them over a player view, scaling
 * each logo's video-space position and size to the view. onEvent turns player events into messages
 * for a handler on its own "TVK_DrawLogo" thread, which runs download, add, stop, render-mode,
 * release and parent-change handling there. downloadLogos starts one image load per logo and
 * caches the items per definition; addLogo then schedules refreshLogoSize. That method either
 * draws the bitmaps onto a transparent LogoSurfaceView from the logo thread, or adds ImageViews on
 * the UI thread. The state field and the boolean flags are shared across the logo thread, the UI
 * thread and surface callbacks without locking. stopLogo and releaseAll tear down the views, the
 * handler and the thread.
 */
package com.tencent.qqlive.multimedia.tvkplayer.plugin.logo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ThreadManager;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.TVKVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live.TVKLiveVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.logo2.LogoLoadTask;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.TVKPlayerVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Plugin fed through onEvent; the public methods are normally reached from LogoHandler on the logo
 * thread rather than called directly.
 */
public class LogoManager2 implements PlayerPlugin {

    private static String TAG = "Mediaplayermgr";

    private static String SOURCE_FILE_NAME = "TVKLogoMgrV2.java";

    private Context context;

    private ViewGroup parentView;

    private ViewGroup previousParentView;

    private int viewWidth;

    private int viewHeight;

    private int videoWidth;

    private int videoHeight;

    private LogoSurfaceView logoSurfaceView;

    private LogoHandler logoHandler;

    /**
     * Holds one of the LOGO_* values and starts as LOGO_INIT. addLogo refuses to schedule while it
     * is LOGO_DOWNLOAD_DPROCESS, LOGO_STOP or LOGO_RELEASE; a draw sets it back to LOGO_SHOW.
     */
    private int state = 1;

    /**
     * True after a draw; addLogo then skips a request whose parent and video sizes match the ones
     * recorded last time.
     */
    private boolean logoShown = false;

    /**
     * Mirrors the SurfaceHolder lifecycle; drawLogoOnSurface only locks a canvas while this is
     * true.
     */
    private boolean surfaceReady = false;

    /**
     * Makes addLogo create the logo surface only once until a stop or a parent change clears it.
     */
    private boolean logoSurfaceCreated = false;

    private HandlerThread logoThread = null;

    /**
     * Items from the latest download, used by findLogoList when no cached definition matches the
     * video size.
     */
    private ArrayList<LogoItem> pendingLogos;

    /**
     * Items placed by the last draw, so they can be removed from the parent later.
     */
    private ArrayList<LogoItem> displayedLogos;

    /**
     * Keyed by definition name; each entry keeps the video size it was requested for so
     * findLogoList can match by size.
     */
    private HashMap<String, LogoCacheEntry> logoCache;

    /**
     * Set while a surface canvas is locked; UI-thread removal code skips removing the surface view
     * while it is true.
     */
    private boolean drawing = false;

    /**
     * Set by a definition-switch event; while true, add requests from event 103 become empty
     * messages.
     */
    private boolean switchingDefn = false;

    /**
     * Marks that a draw could not finish because the surface or a bitmap was missing; the download
     * callback uses it to schedule another refresh.
     */
    private boolean redrawPending = false;

    private int renderMode;

    /**
     * Pixel slack for matching cached entries to the current video size, compared with a strict
     * less-than.
     */
    private int positionTolerance = 25;

    /**
     * Chooses the drawing path and timing: 1 always uses ImageViews, 2 fades ImageViews in. It can
     * be replaced by event 6550.
     */
    private int scene = 0;

    /**
     * Values for the state field; LOGO_INIT equals the field's starting value.
     */
    private final static int LOGO_INIT = 1;

    private final static int LOGO_DOWNLOAD_DPROCESS = 2;

    private final static int LOGO_SHOW = 3;

    private final static int LOGO_STOP = 4;

    private final static int LOGO_RELEASE = 5;

    /**
     * Only stores its arguments and listens for layout changes of the parent; no thread exists
     * until a download event arrives.
     */
    public LogoManager2(Context context, final int logoScene, ViewGroup parentView) {
        this.context = context;
        this.scene = logoScene;
        this.parentView = parentView;

        if (null != this.parentView) {
            this.parentView.addOnLayoutChangeListener(layoutChangeListener);
        }
        Logger.info(TAG, "LogoScene:" + this.scene);
    }

    /**
     * Runs on the UI thread. Removes logos from previousParentView, the parent the last ImageView
     * draw used, not from the current parentView. It removes the whole surface view on the surface
     * path and each ImageView otherwise. Any exception, including a failed cast to
     * TVKPlayerVideoView, is only logged.
     */
    private void removeLogoViews() {
        try {
            if (previousParentView != null) {
                if (((TVKPlayerVideoView) previousParentView).getCurrentDisplayView() instanceof SurfaceView && 1 != scene) {
                    //防止View已经在别的线程释放，引起的crash
                    if (!drawing) {
                        previousParentView.removeView(logoSurfaceView);
                    }
                    // Cleared even when the surface removal was skipped because a draw was in
                    // progress.
                    previousParentView = null;
                } else {
                    if (displayedLogos != null) {
                        for (int i = 0; i < displayedLogos.size(); i++) {
                            if (previousParentView != null) {
                                previousParentView.removeView(displayedLogos.get(i).logoView);
                            }
                        }
                    }
                    previousParentView = null;
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, e.getMessage());
        }
    }

    /**
     * Posts removeLogoViews to the UI thread; used from the logo thread, where views must not be
     * touched.
     */
    private void removeLogoViewsAsync() {
        MessageUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeLogoViews();
            }
        });
    }

    /**
     * Keeps viewWidth and viewHeight equal to the parent's current size. When logos are showing,
     * it removes them and posts a redraw to the UI thread if the width or height changed.
     */
    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {

            int viewOldWidth = oldRight - oldLeft;
            int viewOldHeight = oldBottom - oldTop;
            // Ignores calls for any other view, since the listener is moved between parents when
            // the display view changes.
            if (v == parentView) {
                viewWidth = right - left;
                viewHeight = bottom - top;
                Logger.info(TAG,
                        "view parent layout change, view w:" + viewWidth + ", h" + viewHeight);

                // Only a real size change while logos are shown causes a relayout. Old views are
                // removed and the logos are redrawn from the UI thread.
                if (state == LOGO_SHOW) {
                    //方向变化需要消失，重新布局
                    if ((viewOldWidth != viewWidth) || (viewOldHeight != viewHeight)) {
                        Logger.info(TAG, "view width:" + viewWidth + ", height:" + viewHeight);

                        removeLogoViews();

                        MessageUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.info(TAG, "view width:" + viewWidth + ", height:" + viewHeight);
                                refreshLogoSize();
                            }
                        });
                    }
                }

            }
        }
    };

    /**
     * Callbacks for the logo surface. Creation and destruction only flip flags; a size change
     * schedules the actual draw.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // A size change gives a new chance to draw, so any earlier deferred redraw is dropped
            // in favour of the scheduled refresh.
            redrawPending = false;
            if (null != logoHandler) {
                Logger.info(TAG, "surfaceChanged ");
                // API 18 only gets extra checks: it rejects empty sizes and portrait surfaces
                // (height at least width). It also removes queued refreshes so a burst of changes
                // leaves one pending. Other levels may queue several refreshes.
                if (Build.VERSION.SDK_INT == 18) {
                    if (parentView == null || width <= 0 || height <= 0 || parentView.getHeight() <= 0
                            || parentView.getWidth() <= 0) {
                        Logger.error(TAG, "asurfaceChanged ddLogo, size invalid");
                        return;
                    }
                    if (height >= width) {
                        Logger.error(TAG, "width = " + width + "= height = " + height);
                        return;
                    }
                    logoHandler.removeMessages(HANDLER_MSG_LOGO_REFRESH_SIZE);
                }
                // Delays the draw by 300 ms and marks the state as pending, so addLogo calls in
                // the meantime are refused.
                logoHandler.sendEmptyMessageDelayed(HANDLER_MSG_LOGO_REFRESH_SIZE, 300);
                state = LOGO_DOWNLOAD_DPROCESS;
            }
        }

        public void surfaceCreated(SurfaceHolder holder) {
            surfaceReady = true;
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceReady = false;
            // After destruction the next successful download, or the next surfaceChanged, has to
            // redraw onto the new surface.
            redrawPending = true;
        }
    };

    /**
     * Adds a full-size, centered LogoSurfaceView to the parent, but only when the player shows a
     * SurfaceView and scene is not 1. All view work is posted to the UI thread, so logoSurfaceView
     * is still null right after this returns.
     */
    private void createLogoSurface() {

        /*
         * use surfaceview draw logo
         */
        if (((TVKPlayerVideoView) parentView).getCurrentDisplayView() instanceof SurfaceView && 1 != scene) {
            MessageUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        logoSurfaceView = new LogoSurfaceView(context);
                        logoSurfaceView.getHolder().addCallback(surfaceCallback);

                        Logger.info(TAG, "initview ");

                        FrameLayout.LayoutParams logoViewParams =
                                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT);
                        logoViewParams.gravity = Gravity.CENTER;

                        if (null != parentView) {
                            // 如果parent view一直没有切换，切换画质的时候会出现重复添加logo view，所以先从parent view中删除一次
                            parentView.removeView(logoSurfaceView);
                            // Zeroing the recorded size makes the next addLogo size comparison
                            // fail, so a later add is not skipped as a duplicate.
                            viewWidth = 0;
                            viewHeight = 0;
                        }

                        logoSurfaceView.updateVideoLayout(videoWidth, videoHeight, renderMode);
                        parentView.addView(logoSurfaceView, logoViewParams);
                    } catch (Exception e) {
                        Logger.info(TAG, "initview, has exception: " + e.toString());
                    }
                }
            });
        }

    }

    /**
     * Runs on the logo thread. It checks that at least one logo is showable, resets state to
     * LOGO_INIT and allows a new add. It then starts loads unless the definition is already
     * cached. Each logo gets its own LogoImageView, and the LogoLoadTask fills that view, so the
     * item list can be built before any bitmap arrives.
     */
    public void downloadLogos(LogoRequest request) {
        ArrayList<TVKLogo> logoList = request.logos;
        String defn = request.defn;
        int vWidth = request.width;
        int vHeight = request.height;

        // Invalid lists also drop earlier pending logos, so findLogoList can only fall back to the
        // cache.
        if (!isLogoListValid(logoList)) {
            pendingLogos = null;
            Logger.error(TAG, "downloadLogo, isLogoValid");
            return;
        }

        logoShown = false;
        state = LOGO_INIT;

        if (null == logoCache) {
            logoCache = new HashMap<String, LogoCacheEntry>();
        }

        // A cached definition reuses its items: nothing is downloaded and pendingLogos is left
        // unchanged. An empty or null definition always downloads and is never cached.
        if (!TextUtils.isEmpty(defn) && logoCache.containsKey(defn)) {
            Logger.info(TAG, "downloadLogo, def error, defn: " + defn);
        } else {
            Logger.info(TAG, "downloadLogo, state : " + state);

            ArrayList<LogoItem> list = new ArrayList<LogoItem>();
            for (int i = 0; i < logoList.size(); i++) {
                LogoItem logoItem = new LogoItem();
                LogoImageView iv = new LogoImageView(context);

                logoItem.logo = logoList.get(i);
                logoItem.logoView = iv;
                LogoLoadTask task = new LogoLoadTask(context, downloadCallback, iv);
                try {
                    // Load failures, including running out of memory, are only logged; the item is
                    // still added with an empty view, which the surface draw treats as a missing
                    // bitmap.
                    task.execute(logoList.get(i).getUrl(), logoList.get(i).getSurl(),
                            String.valueOf(logoList.get(i).getId()));
                } catch (OutOfMemoryError e) {
                    Logger.printException(TAG, e);
                } catch (Exception e) {
                    Logger.printException(TAG, e);
                }

                list.add(logoItem);
            }
            pendingLogos = list;
            if (!TextUtils.isEmpty(defn)) {
                LogoCacheEntry cacheEntry = new LogoCacheEntry();
                cacheEntry.width = vWidth;
                cacheEntry.height = vHeight;
                cacheEntry.logos = list;
                cacheEntry.defn = defn;

                logoCache.put(defn, cacheEntry);
            }

            // Ensures the handler thread exists before addLogo and refreshes use logoHandler.
            startLogoThread();
        }
    }

    /**
     * Shared by every load task. The bitmap argument is not used: on the surface path, a success
     * only reschedules a redraw that was deferred while the surface was ready. The ImageView path
     * relies on the task having filled the view itself.
     */
    private LogoLoadTask.LogoCallback downloadCallback = new LogoLoadTask.LogoCallback() {
        @Override
        public void onSuccess(final Bitmap bp) {
            if ((null != parentView && ((TVKPlayerVideoView) parentView).getCurrentDisplayView() instanceof SurfaceView)
                    && (1 != scene)) {
                // Both flags must hold: a deferred draw and a live surface. The flag is cleared
                // first so several downloads finishing close together do not each queue a refresh.
                if (redrawPending && surfaceReady) {
                    redrawPending = false;
                    if (null != logoHandler) {
                        logoHandler.sendEmptyMessageDelayed(HANDLER_MSG_LOGO_REFRESH_SIZE, 300);
                        state = LOGO_DOWNLOAD_DPROCESS;
                    }

                }
            }
        }

        @Override
        public void onError(int errorcode) {
            Logger.info(TAG, "download onFailure ");
        }
    };

    /**
     * Runs on the logo thread with the video size from event 103. After checking sizes, data and
     * state, it stores the video size, creates the surface once, marks the state pending and
     * schedules refreshLogoSize. Example: a first call with 1280x720 in scene 0 schedules a draw
     * 300 ms later. A second call before that draw sees LOGO_DOWNLOAD_DPROCESS and returns.
     */
    public void addLogo(int videoWidth, int videoHeight) {
        // The parent must already be laid out; after releaseAll or a null parent change,
        // parentView is null and every add returns here.
        if (null == parentView || (videoWidth <= 0 || videoHeight <= 0) || (parentView.getHeight() <= 0
                || parentView.getWidth() <= 0)) {
            Logger.error(TAG, "addLogo, size invalid");
            return;
        }

        if (logoShown) {
            //size相同，不用创建

            if ((parentView.getWidth() == viewWidth) && (parentView.getHeight() == viewHeight)
                && (videoWidth == this.videoWidth) && (videoHeight == this.videoHeight)) {
                Logger.error(TAG, "addLogo, size invalid, not equal");
                return;
            }
        }

        // Either the cache or the pending list has to hold items, otherwise there is nothing to
        // draw.
        if ((logoCache == null || logoCache.size() == 0)
                && (pendingLogos == null || pendingLogos.size() == 0)) {
            Logger.error(TAG, "addLogo, mLogoRList invalid");
            return;
        }

        if ((state == LOGO_DOWNLOAD_DPROCESS) || (state == LOGO_RELEASE)
                || (state == LOGO_STOP)) {
            Logger.error(TAG, "addLogo, state error: " + state);
            return;
        }

        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;

        if (!logoSurfaceCreated) {
            createLogoSurface();
            logoSurfaceCreated = true;
        }

        // API 18 refuses portrait or square parents and keeps at most one refresh queued.
        if (Build.VERSION.SDK_INT == 18) {
            if (parentView.getHeight() >= parentView.getWidth()) {
                Logger.error(TAG, "width <= height");
                return;
            }
            logoHandler.removeMessages(HANDLER_MSG_LOGO_REFRESH_SIZE);
        }
        // Set after the API 18 check, so a portrait return there does not block later adds.
        state = LOGO_DOWNLOAD_DPROCESS;

        // Scene 1 draws ImageViews and replaces any queued refresh with one 10 ms later. Other
        // scenes add another refresh 300 ms out without removing earlier ones.
        if (1 == scene) {
            logoHandler.removeMessages(HANDLER_MSG_LOGO_REFRESH_SIZE);
            logoHandler.sendEmptyMessageDelayed(HANDLER_MSG_LOGO_REFRESH_SIZE, 10);
        } else {
            logoHandler.sendEmptyMessageDelayed(HANDLER_MSG_LOGO_REFRESH_SIZE, 300);
        }
    }

    /**
     * Picks the logo items for the current video size. It takes the first cache entry whose width
     * and height are both within positionTolerance of videoWidth and videoHeight. Example: video
     * 1280x720 matches an entry of 1270x704, since 10 and 16 are below 25, but not one of
     * 1280x690, since 30 is not. HashMap order decides among several matches. Without a match it
     * copies pendingLogos, or returns null when that is null too. The copies are shallow, so
     * layout writes land on the shared items.
     */
    private ArrayList<LogoItem> findLogoList() {
        int curWidth = videoWidth;
        int curHeight = videoHeight;

        String defn = "";
        //查找当前显示的水印defn
        try {
            if (logoCache != null && logoCache.size() > 0) {
                Iterator<LogoCacheEntry> it = logoCache.values().iterator();
                while (it.hasNext()) {
                    LogoCacheEntry le = it.next();
                    if (Math.abs(curWidth - le.width) < positionTolerance
                            && Math.abs(curHeight - le.height) < positionTolerance) {
                        defn = le.defn;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "getCurrentLogoInfo error");
        }

        ArrayList<LogoItem> list = new ArrayList<LogoItem>();
        if (!TextUtils.isEmpty(defn) && null != logoCache && logoCache.size() > 0) {
            list.addAll(logoCache.get(defn).logos);
        } else if (pendingLogos != null) {
            list.addAll(pendingLogos);
        } else {
            list = pendingLogos;
        }
        return list;
    }

    /**
     * Writes size, offset and alpha into each item in place and returns the same list. Scale
     * factors are view size over video size, and the x offset is stored as marginRight, so it is
     * measured from the right edge. Example with view 2400x1080, video 1280x720 and default mode:
     * scaleX 1.875 and scaleY 1.5 differ, so sizes use 1.5 and the x offset adds (2400 - 1920) / 2
     * = 240.
     */
    private ArrayList<LogoItem> computeLogoLayout(ArrayList<LogoItem> list) {
        ArrayList<LogoItem> vipList = list;

        float logoX = 0;
        float logoY = 0;
        float logoW = 0;
        float logoH = 0;
        int alpha = 0;

        if (null == parentView) {
            return vipList;
        }

        if (list == null || list.size() == 0) {
            return vipList;
        }

        View curView = parentView;
        try {
            // Reads the mode fresh from the player each time, so a value from setRenderMode only
            // lasts until the next layout.
            renderMode = ((TVKPlayerVideoView) parentView).getViewRenderMode();
        } catch (Exception e) {
            Logger.warn(TAG, e.getMessage());
        }

        // On the surface path, sizes are measured against the logo surface instead of the parent.
        if (((TVKPlayerVideoView) parentView).getCurrentDisplayView() instanceof SurfaceView && null != logoSurfaceView
                && (1 != scene)) {
            curView = logoSurfaceView;
        }

        for (int i = 0; i < list.size(); i++) {
            TVKLogo e = list.get(i).logo;
            if (videoHeight > 0 && videoWidth > 0 && (null != e)) {
                float scaleX = (float) curView.getWidth() / videoWidth;
                float scaleY = (float) curView.getHeight() / videoHeight;
                // Taken when the view is relatively wider than the video; equal ratios within
                // 0.001 go to the other branch and center vertically instead.
                if (scaleX - scaleY > 0.001) {
                    alpha = e.getAlpha();

                    // scale works out to videoHeight / videoWidth. Example: view 2400x1080 and
                    // video 1280x720 give scaleY 1.5 and scale 0.5625. A 100-pixel-wide logo
                    // becomes 84.375 pixels, and the x offset gains (2400 - 1080) / 2 = 660.
                    if (renderMode == 6) {
                        float scale43 = (float) videoWidth / (float) videoHeight;
                        float sW = (float) curView.getHeight() * scale43;

                        float scale = curView.getHeight() / sW;
                        logoW = e.getWidth() * scaleY * scale;// right-left
                        logoH = e.getHeight() * scaleY * scale;// bottom-top

                        float playerOffsetX = (curView.getWidth() - videoWidth * scaleY * scale) / 2;
                        logoX = e.getX() * scaleY * scale + playerOffsetX;
                        logoY = e.getY() * scaleY * scale;
                    } else if (renderMode == 2) {
                        // screen_width * video_logo_x / video_w
                        logoW = e.getWidth() * scaleX;// right-left
                        logoH = e.getHeight() * scaleX;// bottom-top

                        logoX = e.getX() * scaleX;
                        logoY = e.getY() * scaleX;

                    } else {
                        logoW = e.getWidth() * scaleY;// right-left
                        logoH = e.getHeight() * scaleY;// bottom-top

                        float playerOffsetX = (curView.getWidth() - videoWidth * scaleY) / 2;
                        logoX = e.getX() * scaleY + playerOffsetX;
                        logoY = e.getY() * scaleY;
                    }
                } else {
                    // 分辨率比例一样不用乘以渲染模式
                    logoW = e.getWidth() * scaleX;
                    logoH = e.getHeight() * scaleX;
                    alpha = e.getAlpha();

                    logoX = e.getX() * scaleX;

                    // Example: view 1920x1200 and video 1280x720 give scaleX 1.5, so the video
                    // height 1080 is centered with a (1200 - 1080) / 2 = 60 pixel top offset.
                    float playerOffsetY = (curView.getHeight() - videoHeight * scaleX) / 2;
                    logoY = e.getY() * scaleX + playerOffsetY;

                }
            }

            // A zero alpha keeps the item's previous value, which starts at 100.
            if (alpha != 0) {
                vipList.get(i).alpha = alpha;
            }

            vipList.get(i).height = logoH;
            vipList.get(i).width = logoW;
            vipList.get(i).marginRight = logoX;
            vipList.get(i).marginTop = logoY;
        }
        return vipList;
    }

    /**
     * Fades one ImageView in two steps. The alpha percentage is mapped to 0–250, half is applied
     * on the first run and all of it on the second. The third run cancels the schedule. Example:
     * alpha 60 gives 150, so the runs set 75, then 150, then cancel. A zero alpha never changes
     * the view.
     */
    private static class LogoFadeTask extends TimerTask {

        private ImageView logoView;

        private int targetAlpha;

        private int step = 1;

        private Future<?> future = null;

        public LogoFadeTask(ImageView logoView, int targetAlpha) {
            this.logoView = logoView;
            this.targetAlpha = targetAlpha * 250 / 100;
        }

        public void setFuture(Future<?> f) {
            future = f;
        }

        @Override
        public void run() {
            MessageUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // step is only touched on the UI thread, where every run is posted, so the
                    // counting is not raced by the scheduler thread.
                    if (step > 2 && future != null) {
                        future.cancel(true);
                        Logger.info(TAG, "logo timer canceld");
                    } else {
                        // Below API 16 setAlpha is used; setImageAlpha is available from API 16.
                        if (Build.VERSION.SDK_INT < 16) {
                            if (targetAlpha > 0) {
                                logoView.setAlpha(targetAlpha * step / 2);
                            }
                        } else {
                            if (targetAlpha > 0) {
                                logoView.setImageAlpha(targetAlpha * step / 2);
                            }
                        }
                        step++;
                    }
                }
            });
        }

    }

    /**
     * Runs on the UI thread for the ImageView path. It detaches the previous logos and any logo
     * surface, then lays out the current items. Each is added with top and right margins and
     * gravity RIGHT | TOP. It records the parent in previousParentView so the next removal targets
     * it.
     */
    private void showLogoViews() {
        if (previousParentView != null && displayedLogos != null) {
            for (int i = 0; i < displayedLogos.size(); i++) {
                previousParentView.removeView(displayedLogos.get(i).logoView);
            }
        }
        // Detaching the surface means switching to this path leaves no stale surface over the
        // video.
        if (logoSurfaceView != null && null != logoSurfaceView.getParent()) {
            try {
                ((ViewGroup) logoSurfaceView.getParent()).removeView(logoSurfaceView);
            } catch (Exception e) {//logoSurfaceView.getParent()有可能为空
            }
        }
        previousParentView = parentView;

        ArrayList<LogoItem> list = findLogoList();
        computeLogoLayout(list);

        displayedLogos = list;
        if (list != null && list.size() > 0) {
            try {
                for (int i = 0; i < list.size(); i++) {
                    LogoItem logoItem = list.get(i);
                    FrameLayout.LayoutParams logoViewParams =
                            new FrameLayout.LayoutParams((int) logoItem.width,
                                    (int) logoItem.height);

                    logoViewParams
                            .setMargins(0, (int) logoItem.marginTop, (int) logoItem.marginRight, 0);
                    logoViewParams.gravity = Gravity.RIGHT | Gravity.TOP;

                    // The fade is scheduled every 20 ms from time 0, so each logo reaches full
                    // alpha after two runs.
                    if (2 == scene) {
                        // logo fades in on a fixed-rate timer
                        LogoFadeTask fadeTask = new LogoFadeTask(logoItem.logoView, logoItem.alpha);
                        ScheduledExecutorService scheduleTaskExecutor = MessageUtils.getScheduledExecutor();
                        Future<?> future =
                                scheduleTaskExecutor.scheduleAtFixedRate(fadeTask, 0, 20, TimeUnit.MILLISECONDS);
                        fadeTask.setFuture(future);
                    }
                    Logger.info(TAG, "logoW=" + logoItem.width + "::logoH" + logoItem.height + "x="
                            + logoItem.marginRight + "y=" + logoItem.marginTop);
                    // A view can only have one parent, so it is detached before being added again,
                    // for example after a parent change.
                    if (logoItem.logoView.getParent() != null) {
                        ((ViewGroup) logoItem.logoView.getParent()).removeView(logoItem.logoView);

                        parentView.addView(logoItem.logoView, logoViewParams);
                    } else {
                        parentView.addView(logoItem.logoView, logoViewParams);
                    }
                }
            } catch (Exception e) {
                Logger.warn(TAG, e.getMessage());
            } catch (OutOfMemoryError outOfM) {
                Logger.warn(TAG, outOfM.getMessage());

            }
        }

        // Set even when the list is empty or a view add failed, so the same sizes will not trigger
        // another add.
        state = LOGO_SHOW;
        logoShown = true;
        Logger.info(TAG, "logoShowImageView, done ");
    }

    /**
     * Runs on the logo thread for the surface path. It computes the layout, clears the whole
     * canvas, then draws each item's bitmap into a rectangle anchored from the surface's right
     * edge. If the surface is gone or logos are stopped, it only marks a redraw.
     */
    private void drawLogoOnSurface() {
        ArrayList<LogoItem> list = findLogoList();
        computeLogoLayout(list);

        displayedLogos = list;

        if (!surfaceReady || (state == LOGO_STOP) || (state == LOGO_RELEASE)) {
            redrawPending = true;
        } else {
            try {
                Canvas canvas = null;
                // A hardware canvas is used from API 26 when the config allows it, except for one
                // device model listed by name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && TVKMediaPlayerConfig.PlayerConfig.enable_logo_draw_hardware.getValue()
                        && !"SM-G9350".equals(Build.MODEL)) {
                    canvas = logoSurfaceView.getHolder().lockHardwareCanvas();
                } else {
                    canvas = logoSurfaceView.getHolder().lockCanvas();
                }
                if (null != canvas) {
                    drawing = true;
                    if (list != null && list.size() > 0) {
                        // On API 18 a square parent gets an unchanged canvas posted and nothing
                        // drawn.
                        if (Build.VERSION.SDK_INT == 18) {
                            if (parentView.getWidth() == parentView.getHeight()) {
                                logoSurfaceView.getHolder().unlockCanvasAndPost(canvas);
                                return;
                            }
                        }

                        if (Build.VERSION.SDK_INT == 18) {
                            // Both branches clear every pixel, so logos from a previous layout do
                            // not remain on the transparent surface.
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        } else {
                            Paint paint = new Paint();
                            paint.setXfermode(
                                    new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                            canvas.drawPaint(paint);
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                        }

                        for (int i = 0; i < list.size(); i++) {
                            LogoItem logoItem = list.get(i);

                            // On this path the image view only carries the bitmap, so it must not
                            // stay attached to any parent.
                            if (logoItem.logoView.getParent() != null) {
                                ((ViewGroup) logoItem.logoView.getParent()).removeView(
                                        logoItem.logoView);
                            }

                            Bitmap bp = logoItem.logoView.getBitmap();
                            // The missing bitmap is redrawn later from downloadCallback, which
                            // needs redrawPending and a ready surface.
                            if (bp == null) {
                                // bitmap不存在通过回调重画，此处只做非空处理
                                redrawPending = true;
                            } else {
                                if (Build.VERSION.SDK_INT == 18) {
                                    if (parentView.getHeight() <= logoItem.marginTop) {
                                        redrawPending = true;
                                        continue;
                                    }
                                }
                                Rect src = new Rect(0, 0, bp.getWidth(), bp.getHeight());
                                // Example: surface width 2400, marginRight 390 and width 150 give
                                // left 1860 and right 2010; top and bottom come from marginTop
                                // plus height.
                                Rect dst = new Rect((int) (logoSurfaceView.getWidth() - logoItem.marginRight - logoItem.width),
                                        (int) logoItem.marginTop,
                                        (int) (logoSurfaceView.getWidth() - logoItem.marginRight),
                                        (int) (logoItem.marginTop + logoItem.height));

                                Logger.info(TAG, "logoW=" + (int) (logoSurfaceView.getWidth() - logoItem.marginRight - logoItem.width)
                                        + "::logoH" + (int) logoItem.marginTop + "HH="
                                        + (int) (logoSurfaceView.getWidth() - logoItem.marginRight) + "ww="
                                        + (int) (logoItem.marginTop + logoItem.height));

                                Paint paint = new Paint();
                                // Maps the 0–100 percentage to the paint's 0–255 range: 100 gives
                                // 255 and 60 gives 153.
                                paint.setAlpha(logoItem.alpha * 255 / 100);
                                paint.setFilterBitmap(true);

                                canvas.drawBitmap(logoItem.logoView.getBitmap(), src, dst, paint);
                            }
                        }
                    }

                    logoSurfaceView.getHolder().unlockCanvasAndPost(canvas);
                    drawing = false;
                }
            } catch (Throwable e) {
                Logger.info(TAG, e.toString());
            }
        }

        // Set even when the draw was deferred, so addLogo accepts later requests again.
        state = LOGO_SHOW;
        logoShown = true;
        Logger.info(TAG, "logoShowSurface, done ");
    }

    /**
     * Stops and tears down in two parts. Flags are reset and the pending list and cache are
     * dropped at once on the calling thread. View removal and releaseAll are posted to the UI
     * thread. Before the next draw, new logo data must arrive through downloadLogos, and a new
     * parent through a parent change.
     */
    public void stopLogo() {
        logoShown = false;
        state = LOGO_STOP;
        redrawPending = false;
        renderMode = 0;
        MessageUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (null != parentView) {
                        //删除所有水印
                        if (((TVKPlayerVideoView) parentView).getCurrentDisplayView() instanceof SurfaceView
                                && 1 != scene) {
                            if (!drawing && null != logoSurfaceView) {
                                // On API 18, a surface is left in place when the state has already
                                // become LOGO_RELEASE by the time this runs.
                                if (state != LOGO_RELEASE || Build.VERSION.SDK_INT != 18) {
                                    parentView.removeView(logoSurfaceView);
                                }
                            }
                        } else {
                            if (displayedLogos != null) {
                                for (int i = 0; i < displayedLogos.size(); i++) {
                                    if (parentView != null) {
                                        parentView.removeView(displayedLogos.get(i).logoView);
                                    }
                                }
                            }
                        }
                        // Zeroing the recorded size makes the next addLogo size comparison fail,
                        // so logos are not taken as still shown.
                        viewHeight = 0;
                        viewWidth = 0;
                    }
                    releaseAll();
                } catch (Exception e) {
                    // Releasing in both paths means the handler thread is quit even if view
                    // removal throws.
                    releaseAll();
                }

                // Lets the next addLogo create a fresh logo surface.
                logoSurfaceCreated = false;
            }
        });

        if (pendingLogos != null) {
            pendingLogos.clear();
            pendingLogos = null;
        }
        if (logoCache != null) {
            logoCache.clear();
            logoCache = null;
        }
    }

    /**
     * Drops the views, the display state and the handler thread. parentView also becomes null, so
     * nothing is drawn again until a parent change supplies a new one. The thread is quit through
     * ThreadManager, and queued messages are removed.
     */
    private void releaseAll() {
        state = LOGO_RELEASE;

        parentView = null;
        previousParentView = null;
        logoSurfaceView = null;

        switchingDefn = false;

        if (logoThread != null) {
            ThreadManager.getInstance().quitHandlerThread(logoThread, logoHandler);
            logoThread = null;
        }

        if (logoHandler != null) {
            logoHandler.removeCallbacksAndMessages(null);
            logoHandler = null;
        }
        if (displayedLogos != null) {
            displayedLogos.clear();
            displayedLogos = null;
        }
    }

    /**
     * Stores a changed render mode. Once logos are pending or shown, it replaces any queued
     * refresh with one 300 ms later; in the other states only the value is kept.
     */
    public void setRenderMode(int mode) {
        if (renderMode != mode) {
            renderMode = mode;
            if (state == LOGO_INIT || state == LOGO_STOP
                    || state == LOGO_RELEASE) {
                return;
            }

            logoHandler.removeMessages(HANDLER_MSG_LOGO_REFRESH_SIZE);
            logoHandler.sendEmptyMessageDelayed(HANDLER_MSG_LOGO_REFRESH_SIZE, 300);
        }
    }

    /**
     * True when at least one logo is marked shown and has positive width and height; other entries
     * in the list do not disqualify it.
     */
    private boolean isLogoListValid(ArrayList<TVKLogo> list) {
        if (list == null || list.size() == 0) {
            return false;
        }

        boolean validLogos = false;
        TVKLogo lastLogo;
        for (int i = 0; i < list.size(); ++i) {
            lastLogo = list.get(i);
            if (lastLogo.isShow() && lastLogo.getWidth() > 0 && lastLogo.getHeight() > 0) {
                validLogos = true;
            }
        }

        //logo 位置宽高都小于等于0不显示
        if (!validLogos) {
            return false;
        }

        return true;
    }

    /**
     * Logo items downloaded for one definition, with the video size from the request. Live
     * requests carry no size, so their entries keep width and height 0.
     */
    private class LogoCacheEntry {

        int width;

        int height;

        String defn;

        ArrayList<LogoItem> logos;
    }

    /**
     * One logo with its image view and the layout from computeLogoLayout. marginRight and
     * marginTop hold the computed x and y offsets.
     */
    private static class LogoItem {

        private TVKLogo logo;

        private LogoImageView logoView;

        // bottomMargin and leftMargin are default 0,never modify
        private float marginRight = 0, marginTop = 0;

        private float width = 0, height = 0;

        /**
         * Percentage 0–100; converted to 0–255 for the surface paint and 0–250 for the fade.
         */
        private int alpha = 100;
    }

    /**
     * Payload of the download message, built from the video info in onEvent.
     */
    private static class LogoRequest {

        private ArrayList<TVKLogo> logos;

        private String defn;

        private int width;

        private int height;
    }

    /**
     * Message codes for LogoHandler. None uses 0, so a message whose what was never set falls to
     * the default case and does nothing.
     */
    private final static int HANDLER_MSG_LOGO_DOWNLOAD = 1;

    private final static int HANDLER_MSG_LOGO_ADD = 2;

    private final static int HANDLER_MSG_LOGO_STOP = 3;

    private final static int HANDLER_MSG_LOGO_RENDERMODE_CHANGE = 4;

    private final static int HANDLER_MSG_LOGO_RELEASE = 5;

    private final static int HANDLER_MSG_LOGO_REFRESH_SIZE = 6;

    private final static int HANDLER_MSG_SURFACEVIEW_CHANGE = 7;

    /**
     * Creates the handler thread and its handler once; they stay until releaseAll quits and clears
     * them. Running out of memory leaves logoHandler null, and every send checks for that.
     */
    private void startLogoThread() {
        try {
            if (null == logoThread) {
                logoThread = ThreadManager.getInstance().obtainHandlerThread("TVK_DrawLogo");
                logoHandler = new LogoHandler(logoThread.getLooper());
            }
        } catch (OutOfMemoryError e) {
            Logger.warn(TAG, e.getMessage());
        }
    }

    /**
     * Serializes all logo work on the handler thread, so calls made here do not race one another.
     * They can still race the UI-thread runnables they post.
     */
    private class LogoHandler extends Handler {

        public LogoHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_MSG_LOGO_DOWNLOAD:
                    LogoRequest request = (LogoRequest) msg.obj;
                    downloadLogos(request);
                    break;
                case HANDLER_MSG_LOGO_ADD:
                    addLogo(msg.arg1, msg.arg2);
                    break;
                case HANDLER_MSG_LOGO_STOP:
                    stopLogo();
                    break;
                case HANDLER_MSG_LOGO_RENDERMODE_CHANGE:
                    setRenderMode(msg.arg1);
                    break;
                case HANDLER_MSG_LOGO_RELEASE:
                    releaseAll();
                    break;
                case HANDLER_MSG_LOGO_REFRESH_SIZE:
                    refreshLogoSize();
                    break;
                // A non-null object becomes the new parent and the layout listener moves with it.
                // A null object keeps the old parent for removal and resets the video size so the
                // next add is not a duplicate. It also lets a new surface be created and removes
                // the views on the UI thread.
                case HANDLER_MSG_SURFACEVIEW_CHANGE:
                    if (msg.obj != null) {
                        if (parentView != null) {
                            parentView.removeOnLayoutChangeListener(layoutChangeListener);
                        }
                        try {
                            parentView = (ViewGroup) msg.obj;
                        } catch (Exception e) {
                            Logger.warn(TAG, e.getMessage());
                        }
                        parentView.addOnLayoutChangeListener(layoutChangeListener);
                    } else {
                        previousParentView = parentView;
                        parentView = null;
                        videoHeight = 0;
                        videoWidth = 0;
                        logoSurfaceCreated = false;
                        removeLogoViewsAsync();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Chooses the drawing path: it draws directly on this thread when the player shows a
     * SurfaceView and scene is not 1, and posts showLogoViews to the UI thread otherwise. It then
     * records the parent size, which addLogo compares later to skip repeated adds.
     */
    private void refreshLogoSize() {
        try {
            if (null != parentView && ((TVKPlayerVideoView) parentView).getCurrentDisplayView() != null
                    && ((TVKPlayerVideoView) parentView).getCurrentDisplayView() instanceof SurfaceView
                    && scene != 1) {
                drawLogoOnSurface();
                try {
                    if (null != parentView) {
                        viewWidth = parentView.getWidth();
                        viewHeight = parentView.getHeight();
                    }
                } catch (Exception e) {
                    Logger.warn(TAG, e.getMessage());
                }
            } else {
                MessageUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLogoViews();

                        try {
                            if (null != parentView) {
                                viewWidth = parentView.getWidth();
                                viewHeight = parentView.getHeight();
                            }
                        } catch (Exception e) {
                            Logger.warn(TAG, e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger.error(TAG, "width <= height");
        }
    }

    @Override
    public void release() {
        // Reads the field once, so the null check and the send use the same handler even if
        // releaseAll clears the field meanwhile.
        LogoHandler handler = logoHandler;
        if (null != handler) {
            Message msg = Message.obtain();
            msg.what = HANDLER_MSG_LOGO_RELEASE;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onEvent(int eventId, int param1, int param2, String msg, Object object) {
        // Each case fills m, and one shared send at the end posts it. Cases that break without
        // setting what send a message the handler ignores. Cases that return send nothing.
        Message m = new Message();

        switch (eventId) {
            case 0:
                if (null == object || !(object instanceof TVKVideoInfo)) {
                    break;
                }
                if (((TVKVideoInfo) object).getLogoList() == null
                        || ((TVKVideoInfo) object).getLogoList().size() <= 0) {
                    // An empty logo list drops pending logos without a download.
                    pendingLogos = null;
                    return;
                }
                startLogoThread();
                m.what = HANDLER_MSG_LOGO_DOWNLOAD;
                LogoRequest request1 = new LogoRequest();
                request1.defn = (((TVKVideoInfo) object).getCurDefinition()) == null ? null
                        : ((TVKVideoInfo) object).getCurDefinition().getDefn();
                request1.logos = ((TVKVideoInfo) object).getLogoList();
                // Only on-demand video info gives a size, which the cache uses to match
                // definitions; live requests leave it at 0.
                request1.width = ((TVKVideoInfo) object).getVideoWidth();
                request1.height = ((TVKVideoInfo) object).getVideoHeight();
                m.obj = request1;
                break;

            case 1:
                if (null == object || !(object instanceof TVKLiveVideoInfo)) {
                    break;
                }
                if (((TVKLiveVideoInfo) object).getLogoList() == null
                        || ((TVKLiveVideoInfo) object).getLogoList().size() <= 0) {
                    pendingLogos = null;
                    return;
                }
                startLogoThread();
                m.what = HANDLER_MSG_LOGO_DOWNLOAD;
                LogoRequest request2 = new LogoRequest();
                request2.defn = (((TVKLiveVideoInfo) object).getCurDefinition()) == null ? null
                        : ((TVKLiveVideoInfo) object).getCurDefinition().getDefn();
                request2.logos = ((TVKLiveVideoInfo) object).getLogoList();
                m.obj = request2;
                break;

            case 103:
                // During a definition switch, add requests are ignored until event 2001 arrives.
                if (!switchingDefn) {
                    m.what = HANDLER_MSG_LOGO_ADD;
                    m.arg1 = param1;
                    m.arg2 = param2;
                }
                break;
            case 107:
                // When reset_del_view is on, a switch flag is never set, so 2001 always stops
                // logos.
                if (null == object || TVKMediaPlayerConfig.PlayerConfig.reset_del_view.getValue()) {
                    break;
                }
                Map<String, String> addedInfo = (Map<String, String>) object;
                String switchDefn = addedInfo.get("switchDefn");
                if (!TextUtils.isEmpty(switchDefn)) {
                    if (switchDefn.equals("true")) {
                        switchingDefn = true;
                        return;
                    }
                }
                break;
            case 510:
                m.what = HANDLER_MSG_LOGO_STOP;
                break;
            case 1000:
                m.what = HANDLER_MSG_LOGO_RELEASE;
                break;
            case 2001:
                // The first 2001 after a definition switch only ends the switch and keeps logos on
                // screen; later ones stop them.
                if (switchingDefn && !TVKMediaPlayerConfig.PlayerConfig.reset_del_view.getValue()) {
                    switchingDefn = false;
                    return;
                }
                m.what = HANDLER_MSG_LOGO_STOP;
                m.obj = object;
                break;
            case 2002:
                m.what = HANDLER_MSG_LOGO_STOP;
                m.obj = object;
                break;
            case 3001:
                m.what = HANDLER_MSG_LOGO_RENDERMODE_CHANGE;
                m.arg1 = param1;
                break;
            case 3002:
                m.obj = object;
                m.what = HANDLER_MSG_SURFACEVIEW_CHANGE;
                break;
            case 6550: // PLAYER_STATE_REAL_TIME_INFO_CHANGE
                Logger.info(TAG, "PLAYER_STATE_REAL_TIME_INFO_CHANGE:" + param1);
                // Only subtype 8 with an Integer object changes scene, and the change is applied
                // right away on the caller's thread.
                if (param1 == 8) {
                    if (object != null) {
                        if (null != object) {
                            try {
                                if (object instanceof Integer) {
                                    scene = (Integer) object;
                                    Logger.info(TAG, "LogoScene:" + scene);
                                }
                            } catch (Exception e) {
                                Logger.info(TAG, "real time info change:" + e.toString());
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

        if (null != logoHandler) {
            logoHandler.sendMessage(m);
        }
    }
}
