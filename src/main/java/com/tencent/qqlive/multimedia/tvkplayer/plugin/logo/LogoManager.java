/*
 * Downloads the logo images listed in a video's info, caches them per definition, scales each
 * logo's box from video pixels to container pixels, and shows them over the player. When the
 * container's display view is a SurfaceView, the logos are drawn as bitmaps onto a transparent
 * overlay SurfaceView. Otherwise each logo's image view is added to the container with a short
 * fade-in. Player events reach onEvent, which turns them into messages for a LogoHandler on a draw
 * thread taken from ThreadManager, while view changes are posted to the UI thread. The state field
 * moves from INIT through DATA (redraw scheduled) and SHOW to CLEAR and RELEASE, and these fields
 * are read and written from the draw thread, the UI thread and the download and layout callbacks.
 */
package com.tencent.qqlive.multimedia.tvkplayer.plugin.logo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LogoManager implements PlayerPlugin {
  private static String TAG = "TVKLogoMgr";
  private static String FILE_NAME = TAG + ".java";

  /**
   * Lifecycle values held in state. addLogo refuses to schedule a draw in DATA, CLEAR or RELEASE,
   * and both show paths end in SHOW.
   */
  private final static int STATE_INIT = 1;
  private final static int STATE_DATA = 2;
  private final static int STATE_SHOW = 3;
  private final static int STATE_CLEAR = 4;
  private final static int STATE_RELEASE = 5;

  /**
   * Message codes handled by LogoHandler on the draw thread. onEvent maps player event ids to
   * these codes.
   */
  private final static int MSG_LOGO_DOWNLOAD = 1;
  private final static int MSG_LOGO_ADD = 2;
  private final static int MSG_LOGO_CLEAR = 3;
  private final static int MSG_LOGO_RENDER_MODE = 4;
  private final static int MSG_LOGO_RELEASE = 5;
  private final static int MSG_LOGO_RECREATE = 6;
  private final static int MSG_UPDATE_CONTAINERVIEW = 7;

  /**
   * API level 18 (Android 4.3), which gets special handling in addLogo, showSurfaceLogo and
   * clearLogo.
   */
  private final static int SDK_JELLY_BEAN_MR2 = 18;
  /**
   * Payload of a MSG_LOGO_DOWNLOAD message, built in onEvent. The live-info path leaves width and
   * height at 0.
   */
  private static class LogoRequest {
    private ArrayList<TVKLogo> logos;
    private String defn;
    private int width;
    private int height;
  }

  /**
   * One logo, its image view, and its on-screen box as computed by layoutLogos. alpha is a 0–100
   * percentage that defaults to fully opaque.
   */
  private static class LogoItem {
    private TVKLogo logo;
    private LogoImageView logoView;
    private float x = 0.0f;
    private float y = 0.0f;
    private float width = 0.0f;
    private float height = 0.0f;
    private int alpha = 100;
  }

  private Context context;
  private ViewGroup containerView;
  /**
   * Container that the last image views or overlay surface went into. Removal uses it so that it
   * still works after containerView has been replaced or nulled.
   */
  private ViewGroup previousContainer;
  /**
   * Items of the most recent download. getCurrentLogoList falls back to them when no cached
   * definition matches the video size.
   */
  private ArrayList<LogoItem> logoList;
  /**
   * The last list laid out by a show method, kept so its image views can be removed later.
   */
  private ArrayList<LogoItem> displayedLogos;
  private boolean isLogoShown = false;
  private int state = STATE_INIT;
  private SurfaceView logoSurface = null;
  /**
   * Follows the overlay surface's holder callbacks. Drawing is attempted only while it is true.
   */
  private boolean surfaceReady = false;
  private boolean surfaceInitialized = false;
  private HandlerThread drawThread = null;
  private LogoHandler logoHandler;
  /**
   * True while a surface canvas is locked and not yet posted. The removal paths leave logoSurface
   * attached while it is set.
   */
  private boolean isDrawing = false;
  /**
   * Container size as recorded by the layout listener and after each redraw. It is zeroed when the
   * overlay is created or logos are cleared.
   */
  private int viewWidth;
  private int viewHeight;
  /**
   * Set by event 107 with switchDefn "true". While it is set, event 103 is ignored, and the next
   * event 2001 only resets the flag instead of clearing logos.
   */
  private boolean switchingDefinition = false;
  /**
   * Set when a surface draw cannot finish, for example when the surface is not ready or a bitmap
   * is missing. The download success callback uses it to schedule another draw.
   */
  private boolean needsRedraw = false;
  private int videoWidth;
  private int videoHeight;
  /**
   * Compared against 6 and 2 in layoutLogos, where it selects different scaling when the height
   * sets the scale. layoutLogos refreshes it from the container.
   */
  private int viewRenderMode;
  /**
   * Pixel tolerance for matching the video size to a cached definition. For example, a 1280x720
   * video matches an entry of 1270x716 because both differences are under 25.
   */
  private int sizeThreshold = 25;

  /**
   * Download results keyed by definition name. A definition that is already present is not
   * downloaded again.
   */
  private HashMap<String, LogoInfo> logoInfoMap;
  
  /**
   * Video size and logo items recorded by downloadLogo for one definition.
   */
  private static class LogoInfo {
    int width;
    int height;
    String defn;
    ArrayList<LogoItem> logos;
  }

  /**
   * Re-lays out the logos when the container is resized while they are shown. The old views are
   * removed at once, and the redraw is posted to the UI thread.
   */
  private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
        int oldTop, int oldRight, int oldBottom) {
      if (v == containerView) {
        // 父view发生改变
        viewWidth = right - left;
        viewHeight = bottom - top;
        Logger.info(TAG, "view parent layout change, view w:" + viewWidth + ", h" + viewHeight);
        if (state == STATE_SHOW) {
          // Only a real size change triggers this, so layout passes that keep the same size leave
          // the logos in place.
          if (oldRight - oldLeft != viewWidth || oldBottom - oldTop != viewHeight) {
            Logger.info(TAG, "view width:" + viewWidth + ", height:" + viewHeight);
            removeLogoViewSync();
            MessageUtils.runOnUiThread(new Runnable() {

              @Override
              public void run() {
                Logger.info(TAG, "view width:" + viewWidth + ", height:" + viewHeight);
                reDrawLogo();
              }
            });
          }
        }
      }
    }
  };

  /**
   * Runs for each finished download. In surface mode it retries a draw that was deferred through
   * needsRedraw, once the surface exists.
   */
  private LogoLoadTask.LogoCallback downloadCallback = new LogoLoadTask.LogoCallback() {

    @Override
    public void onSuccess(Bitmap bitmap) {
      if (null != containerView && ((com.tencent.qqlive.multimedia.tvkplayer.player.RenderSurface) containerView)
          .getCurrentDisplayView() instanceof SurfaceView) {
        if (needsRedraw && surfaceReady) {
          needsRedraw = false;
          if (null != logoHandler) {
            // Uses the same 300 ms delay as addLogo. Setting DATA makes addLogo refuse to queue a
            // second redraw in the meantime.
            logoHandler.sendEmptyMessageDelayed(MSG_LOGO_RECREATE, 300);
            state = STATE_DATA;
          }
        }
      }
    }

    @Override
    public void onError(int errorCode) {
      Logger.info(TAG, "download onFailure ");
    }

  };

  /**
   * The layout listener is attached at once, so the container size is tracked from the start. A
   * null container is accepted and can be supplied later through event 3002.
   */
  public LogoManager(Context context, ViewGroup containerView) {
    this.context = context;
    this.containerView = containerView;
    if (this.containerView != null) {
      this.containerView.addOnLayoutChangeListener(layoutChangeListener);
    }
  }

  /**
   * Removes whatever the last show put into previousContainer: the overlay surface when that
   * container displays through a SurfaceView, otherwise each displayed image view. It then forgets
   * the container. It touches views, so it runs on the UI thread, and its exceptions are only
   * logged.
   */
  private void removeLogoViewSync() {
    Logger.info(TAG, "removeLogoViewSync, done ");
    try {
      if (previousContainer != null) {
        if (((com.tencent.qqlive.multimedia.tvkplayer.player.RenderSurface) previousContainer)
            .getCurrentDisplayView() instanceof SurfaceView) {
          // While a frame is being drawn the surface stays attached, but previousContainer is
          // still cleared.
          if (!isDrawing) {
            previousContainer.removeView(logoSurface);
          }
          previousContainer = null;
        } else {
          if (displayedLogos != null) {
            for (int i = 0; i < displayedLogos.size(); i++) {
              if (previousContainer != null) {
                previousContainer.removeView(displayedLogos.get(i).logoView);
              }
            }
          }
          previousContainer = null;
        }
      }
    } catch (Exception e) {
      Logger.warn(TAG, e.getMessage());
    }
  }

  private void removeLogoViewAsync() {
    MessageUtils.runOnUiThread(new Runnable() {
      public void run() {
        removeLogoViewSync();
      }
    });
  }

  /**
   * Returns true when at least one logo is marked shown and has a positive width and height. For
   * example, logos of 0x40 and of 100x40 (shown) give true. A null or empty list gives false.
   */
  private boolean isLogoListValid(ArrayList<TVKLogo> logos) {
    boolean isValid = false;
    if (null != logos && logos.size() != 0) {
      for (int i =0;i<logos.size();i++) {
        if (logos.get(i).isShow() && logos.get(i).getWidth() > 0 && logos.get(i).getHeight() > 0) {
          isValid = true;
        }
      }
    }
    return isValid;
  }
  /**
   * Starts downloading the logos of the request and caches them by definition.
   * @param request logo list, definition and video size
   */
  public void downloadLogo(LogoRequest request) {
    int width = 0;
    int height = 0;
    ArrayList<TVKLogo> rLogolist = request.logos;
    String defn = request.defn;
    width = request.width;
    height = request.height;

    // An invalid list also drops the previous logoList, so later draws can only use cached
    // definitions.
    if (!isLogoListValid(rLogolist)) {
      logoList = null;
      Logger.error(TAG, "downloadLogo, isLogoValid");
      return;
    }

    // Resetting to INIT lets addLogo schedule a draw for the new logos.
    isLogoShown = false;
    state = STATE_INIT;
    if (null == logoInfoMap) {
      logoInfoMap = new HashMap<String, LogoInfo>();
    }
    // A definition that is already cached is skipped. In that case logoList still holds the items
    // of an earlier download.
    if (!TextUtils.isEmpty(defn) && logoInfoMap.containsKey(defn)) {
      Logger.info(TAG, "downloadLogo, def error, defn: " + defn);
      return;
    }
    Logger.info(TAG, "downloadLogo, state : " + state);

    // Each logo gets its own view, which is handed to the load task. showSurfaceLogo later reads
    // the bitmap from that view.
    ArrayList<LogoItem> logos = new ArrayList<LogoItem>();
    // 异步下载每个logo图片
    for (int i = 0; i < rLogolist.size(); i++) {
      LogoItem logo = new LogoItem();
      LogoImageView logoView = new LogoImageView(context);
      logo.logo = rLogolist.get(i);
      logo.logoView = logoView;
      LogoLoadTask logoDownTask = new LogoLoadTask(context, downloadCallback, logoView);
      // If starting a download fails, the error is logged and the item is still kept. Surface
      // drawing skips it for as long as it has no bitmap.
      try {
        logoDownTask.execute(rLogolist.get(i).getUrl(),
            rLogolist.get(i).getSurl(),
            String.valueOf(rLogolist.get(i).getId()));
      } catch (java.lang.OutOfMemoryError e) {
        Logger.printException(TAG, e);
      } catch (Exception e) {
        Logger.printException(TAG, e);
      }
      logos.add(logo);
    }
    logoList = logos;
    
    // Without a definition name, the logos are kept only in logoList.
    if (!TextUtils.isEmpty(defn)) {
      LogoInfo logoInfo = new LogoInfo();
      logoInfo.width = width;
      logoInfo.height = height;
      logoInfo.logos = logos;
      logoInfo.defn = defn;
      logoInfoMap.put(defn, logoInfo);
    }
    
    // addLogo and the download callback post to logoHandler, so the thread must exist once logos
    // are known.
    initDrawThread();
  }

  // 初始化SurfaceView，需设置ZOrderMediaOverlay(true)
  private void initSurfaceView() {
    // 创建一个SurfaceView
    if (!(((com.tencent.qqlive.multimedia.tvkplayer.player.RenderSurface) containerView)
        .getCurrentDisplayView() instanceof SurfaceView)) {
      return;
    }
    MessageUtils.runOnUiThread(new Runnable() {
      public void run() {
        try {
          logoSurface = new SurfaceView(context);
          logoSurface.getHolder().setFormat(PixelFormat.TRANSPARENT); // 透明
          logoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceDestroyed(SurfaceHolder holder) {
              surfaceReady = false;
            }

            public void surfaceCreated(SurfaceHolder holder) {
              surfaceReady = true;
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }
          });
          Logger.info(TAG, "initview ");

          FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
              FrameLayout.LayoutParams.MATCH_PARENT);
          if (null != containerView) {
            containerView.removeView(logoSurface);
            // 主动重置view大小为0
            viewWidth = 0;
            viewHeight = 0;
          }
          containerView.addView(logoSurface, params);
          logoSurface.setZOrderMediaOverlay(true);
        } catch (Exception e) {
           Logger.info(TAG, "initview, has exception: "+e.toString());
        }
      }
    });
  }

  /**
   * Entry point for event 103, called with the video size. It needs a laid-out container, some
   * logos, and a state of INIT or SHOW. It then records the video size, creates the overlay once,
   * and queues a redraw.
   */
  public void addLogo(int width, int height) {
    if (null == containerView || width <= 0 || height <= 0 || containerView.getHeight() <= 0
        || containerView.getWidth() <= 0) {
      Logger.error(TAG, "addLogo, size invalid");
      return;
    }

    if ((null == logoInfoMap || logoInfoMap.size() == 0)
        && (null == logoList || logoList.size() == 0)) {
      Logger.error(TAG, "addLogo, mLogoRList invalid");
      return;
    }

    if (state == STATE_DATA || state == STATE_CLEAR || state == STATE_RELEASE) {
      Logger.error(TAG, "addLogo, state error: " + state);
      return;
    }
    videoWidth = width;
    videoHeight = height;

    // The overlay is created once per container. clearLogo and a null container update reset this
    // flag.
    if (!surfaceInitialized) {
      initSurfaceView();
      surfaceInitialized = true;
    }
    // On API 18 only containers wider than they are tall get logos, and any pending redraw is
    // cancelled so that only one stays queued.
    if (Build.VERSION.SDK_INT == SDK_JELLY_BEAN_MR2) {
      if (containerView.getHeight() < containerView.getWidth()) {
        logoHandler.removeMessages(MSG_LOGO_RECREATE);
      } else {
        Logger.error(TAG, "width <= height");
        return;
      }
    }
    state = STATE_DATA;
    // By the time this message runs, the overlay creation posted to the UI thread may have
    // finished. If the surface is still not ready, showSurfaceLogo only sets needsRedraw.
    logoHandler.sendEmptyMessageDelayed(MSG_LOGO_RECREATE, 300);
  }

  /**
   * Chooses the first cached definition, in HashMap order, whose recorded size is within
   * sizeThreshold of the video size, and otherwise uses logoList. It returns a new list that
   * shares the same LogoItem objects, so layoutLogos writes positions into the cached items. It
   * returns null when nothing matches and logoList is null.
   */
  private ArrayList<LogoItem> getCurrentLogoList() {
    String defn = "";
    ArrayList<LogoItem> logos = new ArrayList<LogoManager.LogoItem>();
    if (null != logoInfoMap && logoInfoMap.size() > 0) {
      try {
        Iterator<LogoInfo> iteratorInfo = logoInfoMap.values().iterator();
        while (iteratorInfo.hasNext()) {
          LogoInfo logoInfo = iteratorInfo.next();
          // For example, a 1920x1080 video matches an entry recorded as 1920x1080, but not one
          // recorded as 1280x720.
          if (Math.abs(videoWidth - logoInfo.width) < sizeThreshold
              && Math.abs(videoHeight - logoInfo.height) < sizeThreshold) {
            defn = logoInfo.defn;
            break;
          }
        }
      } catch (Exception e) {
        Logger.error(TAG, "getCurrentLogoInfo error");
      }
    }
    if (!TextUtils.isEmpty(defn) && null != logoInfoMap && logoInfoMap.size() > 0) {
      logos.addAll(logoInfoMap.get(defn).logos);
    } else if (null != logoList) {
      logos.addAll(logoList);
    } else {
      logos = logoList;
    }
    return logos;
  }

  /**
   * Called on the draw thread (from MSG_LOGO_RECREATE) and on the UI thread (from the layout
   * listener). Surface mode draws on the calling thread. Image mode posts to the UI thread because
   * it adds views. Afterwards the container size is recorded.
   */
  private void reDrawLogo() {
    Logger.info(TAG, "reDrawLogo.");
    try {
      if (null != containerView
          && ((com.tencent.qqlive.multimedia.tvkplayer.player.RenderSurface) containerView)
              .getCurrentDisplayView() != null
          && ((com.tencent.qqlive.multimedia.tvkplayer.player.RenderSurface) containerView)
              .getCurrentDisplayView() instanceof SurfaceView) {
        showSurfaceLogo();
        try {
          if (null != containerView) {
            viewWidth = containerView.getWidth();
            viewHeight = containerView.getHeight();
          }
        } catch (Exception e) {
          Logger.warn(TAG, e.getMessage());
        }
      } else {
        MessageUtils.runOnUiThread(new Runnable() {
          public void run() {
            showImageLogo();
            try {
              if (null != containerView) {
                viewWidth = containerView.getWidth();
                viewHeight = containerView.getHeight();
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

  /**
   * Converts each logo's box from video pixels to container pixels. When the container is
   * relatively wider than the video, the height sets the scale and the picture is centred
   * horizontally; otherwise the width sets it and the picture is centred vertically. x is later
   * used as a distance from the right edge.
   */
  private ArrayList<LogoItem> layoutLogos(ArrayList<LogoItem> logos) {
    if (logos == null || logos.size() == 0 || containerView == null) {
      return logos;
    }
    try {
      viewRenderMode = ((com.tencent.qqlive.multimedia.tvkplayer.player.RenderSurface) containerView)
          .getViewRenderMode();
    } catch (Exception e) {
      Logger.warn(TAG, e.getMessage());
    }
    // 未能计算的logo沿用上一个logo的位置
    float curLogoW = 0.0f;
    float curLogoH = 0.0f;
    float curLogoX = 0.0f;
    float curLogoY = 0.0f;
    // alpha starts at 0, and a value of 0 leaves the item's current alpha unchanged, so a logo
    // whose data alpha is 0 keeps 100 by default.
    int alpha = 0;
    for (int i = 0; i < logos.size(); i++) {
      TVKLogo rlogos = logos.get(i).logo;

      // With no video size or no logo data, the previous logo's box is reused. For the first logo
      // that box is all zeros.
      if (videoHeight > 0 && videoWidth > 0 && rlogos != null) {
        float scalX = (float) containerView.getWidth() / videoWidth;
        float scalY = (float) containerView.getHeight() / videoHeight;
        if ((scalX - scalY) > 0.001) { // 以高作为对应
          alpha = rlogos.getAlpha();
          // Mode 6 multiplies the height scale by containerHeight / (videoWidth/videoHeight ×
          // containerHeight), which equals videoHeight/videoWidth, and centres the shrunken width.
          if (viewRenderMode == 6) {
            float realheight = (float) videoWidth / videoHeight * containerView.getHeight();
            float subscale = (float) containerView.getHeight() / realheight;

            curLogoW = rlogos.getWidth() * scalY * subscale;
            curLogoH = rlogos.getHeight() * scalY * subscale;
            curLogoX = (containerView.getWidth() - videoWidth * scalY * subscale) / 2
                + rlogos.getX() * scalY * subscale;
            curLogoY = (rlogos.getY() * scalY) * subscale;
          } else if (viewRenderMode == 2) {
            curLogoW = scalX * rlogos.getWidth();
            curLogoH = rlogos.getHeight() * scalX;
            curLogoX = rlogos.getX() * scalX;
            curLogoY = rlogos.getY() * scalX;
          } else {
            curLogoW = scalY * rlogos.getWidth();
            curLogoH = rlogos.getHeight() * scalY;
            // For example, a 2000x1000 container with a 1280x720 video gives scalY ≈ 1.389. The
            // picture is then about 1778 wide, so 111 px of centring offset is added to x.
            curLogoX = (containerView.getWidth() - videoWidth * scalY) / 2 + rlogos.getX() * scalY;
            curLogoY = rlogos.getY() * scalY;
          }
        } else { // 以宽作为对应,video view mode无效
          curLogoW = scalX * rlogos.getWidth();
          curLogoH = scalX * rlogos.getHeight();
          alpha = rlogos.getAlpha();
          curLogoX = rlogos.getX() * scalX;
          curLogoY = (containerView.getHeight() - videoHeight * scalX) / 2 + rlogos.getY() * scalX;
        }
      }

      if (alpha != 0) {
        logos.get(i).alpha = alpha;
      }
      logos.get(i).height = curLogoH;
      logos.get(i).width = curLogoW;
      logos.get(i).x = curLogoX;
      logos.get(i).y = curLogoY;

    }
    return logos;
  }

  /**
   * Runs on the UI thread. It removes the previously added views, lays out the current list, and
   * adds each view at the top right of the container, starting a 20 ms fade task for each one.
   */
  private void showImageLogo() {
    if (null != previousContainer && null != displayedLogos) {
      for (int i = 0; i < displayedLogos.size(); i++) {
        previousContainer.removeView(displayedLogos.get(i).logoView);
      }
    }
    previousContainer = containerView;
    ArrayList<LogoItem> logos = getCurrentLogoList();
    logos = layoutLogos(logos);
    displayedLogos = logos;

    if (logos != null && logos.size() > 0) {
      // timer fade in
      try {
        for (int i = 0; i < logos.size(); i++) {
          LogoItem rLogo = logos.get(i);
          FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) rLogo.width, (int) rLogo.height);
          // The margin order is left, top, right, bottom, so y becomes the top margin and x the
          // right margin.
          params.setMargins(0, (int) rLogo.y, (int) rLogo.x, 0);
          params.gravity = Gravity.RIGHT | Gravity.TOP;
          LogoFadeTask fadeTask = new LogoFadeTask(rLogo.logoView, rLogo.alpha);
          ScheduledFuture<?> future = MessageUtils.getScheduledExecutor().scheduleAtFixedRate(fadeTask, 0, 20,
              TimeUnit.MILLISECONDS);
          fadeTask.setFuture(future);
          Logger.info(TAG, "logoW=" + rLogo.width + "::logoH" + rLogo.height + "x=" + rLogo.x
              + "y=" + rLogo.y);
          // A view still attached to another parent is detached first, because a view can have
          // only one parent.
          if (null != rLogo.logoView.getParent()) {
            ((ViewGroup) rLogo.logoView.getParent()).removeView(rLogo.logoView);
            containerView.addView(rLogo.logoView, params);
          } else {
            containerView.addView(rLogo.logoView, params);
          }
        }
      } catch (Exception e) {
        Logger.warn(TAG, e.getMessage());
      } catch (java.lang.OutOfMemoryError e) {
        Logger.warn(TAG, e.getMessage());
      }
    }
    // State becomes SHOW even when nothing was added, so a later resize still triggers a redraw.
    state = STATE_SHOW;
    isLogoShown = true;
    Logger.info(TAG, "logoShowImageView, done ");
  }

  /**
   * Draws all logos onto the overlay surface as one frame. When the surface is not ready, or logos
   * are cleared or released, it only sets needsRedraw so that a later download success can retry.
   */
  private void showSurfaceLogo() {
    ArrayList<LogoItem> logos = getCurrentLogoList();
    logos = layoutLogos(logos);
    displayedLogos = logos;
    if (!surfaceReady || (state == STATE_CLEAR || state == STATE_RELEASE)) {
      needsRedraw = true;
    } else {
      try {
        Canvas canvas = null;
        // A hardware canvas is used only from Android O, when the config flag is on and the device
        // model is not the one excluded. Otherwise a software canvas is locked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                TVKMediaPlayerConfig.PlayerConfig.enable_logo_draw_hardware.getValue()
                && !"SM-G9350".equals(Build.MODEL)) {
          canvas = logoSurface.getHolder().lockHardwareCanvas();
        } else {
          canvas =
                  logoSurface.getHolder().lockCanvas();
        }
        // 没有画布时可能为null
        if (null != canvas) {
          isDrawing = true;
          if (logos != null && logos.size() > 0) {
            // On API 18 a square container gets no frame: the canvas is posted untouched, and the
            // method returns before setting SHOW.
            if (Build.VERSION.SDK_INT == SDK_JELLY_BEAN_MR2) {
              if (containerView.getWidth() == containerView.getHeight()) {
                logoSurface.getHolder().unlockCanvasAndPost(canvas);
                return;
              }
              canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            } else {
              // 先清空画布再绘制
              Paint paint = new Paint();
              paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
              canvas.drawPaint(paint);
              paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            }
            for (int i = 0; i < logos.size(); i++) {
              LogoItem rLogo = logos.get(i);
              Bitmap bitmap = rLogo.logoView.getBitmap();
              if (null == bitmap) {
                // 可能还没完成下载
                needsRedraw = true;
                continue;
              }

              // On API 18, logos whose top lies below the container are skipped and marked for a
              // redraw.
              if (Build.VERSION.SDK_INT == SDK_JELLY_BEAN_MR2) { // 4.3机型
                if (containerView.getHeight() <= rLogo.y) {
                  needsRedraw = true;
                  continue;
                }
              }
              Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

              // x counts from the right edge: left = containerWidth - x - width and right =
              // containerWidth - x. For example, a container width of 1920 with x 30 and width 150
              // gives left 1740 and right 1890.
              Rect dst = new Rect((int) (containerView.getWidth() - rLogo.x - rLogo.width),
                  (int) rLogo.y, (int) (containerView.getWidth() - rLogo.x),
                  (int) (rLogo.y + rLogo.height));
              Logger.info(TAG,
                  "logoW=" + (int) (containerView.getWidth() - rLogo.x - rLogo.width) + "::logoH"
                      + (int) (rLogo.y) + "HH=" + (int) (containerView.getWidth() - rLogo.x)
                      + "ww=" + (int) (rLogo.y + rLogo.height));

              Paint paint = new Paint();
              // Converts the percentage to a 0–255 paint alpha: 100 gives 255 and 50 gives 127.
              paint.setAlpha(rLogo.alpha * 255 / 100);
              paint.setFilterBitmap(true);
              canvas.drawBitmap(rLogo.logoView.getBitmap(), src, dst, paint);
            }
          }
          logoSurface.getHolder().unlockCanvasAndPost(canvas);
          isDrawing = false;
        }
      } catch (Throwable t) {
        Logger.info(TAG, t.toString());
      }
    }
    state = STATE_SHOW;
    isLogoShown = true;
    Logger.info(TAG, "logoShowSurface, done ");
  }

  /**
   * Marks the logos cleared at once and drops the cached lists on the calling thread. Then, on the
   * UI thread, it removes the overlay or image views and calls releaseAll, which also returns the
   * draw thread.
   */
  public void clearLogo() {
    isLogoShown = false;
    state = STATE_CLEAR;
    needsRedraw = false;
    viewRenderMode = 0;
    MessageUtils.runOnUiThread(new Runnable() {
      public void run() {
        try {
          if (null != containerView) {
            if (((com.tencent.qqlive.multimedia.tvkplayer.player.RenderSurface) containerView)
                .getCurrentDisplayView() instanceof SurfaceView) {
              if (!isDrawing) {
                if (null != logoSurface) {
                  // On API 18 the surface stays attached if the state has already become RELEASE
                  // by the time this runs.
                  if (!(STATE_RELEASE == state
                      && SDK_JELLY_BEAN_MR2 == Build.VERSION.SDK_INT)) {
                    containerView.removeView(logoSurface);
                  }
                }
              }
            } else {
              if (null != displayedLogos) {
                for (int i = 0; i < displayedLogos.size(); i++) {
                  if (null != containerView) {
                    containerView.removeView(displayedLogos.get(i).logoView);
                  }
                }
              }
            }
            viewWidth = 0;
            viewHeight = 0;
          }
          // releaseAll runs on both paths, so the thread is returned even when view removal
          // throws.
          releaseAll();
        } catch (Exception e) {
          releaseAll();
        }
        // The next addLogo then creates a new overlay.
        surfaceInitialized = false;
      }
    });
    if (null != logoList) {
      logoList.clear();
      logoList = null;
    }
    if (null != logoInfoMap) {
      logoInfoMap.clear();
      logoInfoMap = null;
    }
    
  }

  /**
   * Detaches from all views and returns the draw thread. After this, logoHandler is null, so
   * onEvent drops messages until a new download recreates the thread.
   */
  private void releaseAll() {
    state = STATE_RELEASE;
    // With the container gone, addLogo rejects every call until event 3002 supplies a new
    // container.
    containerView = null;
    previousContainer = null;
    logoSurface = null;
    switchingDefinition = false;

    if (drawThread != null) {
      // The thread goes back to ThreadManager together with its handler, and the handler's pending
      // messages are then removed.
      ThreadManager.getInstance().recycleHandlerThread(drawThread, logoHandler);

      drawThread = null;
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
   * layoutLogos replaces this value with the container's own render mode whenever it can read one.
   */
  public void setViewRenderMode(int renderMode) {
    this.viewRenderMode = renderMode;
  }

  /**
   * Creates the draw thread and its handler once; both last until releaseAll. If out-of-memory
   * occurs here, logoHandler stays null and onEvent sends nothing.
   */
  private void initDrawThread() {
    try {
      if (drawThread == null) {
        drawThread = ThreadManager.getInstance().obtainHandlerThread("TVK_DrawLogo");
        logoHandler = new LogoHandler(drawThread.getLooper());
      }
    } catch (java.lang.OutOfMemoryError e) {
      Logger.warn(TAG, e.getMessage());
    }
  }

  /**
   * Translates player event ids into LogoHandler messages so the work runs on the draw thread.
   * Unhandled ids, and handled ids whose condition fails without returning, still send a message
   * with what 0, which the handler ignores. Nothing is sent while there is no handler.
   */
  @Override
  public void onEvent(int id, int param1, int param2, String param3, Object param4) {
    Message msg = new Message();
    switch (id) {
    // Event 0 carries a TVKVideoInfo. Its logos, current definition and video size form the
    // download request. An empty logo list clears logoList and sends nothing.
    case 0: {
      if (param4 != null && param4 instanceof TVKVideoInfo) {
        ArrayList<TVKLogo> list = ((TVKVideoInfo) param4).getLogoList();
        if (list != null && list.size() > 0) {
          initDrawThread();
          msg.what = MSG_LOGO_DOWNLOAD;
          LogoRequest request = new LogoRequest();
          request.defn = ((TVKVideoInfo) param4).getCurDefinition() == null ? null : ((TVKVideoInfo) param4).getCurDefinition().getDefn();
          request.logos = ((TVKVideoInfo) param4).getLogoList();
          request.width = ((TVKVideoInfo) param4).getVideoWidth();
          request.height = ((TVKVideoInfo) param4).getVideoHeight();
          msg.obj = request;
        } else {
          logoList = null;
          return;
        }
      }
    }
      break;
    // Event 1 carries a TVKLiveVideoInfo without a video size. An entry for its definition
    // therefore records 0x0 and matches only a video smaller than 25 px in each direction.
    case 1: {
      if (param4 != null && param4 instanceof TVKLiveVideoInfo) {
        ArrayList<TVKLogo> list = ((TVKLiveVideoInfo) param4).getLogoList();
        if (list != null && list.size() > 0) {
          initDrawThread();
          msg.what = MSG_LOGO_DOWNLOAD;
          LogoRequest request = new LogoRequest();
          request.defn = ((TVKLiveVideoInfo) param4).getCurDefinition() != null ? ((TVKLiveVideoInfo) param4).getCurDefinition().getDefn() : null;
          request.logos = ((TVKLiveVideoInfo) param4).getLogoList();
          msg.obj = request;
        } else {
          logoList = null;
          return;
        }
      }
    }
      break;
    // Logo placement requests are ignored while a definition switch is in progress.
    case 103:
      if (!switchingDefinition) {
        msg.what = MSG_LOGO_ADD;
        msg.arg1 = param1;
        msg.arg2 = param2;
      }
      break;
    // param4 is read as a string map, and a switchDefn value of "true" starts a definition switch
    // without sending a message.
    case 107: {
      if (param4 != null) {
        Map<String, String> info = (Map<String, String>) param4;
        String value = info.get("switchDefn");
        if (!TextUtils.isEmpty(value) && value.equals("true")) {
          switchingDefinition = true;
          return;
        }
      }
    }
      break;
    case 510:
      msg.what = MSG_LOGO_CLEAR;
      break;
    case 1000:
      msg.what = MSG_LOGO_RELEASE;
      break;
    case 2001:
      // The first 2001 after a switch only ends the switch and keeps the current logos.
      if (switchingDefinition) {
        switchingDefinition = false;
        return;
      }
      msg.what = MSG_LOGO_CLEAR;
      msg.obj = param4;
      break;
    case 2002:
      msg.what = MSG_LOGO_CLEAR;
      msg.obj = param4;
      break;
    case 3001:
      msg.what = MSG_LOGO_RENDER_MODE;
      msg.arg1 = param1;
      break;
    case 3002:
      msg.obj = param4;
      msg.what = MSG_UPDATE_CONTAINERVIEW;
      break;
    case 3003:
      // Sets the video size directly and redraws without the checks that addLogo makes.
      msg.what = MSG_LOGO_RECREATE;
      videoWidth = param1;
      videoHeight = param2;
      break;

    default:
      break;
    }
    if (null != logoHandler) {
      logoHandler.sendMessage(msg);
    }
  }

  @Override
  public void release() {
  }

  /**
   * Runs on the draw thread. Each message calls the matching method, so downloads, layout and
   * surface drawing happen off the UI thread.
   */
  private class LogoHandler extends Handler {

    public LogoHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case MSG_LOGO_DOWNLOAD:
        LogoRequest request = (LogoRequest) msg.obj;
        downloadLogo(request);
        break;
      case MSG_LOGO_ADD:
        addLogo(msg.arg1, msg.arg2);
        break;
      case MSG_LOGO_CLEAR:
        clearLogo();
        break;
      case MSG_LOGO_RENDER_MODE:
        setViewRenderMode(msg.arg1);
        break;
      case MSG_LOGO_RELEASE:
        releaseAll();
        break;
      case MSG_LOGO_RECREATE:
        reDrawLogo();
        break;
      case MSG_UPDATE_CONTAINERVIEW:
        // videoview remove/reset container view
        if (null == msg.obj) {
          previousContainer = containerView;
          containerView = null;
          videoWidth = 0;
          videoHeight = 0;
          surfaceInitialized = false;
          removeLogoViewAsync();
          break;
        }
        // containerView may be null here after a null update or release.
        if (null != containerView) {
          containerView.removeOnLayoutChangeListener(layoutChangeListener);
        }
        try {
          // The layout listener moves to the new container so that its resizes trigger redraws.
          containerView = (ViewGroup) msg.obj;
        } catch (Exception e) {
          Logger.warn(TAG, e.getMessage());
        }
        containerView.addOnLayoutChangeListener(layoutChangeListener);
        break;
       default:
        break;
      }
    }
  }

  /**
   * Fades an image view in over two UI-thread steps and then cancels its own schedule. targetAlpha
   * scales the 0–100 percentage to 0–250. For example, alpha 80 gives 200, so step 1 sets 100,
   * step 2 sets 200, and the third run cancels the future.
   */
  private static class LogoFadeTask extends TimerTask {
    private ImageView imageView;
    private int targetAlpha;
    private Future<?> future = null;
    private int fadeStep = 1;

    public LogoFadeTask(ImageView imageView, int alpha) {
      this.imageView = imageView;
      targetAlpha = alpha * 250 / 100;
    }

    public void setFuture(Future<?> future) {
      this.future = future;
    }

    @Override
    public void run() {
      MessageUtils.runOnUiThread(new Runnable() {
        public void run() {
          // Cancelling needs the future, which showImageLogo sets right after scheduling. fadeStep
          // is changed only inside the posted runnable.
          if (fadeStep > 2 && future != null) {
            future.cancel(true);
            Logger.info(TAG, "logo timer canceld");
          } else {
            // Below API 16 the older ImageView.setAlpha is used, because setImageAlpha exists only
            // from 16. A target of 0 leaves the view's alpha untouched.
            if (Build.VERSION.SDK_INT < 16) {
              if (targetAlpha > 0) {
                imageView.setAlpha(targetAlpha * fadeStep / 2);
              }

            } else {
              if (targetAlpha > 0) {
                imageView.setImageAlpha(targetAlpha * fadeStep / 2);
              }
            }
            fadeStep++;
          }
        }
      });
    }

  }

}
