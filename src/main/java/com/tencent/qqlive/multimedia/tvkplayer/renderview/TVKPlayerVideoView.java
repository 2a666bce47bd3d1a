/*
 * Keeps one Surface for the player's video and passes its lifecycle to two listener lists. When
 * the texture view reports a SurfaceTexture, it wraps it in a Surface, marks it ready, and
 * notifies the host callbacks first and then the player callbacks. On destruction it notifies both
 * lists before releasing the Surface. Layout setters change the current texture view's state on
 * the caller's thread and send only requestLayout through onViewThread. resetView may swap the
 * texture view, so the field is volatile and the new view is assigned before the old one is
 * removed on the view's thread.
 */
package com.tencent.qqlive.multimedia.tvkplayer.renderview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKVideoViewBase;
import com.tencent.qqlive.multimedia.tvkplayer.player.RenderSurface;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's video view: a FrameLayout holding the VideoTextureView the video is drawn on and,
 * above it, the mid layout for subtitles and logos. It tells the host (ITVKVideoViewBase) and
 * the player (RenderSurface) when its surface comes and goes. The player calls its layout methods
 * from its work threads: in a window, their layout part runs on the window's thread.
 */
public class TVKPlayerVideoView extends FrameLayout implements ITVKVideoViewBase, RenderSurface,
        RenderTarget.RenderTargetCallback {
    private static final String TAG = "MediaPlayerMgr[TVKPlayerVideoView.java]";
    /**
     * Shared by every instance: each view takes the next number, starting at 1, so logs and
     * getSerialNO can tell views apart.
     */
    private static final AtomicInteger SERIAL = new AtomicInteger(0);

    private final int serialNo = SERIAL.incrementAndGet();
    /**
     * Copy-on-write lists let callbacks be added or removed from other threads while a notify loop
     * iterates; each loop walks a snapshot.
     */
    private final CopyOnWriteArrayList<IVideoViewCallBack> viewCallBacks = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<RenderSurfaceCallback> surfaceCallBacks = new CopyOnWriteArrayList<>();
    /**
     * Volatile because resetView replaces it from the player's thread while the setters read it
     * from theirs.
     */
    private volatile VideoTextureView textureView;
    private ViewGroup midLayout;
    /**
     * Owned here: created in onSurfaceCreated, released and set to null in onSurfaceDestroyed;
     * getRenderObject hands out this object.
     */
    private Surface surface;
    private boolean surfaceReady = false;
    /**
     * Kept so that a texture view made later by resetView starts with the same axis type.
     */
    private int xyAxis = 0;
    private int postProcessingModel = 0;

    public TVKPlayerVideoView(Context context) {
        super(context);
        textureView = newTextureView();
        addTextureView(textureView);
        // Added after the texture view, so the mid layout draws above the video.
        midLayout = new FrameLayout(context);
        addView(midLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Runs a layout change at once on the window's thread (or out of a window), else posts it there. */
    private void onViewThread(Runnable change) {
        Handler handler = getHandler();
        // With no handler the view is outside a window, so the change runs directly; on the
        // window's own looper it also runs at once rather than waiting a frame.
        if (handler == null || handler.getLooper() == Looper.myLooper()) {
            change.run();
        } else {
            handler.post(change);
        }
    }

    private VideoTextureView newTextureView() {
        VideoTextureView view = new VideoTextureView(getContext(), false);
        // Each new texture view reports its surface events to this view and gets the current axis
        // type.
        view.setViewCallBack(this);
        view.setXYaxis(xyAxis);
        return view;
    }

    private void addTextureView(VideoTextureView view) {
        // Index 0 keeps the texture view beneath the mid layout, also when resetView adds a
        // replacement.
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
    }

    @Override
    public void onSurfaceCreated(Object surfaceObject, int width, int height) {
        Logger.info(TAG, "onSurfaceCreated, NO:" + serialNo + ", " + width + "x" + height);
        // Only a SurfaceTexture is wrapped; any other object leaves the field as it was, so
        // listeners may receive null.
        if (surfaceObject instanceof SurfaceTexture) {
            surface = new Surface((SurfaceTexture) surfaceObject);
        }
        // Set before the callbacks run, so a listener that checks isSurfaceReady sees true.
        surfaceReady = true;
        for (IVideoViewCallBack callBack : viewCallBacks) {
            callBack.onSurfaceCreated(surface);
        }
        for (RenderSurfaceCallback callBack : surfaceCallBacks) {
            callBack.onSurfaceCreated(surface);
        }
    }

    @Override
    public void onSurfaceChanged(Object surfaceObject, int width, int height) {
        // Passes the same Surface object; a size change makes no new one, and the width and height
        // are not forwarded.
        for (IVideoViewCallBack callBack : viewCallBacks) {
            callBack.onSurfaceChanged(surface);
        }
        for (RenderSurfaceCallback callBack : surfaceCallBacks) {
            callBack.onSurfaceChanged(surface);
        }
    }

    @Override
    public boolean onSurfaceDestroyed(Object surfaceObject) {
        Logger.info(TAG, "onSurfaceDestroyed, NO:" + serialNo);
        // The flag is cleared and listeners are told while the Surface is still valid; only after
        // that is it released.
        surfaceReady = false;
        for (IVideoViewCallBack callBack : viewCallBacks) {
            callBack.onSurfaceDestroy(surface);
        }
        for (RenderSurfaceCallback callBack : surfaceCallBacks) {
            callBack.onSurfaceDestroyed(surface);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // True lets the texture view release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void addViewCallBack(IVideoViewCallBack callBack) {
        // A callback is held only once, and null is ignored.
        if (callBack != null && !viewCallBacks.contains(callBack)) {
            viewCallBacks.add(callBack);
        }
    }

    @Override
    public void removeViewCallBack(IVideoViewCallBack callBack) {
        viewCallBacks.remove(callBack);
    }

    @Override
    public void addSurfaceCallBack(RenderSurfaceCallback callback) {
        if (callback != null && !surfaceCallBacks.contains(callback)) {
            surfaceCallBacks.add(callback);
        }
    }

    @Override
    public void removeSurfaceCallBack(RenderSurfaceCallback callback) {
        surfaceCallBacks.remove(callback);
    }

    @Override
    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    @Override
    public int getSerialNO() {
        return serialNo;
    }

    @Override
    public ViewGroup getMidLayout() {
        return midLayout;
    }

    @Override
    public void setMidLayout(ViewGroup layout) {
        if (layout == null || layout == midLayout) {
            return;
        }
        // addView throws if the view already has a parent, so the layout is detached from its
        // former parent first.
        if (layout.getParent() instanceof ViewGroup) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
        removeView(midLayout);
        midLayout = layout;
        // Added last, so the new layout sits above the texture view, as the old one did.
        addView(midLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Hides the last frame and forgets the video's size; with recreate the texture view is
     * replaced, so the next player gets a new surface.
     */
    @Override
    public void resetView(boolean recreate) {
        Logger.info(TAG, "resetView, NO:" + serialNo + ", recreate:" + recreate);
        textureView.setOpaqueInfo(false);
        textureView.setVideoSize(0, 0);
        if (recreate) {
            final VideoTextureView oldView = textureView;
            final VideoTextureView newView = newTextureView();
            // The field switches at once, so setters called right after resetView reach the new
            // view before the swap has run on the view's thread.
            textureView = newView;
            onViewThread(() -> {
                removeView(oldView);
                addTextureView(newView);
            });
        }
    }

    @Override
    public int getCurrentRenderType() {
        return postProcessingModel;
    }

    @Override
    public void setPostProcessingModel(int model) {
        postProcessingModel = model;
    }

    @Override
    public void setXYaxis(int type) {
        xyAxis = type;
        textureView.setXYaxis(type);
        // requestLayout is only ever sent through onViewThread; the state change itself happens on
        // the calling thread.
        onViewThread(textureView::requestLayout);
    }

    @Override
    public void setScaleParam(float scale) {
        textureView.setScaleParam(scale);
        onViewThread(textureView::requestLayout);
    }

    @Override
    public void readyRender() {
        textureView.setOpaqueInfo(true);
    }

    @Override
    public Object getRenderObject() {
        return surface;
    }

    @Override
    public View getCurrentDisplayView() {
        return textureView;
    }

    @Override
    public int getViewRenderMode() {
        return xyAxis;
    }

    @Override
    public void setFixedSize(int width, int height) {
        // resetView passes 0x0 here too, which clears the size the view lays out by.
        textureView.setVideoSize(width, height);
        onViewThread(textureView::requestLayout);
    }

    @Override
    public void setRadio(int width, int height) {
        textureView.setRatio(width, height);
        onViewThread(textureView::requestLayout);
    }

    @Override
    public boolean setDegree(int degree) {
        // The layout is requested whether or not the rotation was applied; the caller gets the
        // result of applyRotation.
        boolean rotated = textureView.applyRotation(degree);
        onViewThread(textureView::requestLayout);
        return rotated;
    }
}
