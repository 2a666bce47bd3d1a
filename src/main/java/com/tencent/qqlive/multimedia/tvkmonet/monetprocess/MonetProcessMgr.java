/*
 * Bridges a native video-processing engine to Android rendering. createHandle builds the native
 * wrapper and its process handle. The engine then reports its GL texture through onTextureReady,
 * which wraps it in a SurfaceTexture. That SurfaceTexture's frame-available callback sends each
 * frame's size, crop, rotation and orientation back into the engine. Native events go to the
 * MonetCallback listener, and some are also re-posted through a handler thread to the vision event
 * callback. Two one-element boolean arrays act as monitors: one lets getSurfaceTexture block until
 * the texture exists, the other holds frames until setSurface runs. Callers use createHandle, then
 * start, then release.
 */
package com.tencent.qqlive.multimedia.tvkmonet.monetprocess;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ThreadManager;
import com.tencent.qqlive.multimedia.tvkeditor.record.api.ITVKVisionWidget;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative.ITVKMonetNativeCallback;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative.TVKAccelerometer;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative.TVKMonetComposition;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative.TVKProcessNativeWrapper;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative.TVKRotationCallback;
import com.tencent.qqlive.multimedia.tvkmonet.process.RenderCallback;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 视频数据处理控制模块
 */
public class MonetProcessMgr implements MonetNativeBridge {
    /**
     * Rewritten by createHandle to include the process handle, so log lines written before and
     * after creation carry different tags.
     */
    public String tag = "MediaPlayerMgr[TVKMonetProcessMgr.java]";
    private Context context = null;
    private Surface surface = null;
    /**
     * Set by createHandle. Type 1 makes onUpdateTexImage use the SurfaceTexture frame timestamp,
     * and type 0 also creates the accelerometer.
     */
    private int monetType = -1;

    /**
     * Set through setMode and sent as the orientation argument of every frame passed to the
     * engine.
     */
    private int frameOrientation = 0;
    /**
     * Copied from onTextureReady and stays 0 until the engine hands over a positive texture id.
     */
    private int textureId = 0;
    /**
     * Frame size sent with every frame, and used once as the SurfaceTexture default buffer size on
     * the first frame, so setSize must run before frames arrive.
     */
    private int width;
    private int height;
    private int outputWidth;
    private int outputHeight;
    /**
     * When null, frames go to the engine with a zero crop rectangle, rotation and flags; otherwise
     * its fields are forwarded as they are.
     */
    private MonetNativeBridge.ProcessParams frameInfo = null;

    private SurfaceTexture surfaceTexture;
    /**
     * Updated by native event type 4 and returned boxed by getRenderTarget.
     */
    private long lastResult = 0;
    private long processHandle = 0;
    /**
     * One-element arrays let the same object serve as the lock and as a mutable flag shared with
     * the anonymous callbacks below.
     */
    private boolean[] textureReadyFlag = {false};
    private boolean[] surfaceReadyFlag = {false};
    private long timestamp = 0;
    /**
     * True until the first frame is delivered; that frame hands the stored surface to the engine,
     * and later setSurface calls pass changes straight through.
     */
    private boolean firstFrame = true;
    private Object extraData = null;
    /**
     * Set together with extraData when native event type 7 arrives.
     */
    private boolean hasExtraData = false;
    /**
     * Set by release so that late frame callbacks and setStringParam return without touching the
     * engine.
     */
    private boolean stopping = false;
    private TVKProcessNativeWrapper nativeWrapper = null;
    private MonetCallback eventListener = null;
    private ITVKVisionWidget.IEventCallback visionEventCallback = null;
    private RenderCallback readyListener = null;
    private HandlerThread handlerThread;
    private MonetHandler handler;
    private TVKAccelerometer accelerometer;
    private TVKMonetComposition composition = null;
    /**
     * Composition replaced by the last updateComposition, kept alive until native event type 5 or
     * the next update releases it.
     */
    private TVKMonetComposition oldComposition = null;

    public MonetProcessMgr(Context context) {
        this.context = context;
    }

    /**
     * Runs on the handler thread and maps message codes 3, 5, 6 and 8 to vision event ids 3, 1, 2
     * and 4. The weak reference lets the manager be collected while messages are pending, and a
     * cleared reference just drops the message.
     */
    private static class MonetHandler extends Handler {
        private WeakReference<MonetProcessMgr> mgrRef = null;

        private MonetHandler(Looper looper, MonetProcessMgr mgr) {
            super(looper);
            this.mgrRef = new WeakReference<>(mgr);
        }

        @Override
        public void handleMessage(Message msg) {
            if (this.mgrRef != null) {
                MonetProcessMgr mgr = this.mgrRef.get();
                switch (msg.what) {
                    case 6:
                        if (mgr != null && mgr.visionEventCallback != null) {
                            mgr.visionEventCallback.onEvent(2,
                                    msg.arg1, msg.arg2, null);
                        }
                        break;
                    case 5:
                        if (mgr != null && mgr.visionEventCallback != null) {
                            mgr.visionEventCallback.onEvent(1,
                                    msg.arg1, msg.arg2, null);
                        }
                        break;
                    case 8:
                        if (mgr != null && mgr.visionEventCallback != null) {
                            mgr.visionEventCallback.onEvent(4,
                                    msg.arg1, 0, null);
                        }
                        break;
                    case 3:
                        if (mgr != null && mgr.visionEventCallback != null && msg.obj != null) {
                            try {
                                Map<String, String> data = new HashMap<>();
                                // msg.obj was boxed from the long arg1 in onEvent type 3, so this
                                // cast unboxes it; any exception here is caught and logged, and
                                // the event is skipped.
                                data.put("result_face_count", String.valueOf((long) msg.obj));
                                mgr.visionEventCallback.onEvent(3,
                                        0, 0, data);
                            } catch (Exception e) {
                                Logger.printException(mgr.tag, e);
                            }
                        }
                        break;
                }
            }
        }
    }

    @Override
    public long createHandle(int type) {
        monetType = type;
        try {
            Logger.info(tag, "create MonetProcess :type="+type);
            nativeWrapper = new TVKProcessNativeWrapper(context);
            processHandle = nativeWrapper.initProcess(nativeCallback, type);
            nativeWrapper.prepareProcess(0, null);
        } catch (Exception e) {
            Logger.error(tag, "create MonetProcess has exception:" + e.toString());
        }
        if (type == 0) {
            accelerometer = new TVKAccelerometer(context, new TVKRotationCallback() {
                @Override
                public void notifyRotationChanged(int angle) {
                    if (nativeWrapper != null) {
                        nativeWrapper.setExtraParams(
                                1, angle, "");
                    }
                }
            });
        }
        // For example, handle 42 gives the tag "MediaPlayerMgr[42][TVKMonetProcessMgr.java]".
        tag = "MediaPlayerMgr[" + processHandle + "][TVKMonetProcessMgr.java]";
        return processHandle;
    }

    /**
     * Given to the engine in initProcess. It receives texture, event, audio and video
     * notifications and passes them to this manager's state, its listener and its handler.
     */
    private ITVKMonetNativeCallback nativeCallback = new ITVKMonetNativeCallback() {
        @Override
        public long onUpdateTexImage() {
            // Returns 0 when no SurfaceTexture exists yet, without latching a frame.
            long timestampUs = 0;
            if (surfaceTexture != null) {
                surfaceTexture.updateTexImage();
                // Type 1 uses the SurfaceTexture frame timestamp in nanoseconds; other types use
                // the monotonic System.nanoTime clock.
                if (monetType == 1) {
                    timestamp = surfaceTexture.getTimestamp();
                } else {
                    timestamp = System.nanoTime();
                }
                // Converts nanoseconds to microseconds; for example, 1,500,000,000 ns becomes
                // 1,500,000 µs.
                timestampUs = timestamp / 1000;
            }
            return timestampUs;
        }

        @Override
        public void onTextureReady(int mTextureId) {
            // Non-positive ids are ignored, which leaves textureReadyFlag unset, so
            // getSurfaceTexture keeps waiting.
            if (mTextureId > 0) {
                textureId = mTextureId;
                Logger.info(tag, "onSurfaceCreate, textureId: " + mTextureId);
                surfaceTexture = new SurfaceTexture(mTextureId);
                surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture texture) {
                        if (stopping) {
                            Logger.info(tag, "onFrameAvailable failed, now is stopping and return ");
                        } else {
                            synchronized(surfaceReadyFlag){
                                // Each pass waits up to two seconds and then marks the flag true
                                // whether or not setSurface ran, so a frame is held for about two
                                // seconds at most. After an interrupt the flag stays false and the
                                // loop waits again.
                                while(!surfaceReadyFlag[0]){
                                    try {
                                        surfaceReadyFlag.wait(2000);
                                        surfaceReadyFlag[0] = true;
                                    } catch (InterruptedException e) {
                                        Logger.printException(tag, e);
                                    }
                                    Logger.error(tag, "onFrameAvailable failed, wait surface available end ");
                                }
                            }
                            try {
                                if(nativeWrapper != null){
                                    // The buffer size and surface go to the engine only here, on
                                    // the first frame after the wait, so a setSurface call before
                                    // then just stores the surface.
                                    if (firstFrame) {
                                        surfaceTexture.setDefaultBufferSize(width, height);
                                        nativeWrapper.setSurface(surface);
                                        Logger.info(tag, "onFrameAvailable , first frame  setSurface, surface is null:" + (surface==null ? "true" : "false"));
                                        firstFrame = false;
                                    }
                                    if (frameInfo == null) {
                                        nativeWrapper.onFrameAvailable(textureId, width, height,
                                                0, 0, 0, 0, 0, 0, frameOrientation, 0);
                                    } else {
                                        nativeWrapper.onFrameAvailable(textureId, width, height,
                                                frameInfo.x, frameInfo.y, frameInfo.width, frameInfo.height,
                                                frameInfo.rotation, frameInfo.flags, frameOrientation, 0);
                                    }
                                }
                            } catch (Exception e) {
                                Logger.printException(tag, e);
                            }
                        }

                    }
                });
                // The flag is raised only after surfaceTexture is assigned, so getSurfaceTexture
                // sees a non-null texture when it wakes. notify wakes a single waiter.
                synchronized(textureReadyFlag){
                    textureReadyFlag[0] = true;
                    textureReadyFlag.notify();
                }
                // The ready listener is told only after the texture has been published and waiters
                // released.
                if (readyListener != null) {
                    readyListener.onReady();
                }
            }
        }

        @Override
        public void onEvent(int msgType, long arg1, long arg2, Object data) {
            // Types 1, 2 and unknown types go straight to the listener. Types 3, 5, 6 and 8 are
            // also posted to the handler, and types 4 and 7 only store state.
            switch (msgType) {
                case 1:
                    if (eventListener != null) {
                        eventListener.onEvent(1, arg1, arg2, data);
                    }
                    break;
                case 2:
                    if (eventListener != null) {
                        eventListener.onEvent(2, arg1, arg2, data);
                    }
                    break;
                case 3:
                    Message msgFaceCount = Message.obtain();
                    msgFaceCount.what = 3;
                    // arg1 is autoboxed to Long, which the handler's cast depends on.
                    msgFaceCount.obj = arg1;
                    if (handler != null) {
                        handler.sendMessage(msgFaceCount);
                    }
                    break;
                case 4:
                    lastResult = arg1;
                    break;
                case 5:
                    // Releases the composition kept by updateComposition once this event arrives,
                    // and only then tells the listeners.
                    if (oldComposition != null) {
                        oldComposition.release();
                        oldComposition = null;
                        Logger.error(tag, "after updateComposition, delete old composition ");
                    }
                    if (eventListener != null) {
                        eventListener.onEvent(5, arg1, arg2, data);
                    }
                    Message msgCameraOpen = Message.obtain();
                    msgCameraOpen.what = 5;
                    // Message fields are ints, so long arguments outside the int range are
                    // truncated here.
                    msgCameraOpen.arg1 = (int) arg1;
                    msgCameraOpen.arg2 = (int) arg2;
                    if (handler != null) {
                        handler.sendMessage(msgCameraOpen);
                    }
                    break;
                case 6:
                    if (eventListener != null) {
                        eventListener.onEvent(6, arg1, arg2, data);
                    }
                    Message msgRenderCharged = Message.obtain();
                    msgRenderCharged.what = 6;
                    msgRenderCharged.arg1 = (int) arg1;
                    msgRenderCharged.arg2 = (int) arg2;
                    if (handler != null) {
                        handler.sendMessage(msgRenderCharged);
                    }
                    break;
                case 7:
                    extraData = data;
                    hasExtraData = true;
                    break;
                case 8:
                    if (eventListener != null) {
                        eventListener.onEvent(8, arg1, arg2, data);
                    }
                    Message msgAIFace = Message.obtain();
                    msgAIFace.what = 8;
                    msgAIFace.arg1 = (int) arg1;
                    if (handler != null) {
                        handler.sendMessage(msgAIFace);
                    }
                    break;
                default:
                    if (eventListener != null) {
                        eventListener.onEvent(msgType, arg1, arg2, data);
                    }
                    break;
            }
        }

        @Override
        public void onAudioData(byte[] audioData, int dataLen, byte[] extraData, int extraLen) {
            if (eventListener != null) {
                eventListener.onAudioData(audioData, dataLen, extraData, extraLen);
            }
        }

        @Override
        public void onAudioPcmData(byte[] pcmData, int samples, int channel, long extraInfo) {
            if (eventListener != null) {
                eventListener.onAudioPcmData(pcmData, samples, channel, extraInfo);
            }
        }

        @Override
        public void onVideoData(int width, int height, int rotation, long extraInfo) {
            if (eventListener != null) {
                eventListener.onVideoData(width, height, rotation, extraInfo);
            }
        }

        @Override
        public void onVideoData(byte[] data, int dataFormat, int width, int height, int stride,
                                long extraInfo) {
            if (eventListener != null) {
                eventListener.onVideoData(data, dataFormat, width, height, stride, extraInfo);
            }
        }

    };

    @Override
    public void setSurface(Object surface) {
        StringBuilder sb = new StringBuilder();
        sb.append("setSurface, setSurface start, surface is null:").append(surface==null ? "true" : "false");
        Logger.info(tag, sb.toString());
        if (surface == null) {
            this.surface = null;
        } else if (surface instanceof SurfaceHolder) {
            this.surface = ((SurfaceHolder) surface).getSurface();
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && surface instanceof SurfaceTexture) {
            this.surface = new Surface((SurfaceTexture) surface);
        } else if (surface instanceof Surface) {
            this.surface = (Surface) surface;
        }

        // Before the first frame the surface is only stored, and the frame callback passes it to
        // the engine later.
        if (!firstFrame && nativeWrapper != null) {
            // A null surface counts as valid here; only the log line uses this value.
            boolean valid = (this.surface == null || (this.surface != null && this.surface.isValid()));
            StringBuilder allSb = new StringBuilder();
            allSb.append("setSurface, setSurface to monet engine, surface is valid:").append(valid ? "true" : "false");
            Logger.info(tag, allSb.toString());
            nativeWrapper.setSurface(this.surface);
        }
        // Wakes a frame callback blocked in onFrameAvailable waiting for a surface.
        synchronized (surfaceReadyFlag){
            surfaceReadyFlag[0] = true;
            surfaceReadyFlag.notify();
        }
        Logger.info(tag, "setSurface, setSurface end");
    }

    @Override
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setFrameInfo(MonetNativeBridge.ProcessParams params) {
        frameInfo = params;
    }

    @Override
    public void start() {
        startHandlerThread();
        if (accelerometer != null) {
            accelerometer.start();
        }
    }

    @Override
    public void release() {
        Logger.info(tag, "stopProcess start");
        stopping = true;
        if (nativeWrapper != null) {
            nativeWrapper.stop();
            nativeWrapper.release();
            nativeWrapper = null;
        }
        if (oldComposition != null) {
            oldComposition.release();
            oldComposition = null;
        }
        if (composition != null) {
            composition.release();
            composition = null;
        }

        surfaceTexture = null;
        surface = null;
        eventListener = null;

        if (accelerometer != null) {
            accelerometer.stop();
            accelerometer = null;
        }
        stopHandlerThread();
    }

    @Override
    public void setFlag(int flag, int width, int height) {
        // Output size is recorded even when no native wrapper exists to receive it.
        outputWidth = width;
        outputHeight = height;
        if (nativeWrapper != null) {
            nativeWrapper.switchDataOutMode(flag, width, height);
        }
    }

    @Override
    public void setMode(int mode) {
        frameOrientation = mode;
    }

    @Override
    public Object getRenderTarget() {
        // Returns lastResult boxed as a Long, which is 0 until native event type 4 arrives.
        return lastResult;
    }

    @Override
    public Object getSurfaceTexture() {
        if (surfaceTexture != null) {
            Logger.info(tag, "getRenderObject, got it 1, ");
            return surfaceTexture;
        } else {
            synchronized (textureReadyFlag) {
                // Skips waiting if the texture appeared between the unlocked check and taking the
                // lock.
                if (surfaceTexture == null) {
                    while (!textureReadyFlag[0]) {
                        try {
                            textureReadyFlag.wait();
                        } catch (InterruptedException e) {
                            Logger.printException(tag, e);
                        }
                    }
                }
                textureReadyFlag[0] = false;
            }
            Logger.info(tag, "getRenderObject, got it, ");
            return surfaceTexture;
        }
    }

    public boolean hasSurfaceTexture() {
        return surfaceTexture != null;
    }

    @Override
    public void setCallback(MonetCallback callback) {
        eventListener = callback;
    }

    @Override
    public int setLongParam(int force, long arg1) {
        if (nativeWrapper != null) {
            return nativeWrapper.doAction(force, arg1);
        } else {
            return 0;
        }
    }

    @Override
    public void setStringParam(int extraId, int param, String value) {
        if (stopping) {
            return;
        }
        if (nativeWrapper == null) {
            return;
        }
        // The engine always receives a non-null string; null becomes empty.
        if (value == null) {
            value = "";
        }
        nativeWrapper.setExtraParams(extraId, param, value);
    }

    @Override
    public long getHandle() {
        long handle = 0;
        if (nativeWrapper != null) {
            // Reports the engine's current position, or 0 when no wrapper exists.
            handle = nativeWrapper.getCurPosition();
        }
        return handle;
    }

    @Override
    public void updateComposition(long composition, TVKMonetComposition monetComposition) {
        if (nativeWrapper != null) {
            nativeWrapper.updateMonetComposition(composition);
            if (oldComposition != null) {
                Logger.error(tag, "updateComposition, mOldComposition is not null and delete it ");
                oldComposition.release();
                oldComposition = null;
            }
            oldComposition = this.composition;
            this.composition = monetComposition;
        }
    }

    @Override
    public int applyOptions(Map<String, String> options) {
        return 0;
    }

    public TVKMonetComposition getComposition() {
        return composition;
    }

    public void setEventCallback(ITVKVisionWidget.IEventCallback callback) {
        visionEventCallback = callback;
    }

    public void setReadyListener(RenderCallback listener) {
        readyListener = listener;
    }

    private void startHandlerThread() {
        // Does nothing if a handler or thread already exists. Creation errors are swallowed and
        // leave handler null, so events that would be posted to it are dropped.
        if (handler == null && handlerThread == null) {
            try {
                handlerThread = ThreadManager.getInstance().obtainHandlerThread("TVK_MonetProcess");
                handler = new MonetHandler(handlerThread.getLooper(), this);
            } catch (Throwable e) {
            }
        }
    }

    private void stopHandlerThread() {
        try {
            if (handlerThread != null) {
                // Quits the thread through ThreadManager. The handler is cleared even when no
                // thread exists, so a later start can create a new one.
                ThreadManager.getInstance().quitHandlerThread(handlerThread, handler);
                handlerThread = null;
            }
            handler = null;
        } catch (Exception e) {
            Logger.error(tag, e.toString());
        }
    }

}
