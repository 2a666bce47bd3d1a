/*
 * Drives VR video rendering on a dedicated GL thread that owns an EGL context and draws into the
 * render target given to the constructor. The constructor turns that target into a Surface, builds
 * the texture listener and the gyroscope, and starts RenderThread only when the Surface is valid.
 * The thread creates the VrRenderer, initialises EGL on a small pbuffer (at most five attempts),
 * and waits on lock until the first frame arrives or state leaves 2. It then loops: it runs queued
 * tasks, draws, and swaps a window surface that replaces the pbuffer on the first pass.
 * getRenderObject blocks on readyFlags until the renderer's onPrepared callback has built the
 * output Surface, and stopRender sets state 3 so the thread leaves its loops and tears EGL down.
 */
package com.tencent.qqlive.multimedia.tvkplayer.vr;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLUtils;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkplayer.vr.config.VrConfig;
import com.tencent.qqlive.multimedia.tvkplayer.vr.config.VrConfigProvider;
import com.tencent.qqlive.multimedia.tvkplayer.vr.render.VrRenderer;
import com.tencent.qqlive.multimedia.tvkplayer.vr.render.VrTextureSource;
import com.tencent.qqlive.multimedia.tvkplayer.vr.sensor.GyroscopeListener;
import com.tencent.qqlive.multimedia.tvkplayer.vr.sensor.GyroscopeSensor;
import com.tencent.qqlive.multimedia.tvkplayer.vr.egl.ConfigStrategy;
import com.tencent.qqlive.multimedia.tvkplayer.vr.egl.EglConfigChooser;
import com.tencent.qqlive.multimedia.tvkplayer.vr.common.task.RunnableQueue;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.ITVKRenderMgr;

import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class TVKVrRenderMgr implements ITVKRenderMgr {
    /**
     * Created inside RenderThread.run, so it stays null until that thread starts, and stays null
     * for good when no thread is started; callers on other threads check it for null.
     */
    private VrRenderer renderer;
    private static final String TAG = "MediaPlayerMgr[TVKVrRenderMgr.java]";
    private VrTextureSource.OnPreparedListener textureListener;
    private Context context;
    // 1: idle, 2: running, 3: stopped
    private int state = 1;
    /**
     * Counts initGL attempts that threw; once it reaches 5 the thread gives up with glReady still
     * false and skips the draw loop.
     */
    private int retryCount = 0;
    /**
     * Set only at the end of a successful initGL and cleared by destroyGL; the draw loop runs only
     * when it is true.
     */
    private boolean glReady = false;
    private EGL10 egl;
    private EGLDisplay eglDisplay = EGL10.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL10.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;
    /**
     * initGL makes the context current on a pbuffer of this size, because no window surface exists
     * yet; recreateWindowSurface swaps in the real window surface before the first draw.
     */
    private int pbufferWidth = 100;
    private int pbufferHeight = 100;
    private GL gl;
    /**
     * Stays true until the render loop has created the window surface, so onFrameAvailable keeps
     * signalling lock until then.
     */
    private boolean firstFrame = true;
    /**
     * One-slot array because the EGL config APIs fill an array; slot 0 is used for the context,
     * the pbuffer and the window surface.
     */
    EGLConfig[] eglConfigs = new EGLConfig[1];
    /**
     * Kept in its raw form because recreateWindowSurface first offers it directly to
     * eglCreateWindowSurface, then falls back to the derived surface.
     */
    private Object renderTarget = null;
    /**
     * Its validity decides whether the constructor starts the thread and whether each loop pass
     * draws.
     */
    private Surface surface = null;
    /**
     * Built in onPrepared from the renderer's texture id; the render thread hands its value at
     * that moment, possibly null, to the renderer after initGL.
     */
    private SurfaceTexture surfaceTexture = null;

    /**
     * The Surface that getRenderObject returns; it stays null below API 14 and before onPrepared
     * has run.
     */
    private Surface outputSurface = null;

    private boolean textureReady = false;
    /**
     * Non-null only if the constructor started the thread; getRenderObject waits only in that
     * case.
     */
    private Thread renderThread = null;

    /**
     * Tasks from other threads (gyroscope events, size changes) are added here and run by the
     * render thread once per loop pass.
     */
    private RunnableQueue taskQueue = new RunnableQueue();
    /**
     * Monitor for frameAvailable: the render thread waits on it, and onFrameAvailable and
     * stopRender notify it.
     */
    private Object lock = new Object();

    /**
     * One-element array used both as monitor and flag for the getRenderObject handshake, so a
     * notify sent before the caller waits is not lost.
     */
    private boolean[] readyFlags = new boolean[]{false};

    /**
     * Set in onPrepared and cleared in stopRender; requestRender only logs unless this is true and
     * state is 2.
     */
    private Boolean surfaceReady = false;
    private boolean frameAvailable = false;


    private VrConfig vrConfig = null;
    private int surfaceWidth;
    private int surfaceHeight;
    private VrConfigProvider vrConfigProvider = null;
    private GyroscopeSensor gyroscope = null;
    private int frameCount = 0;

    public TVKVrRenderMgr(Context context, Object renderTarget, int width, int height,
            Map<String, String> vrConfigs) {
        Logger.info(TAG, "--------TVKVrRenderMgr Constructor" + width + "x" + height + "-------");

        state = 1;

        this.context = context;
        this.surfaceWidth = width;
        this.surfaceHeight = height;

        vrConfig = new VrConfig();
        vrConfig.setConfig(vrConfigs);
        // Lazily recreates the config if it was nulled, and returns the same object that
        // setVRConfig and changeVrViewType change, so the renderer sees their updates.
        vrConfigProvider = new VrConfigProvider() {
            @Override
            public VrConfig getConfig() {
                if (vrConfig == null) {
                    vrConfig = new VrConfig();
                }
                return vrConfig;
            }
        };

        // An unsupported target type returns early. Callbacks, the gyroscope and the render thread
        // are then never set up, so stopRender skips the gyroscope.
        if (!setRenderTarget(renderTarget)) {
            return;
        }
        // Must run before the thread starts, because RenderThread passes textureListener into the
        // VrRenderer it creates.
        setupCallbacks();

        // state is set to 2 before start so the thread's wait and draw loops run; with an invalid
        // surface no thread exists, state stays 1 and getRenderObject returns at once.
        if (surface != null && surface.isValid()) {
            state = 2;
            renderThread = new RenderThread("TVK_VRGLThread");
            renderThread.start();
        } else {
            Logger.error(TAG, "--------TVKVrRenderMgr-------, render surface not valid");
        }

        // The gyroscope starts even when no render thread was started; its tasks then sit in
        // taskQueue.
        if (gyroscope.start()) {
            Logger.info(TAG, "prepareRender, start Gyroscope sensor success");
        } else {
            Logger.info(TAG, "prepareRender, start Gyroscope sensor error");
        }
        Logger.info(TAG, "--------TVKVrRenderMgr-------" + width + " " + height);
    }



    /**
     * Forwards the size to the renderer only when it really changes. The renderer call is queued
     * to run on the GL thread.
     */
    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        Logger.info(TAG, "--------onSurfaceSizeChanged-------" + width + " " + height);
        // Repeated calls with the same size, e.g. 1920x1080 twice, queue nothing on the second
        // call.
        if (surfaceWidth != width || surfaceHeight != height) {
            surfaceWidth = width;
            surfaceHeight = height;
            if (renderer != null) {
                taskQueue.add(new Runnable() {
                    @Override
                    public void run() {
                        renderer.onSurfaceChanged((GL10) gl, width, height);
                    }
                });
            }
        }
    }

    /**
     * Called both from the render loop and from onFrameAvailable, so both paths share the same
     * running and prepared check.
     */
    private void requestRender() {
        if (state == 2 && surfaceReady) {
            renderer.requestRender();
        } else {
            Logger.info(TAG, "Render not running or ready state: " + state + "Ready?:" + surfaceReady);
        }
    }

    /**
     * Unbinds the current surface but keeps the context, destroys the surface made so far (the
     * pbuffer on the first frame), and builds a window surface on the render target. Failures here
     * are only logged, unlike in initGL, and the method still tries to make the new surface
     * current.
     */
    private void recreateWindowSurface() {
        egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, eglContext);
        egl.eglDestroySurface(eglDisplay, eglSurface);

        try {
            eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfigs[0],
                    renderTarget, null);
        } catch (Throwable e) {
            Logger.error(TAG, "--------initGL start, error when createWindowSurface-------"
                    + e.toString());

            eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfigs[0], surface, null);
        }
        if (eglSurface == EGL10.EGL_NO_SURFACE || eglContext == EGL10.EGL_NO_CONTEXT) {
            int error = egl.eglGetError();
            if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
                Logger.error(TAG, "--------initGL, eglCreateWindowSurface returned  "
                        + "EGL_BAD_NATIVE_WINDOW.-------");
            } else {
                Logger.error(TAG, "--------initGL, eglCreateWindowSurface failed.-------");
            }

        }
        boolean result = egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        if (!result) {
            Logger.error(TAG, "--------initGL eglMakeCurrent failed -------");
        }
        // The queried size is only logged.
        int[] width = new int[1];
        int[] height = new int[1];
        egl.eglQuerySurface(eglDisplay, eglSurface, EGL10.EGL_WIDTH, width);
        egl.eglQuerySurface(eglDisplay, eglSurface, EGL10.EGL_HEIGHT, height);
        Logger.error(TAG, "--------dealFirstFrame-------width=" + width[0] + "::height=" + height[0]);
    }

    @Override
    public void prepareRender() {
        Logger.info(TAG, "--------prepareRender-------");
    }

    /**
     * Setting state to 3 makes both render-thread loops end; the notify wakes the thread if it is
     * still parked waiting for the first frame. The gyroscope null check covers the case where the
     * constructor returned early.
     */
    @Override
    public void stopRender() {
        Logger.info(TAG, "--------stopRender-------");
        surfaceReady = false;
        state = 3;
        if (gyroscope != null) {
            gyroscope.stop();
        }
        synchronized (lock) {
            frameAvailable = false;
            lock.notify();
        }
    }

    /**
     * Runs on the render thread at the end of run. It unbinds first, then destroys the context and
     * surface and resets the handles, so a later check sees no live EGL objects.
     */
    private void destroyGL() {
        Logger.info(TAG, "destroyGL");
        glReady = false;
        if (egl != null) {
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_CONTEXT);
            egl.eglDestroyContext(eglDisplay, eglContext);
            egl.eglDestroySurface(eglDisplay, eglSurface);
            eglContext = EGL10.EGL_NO_CONTEXT;
            eglSurface = EGL10.EGL_NO_SURFACE;
            egl = null;
        }
        renderer.release();
        Logger.info(TAG, "--------destroyGL-------");
    }

    private void setupCallbacks() {
        textureListener = new VrTextureSource.OnPreparedListener() {
            // A negative id sets surfaceReady but leaves readyFlags untouched, so a waiting
            // getRenderObject keeps waiting.
            @Override
            public void onPrepared(int textureId) {
                surfaceReady = true;
                Logger.info(TAG, "onPrepared, textureId = " + textureId);
                if (textureId >= 0) {
                    if (Build.VERSION.SDK_INT >= 14) {
                        Logger.info(TAG, "setSurfaceTextureId, has got output surface");
                        // Binds a SurfaceTexture to the renderer's texture id; frames written into
                        // outputSurface arrive here and trigger onFrameAvailable.
                        surfaceTexture = new SurfaceTexture(textureId);
                        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                            @Override
                            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                                // Only frames that arrive while firstFrame is true wake the render
                                // thread; later frames just request a render.
                                if (firstFrame) {
                                    Logger.info(TAG, "onFrameAvailable first");
                                    synchronized (lock) {
                                        frameAvailable = true;
                                        lock.notify();
                                    }
                                }
                                requestRender();
                            }
                        });
                        // Uses the size current at prepare time; later size changes reach only the
                        // renderer, not this buffer.
                        surfaceTexture.setDefaultBufferSize(surfaceWidth, surfaceHeight);


                        outputSurface = new Surface(surfaceTexture);
                        if (renderer != null) {
                            renderer.setTextureType(1);
                        }

                        // Flag and notify happen under the monitor so a getRenderObject that has
                        // not yet started waiting still sees the flag.
                        synchronized (readyFlags) {
                            readyFlags[0] = true;
                            readyFlags.notify();
                        }
                        textureReady = true;
                    } else {
                        // 如果android版本不够，释放原有资源
                        outputSurface = null;
                        surfaceTexture = null;

                        if (renderer != null) {
                            renderer.setTextureType(0);
                        }

                        // Still signals, so getRenderObject returns a null outputSurface instead
                        // of waiting forever.
                        synchronized (readyFlags) {
                            readyFlags[0] = true;
                            readyFlags.notify();
                        }
                    }
                }
            }
        };

        // The gyroscope hands its work to taskQueue, so the work executes on the GL thread between
        // frames.
        gyroscope = new GyroscopeSensor(context, new GyroscopeListener() {
            @Override
            public void queueEvent(Runnable task) {
                taskQueue.add(task);
            }
        });
        gyroscope.setUpdateInterval(600);
    }

    @Override
    public void onRotationChanged(float yaw, float pitch, float roll) {
        // Runs on the caller's thread directly, not through taskQueue.
        if (renderer != null) {
            renderer.setRotation(yaw, pitch, roll);
        }
    }


    /**
     * Gets and initialises the display, picks a config, creates an ES 2 context and a pbuffer,
     * makes them current and informs the renderer. Every failure throws, and RenderThread counts
     * each throw as one attempt.
     */
    private void initGL() throws Exception {
        Logger.info(TAG, "--------initGL start-------");
        int[] properties;
        egl = (EGL10) EGLContext.getEGL();


        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
            Logger.error(TAG, "--------initGL, eglGetdisplay failed-------");
            throw new Exception("eglGetdisplay failed : "
                    + eglErrorString(egl.eglGetError()));
        }

        int[] version = new int[2];
        if (!egl.eglInitialize(eglDisplay, version)) {
            Logger.error(TAG, "--------initGL, eglInitialize failed-------");
            throw new Exception("eglInitialize failed : "
                    + eglErrorString(egl.eglGetError()));
        }

        // Used only by the last fallback below: a window-capable ES 2 config with 5-6-5 colour and
        // no alpha.
        int[] configAttribList = new int[]{
                EGL10.EGL_BUFFER_SIZE, -1,
                EGL10.EGL_ALPHA_SIZE, 0,
                EGL10.EGL_BLUE_SIZE, 5,
                EGL10.EGL_GREEN_SIZE, 6,
                EGL10.EGL_RED_SIZE, 5,
                // 4: EGL_OPENGL_ES2_BIT
                EGL10.EGL_RENDERABLE_TYPE, 4,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                EGL10.EGL_NONE
        };

        EglConfigChooser eglConfigChooser = new EglConfigChooser(
                new ConfigStrategy("FASTEST"));
        // Tries the FASTEST strategy, then BEST, and only if both fail asks EGL directly with the
        // attribute list.
        if (eglConfigChooser.chooseConfig(egl, eglDisplay)) {
            eglConfigs[0] = eglConfigChooser.getConfig();
        } else {
            Logger.error(
                    TAG,
                    "setEGLConfigChooser, unable to find fastest EGL config, need "
                            + "not set chooser");
            eglConfigChooser = new EglConfigChooser(
                    new ConfigStrategy("BEST"));
            if (eglConfigChooser.chooseConfig(egl, eglDisplay)) {
                eglConfigs[0] = eglConfigChooser.getConfig();
            } else {
                Logger.error(TAG,
                        "setEGLConfigChooser, unable to find best EGL config, need not"
                                + " set chooser");
                int[] numConfigs = new int[1];
                if (!egl.eglChooseConfig(eglDisplay, configAttribList, eglConfigs, 1,
                        numConfigs)) {
                    throw new Exception("eglChooseConfig failed : "
                            + eglErrorString(egl.eglGetError()));
                }
            }
        }

        // Create Context (12440: EGL_CONTEXT_CLIENT_VERSION)
        eglContext = egl.eglCreateContext(eglDisplay, eglConfigs[0],
                EGL10.EGL_NO_CONTEXT, new int[]{
                12440, 2,
                EGL10.EGL_NONE
        });
        try {
            properties = new int[]{
                    EGL10.EGL_WIDTH, pbufferWidth,
                    EGL10.EGL_HEIGHT, pbufferHeight,
                    EGL10.EGL_NONE
            };
            eglSurface = egl.eglCreatePbufferSurface(eglDisplay, eglConfigs[0], properties);
        } catch (Throwable e) {
            Logger.error(TAG, "--------initGL start, error when createWindowSurface-------"
                    + e.toString());

            properties = new int[]{
                    EGL10.EGL_WIDTH, pbufferWidth,
                    EGL10.EGL_HEIGHT, pbufferHeight,
                    EGL10.EGL_NONE
            };
            eglSurface = egl.eglCreatePbufferSurface(eglDisplay, eglConfigs[0], properties);
        }
        // A missing surface or context ends the attempt with an exception, so glReady stays false.
        if (eglSurface == EGL10.EGL_NO_SURFACE || eglContext == EGL10.EGL_NO_CONTEXT) {
            int error = egl.eglGetError();
            if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
                Logger.error(TAG, "--------initGL, eglCreateWindowSurface returned  "
                        + "EGL_BAD_NATIVE_WINDOW.-------");
                throw new Exception("eglCreateWindowSurface returned  "
                        + "EGL_BAD_NATIVE_WINDOW. ");
            }
            Logger.error(TAG, "--------initGL, eglCreateWindowSurface failed.-------");
            throw new Exception("eglCreateWindowSurface failed : " + eglErrorString(egl.eglGetError()));

        }

        boolean result = egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        if (!result) {
            Logger.error(TAG, "--------initGL eglMakeCurrent failed -------");
            throw new Exception("eglMakeCurrent failed : "
                    + eglErrorString(egl.eglGetError()));
        }
        // Confirms the context really is bound to this thread before taking its GL object.
        if (!eglContext.equals(egl.eglGetCurrentContext())) {
            Logger.error(TAG, "--------initGL mEglContext not equal currentcontext -------");
            throw new Exception("mEglContext not equal currentcontext : "
                    + eglErrorString(egl.eglGetError()));
        } else {
            gl = eglContext.getGL();
        }
        // The renderer gets its create and size callbacks on this thread with the context current,
        // using the stored size.
        renderer.onSurfaceCreated((GL10) gl, eglConfigs[0]);
        renderer.onSurfaceChanged((GL10) gl, surfaceWidth, surfaceHeight);
        glReady = true;
        Logger.info(TAG, "--------initGL done-------");
    }

    @TargetApi(14)
    private String eglErrorString(int error) {
        // Below API 14 only the numeric code is returned.
        return Build.VERSION.SDK_INT >= 14 ? GLUtils.getEGLErrorString(error) : "err: " + error;
    }

    private class RenderThread extends Thread {

        public RenderThread(String name) {
            super(name);
        }

        public void run() {
            Logger.info(TAG, "--------RenderThread start-------");

            // The renderer is built on the GL thread so all its GL work runs with this thread's
            // context.
            renderer = new VrRenderer(textureListener, vrConfigProvider);
            while (true) {
                try {
                    // Success breaks out at once; each exception adds one to retryCount. After
                    // five failures (attempts with counts 0 to 4) the count reaches 5 and the loop
                    // exits with glReady false.
                    if (retryCount < 5) {
                        if (!glReady) {
                            initGL();
                        }
                        // 初始化完成直接break
                        break;
                    } else {
                        Logger.error(TAG, "--------GL init retry reach max-------");
                        break;
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "initGL failed: " + e.toString());
                    retryCount++;
                }
            }
            Logger.info(TAG, "--------RenderThread, initGL finished-------");
            renderer.setSurfaceTexture(surfaceTexture);

            // Waits for the first frame or for stopRender; an interrupt is only logged and the
            // condition is checked again.
            synchronized (lock) {
                while (state == 2 && !frameAvailable) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        Logger.error(TAG, "VR sync exception" + e.toString());
                    }
                }
            }
            Logger.info(TAG, "--------RenderThread ready to render-------: state: " + state);
            if (glReady) {
                // Exceptions inside a pass are logged and the loop continues, so only a state
                // change ends it.
                while (state == 2) {
                    try {
                        requestRender();
                        // Runs queued gyroscope and size-change tasks on this thread before drawing,
                        // so they land between frames and not in the middle of one.
                        taskQueue.runAll();
                        // When the surface is invalid the pass skips drawing but keeps looping, so
                        // queued tasks still run.
                        if (surface != null && surface.isValid()) {
                            gl = eglContext.getGL();
                            if (firstFrame) {
                                // Done on the first drawn frame, so the pbuffer from initGL is
                                // replaced by the real window surface before anything is swapped
                                // to it.
                                recreateWindowSurface();
                                firstFrame = false;
                            }

                            renderer.onDrawFrame((GL10) gl);
                            egl.eglSwapBuffers(eglDisplay, eglSurface);
                        } else {
                            Logger.error(TAG, "--------surface is invalid-------");
                        }

                    } catch (Exception e) {

                        Logger.error(TAG, "Render exception, need restart " + e.toString());
                    }
                }
            } else {
                Logger.error(TAG, "RenderThread OpenGL not init , need restart ");
            }

            // Cleanup runs whether or not GL came up, after both loops have ended.
            if (renderer != null) {
                renderer.release();
            }
            destroyGL();
        }
    }



    @Override
    public void changeVrViewType(int type) {
        // The provider hands out this same object, so the new view type reaches the renderer
        // without touching the GL thread.
        if (vrConfig == null) {
            vrConfig = new VrConfig();
        }
        Logger.info(TAG, "changeVrViewType : " + type);
        vrConfig.setViewType(type);
    }

    @Override
    public void setVRConfig(Map<String, String> vrConfigs) {
        if (vrConfig == null) {
            vrConfig = new VrConfig();
        }
        Logger.info(TAG, "setVRConfig : ");
        vrConfig.setConfig(vrConfigs);
    }

    /**
     * Accepts a Surface on any API level, and a SurfaceHolder or SurfaceTexture only on API 14 and
     * above; any other value, null included, returns false.
     */
    private boolean setRenderTarget(Object target) {
        renderTarget = target;

        if (target instanceof Surface) {
            surface = (Surface) target;
        } else if (Build.VERSION.SDK_INT >= 14 && target instanceof SurfaceHolder) {
            surface = ((SurfaceHolder) target).getSurface();
        } else if (Build.VERSION.SDK_INT >= 14 && target instanceof SurfaceTexture) {
            surface = new Surface((SurfaceTexture) target);
        } else {
            Logger.error(TAG, "--------TVKVrRenderMgr-------, render surface is null");
            return false;
        }
        return true;
    }

    /**
     * Blocks the caller until onPrepared has run once, then returns outputSurface. That value is
     * null below API 14, and null at once if no render thread was started.
     */
    @Override
    public Object getRenderObject() {
        // Fast path without the lock once the output Surface exists.
        if (outputSurface != null) {
            Logger.info(TAG, "getRenderObject, got it 1, " + outputSurface);
            return outputSurface;
        }
        synchronized (readyFlags) {
            if (outputSurface == null) {
                // Waits only while a render thread exists and onPrepared has not yet signalled.
                while (renderThread != null && !readyFlags[0]) {
                    try {
                        readyFlags.wait();
                    } catch (InterruptedException e) {
                        Logger.printException(TAG, e);
                    }
                }
            }
            // The flag is reset so a later call that still finds outputSurface null waits for a
            // fresh onPrepared signal.
            readyFlags[0] = false;
        }
        Logger.info(TAG, "getRenderObject, got it, " + outputSurface);
        return outputSurface;
    }
}
