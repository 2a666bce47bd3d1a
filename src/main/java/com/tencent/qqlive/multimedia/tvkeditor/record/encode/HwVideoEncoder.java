/*
 * Drives a hardware video encoder on its own handler thread while callers stay on theirs. Each
 * public lifecycle call checks the state under lock, sets a transitional state, posts a message
 * and waits on lock. The matching handler step on the encoder thread writes the new state or an
 * error field under the same lock and notifies. The expected order is prepare, start, stop,
 * release, which moves state IDLE→PREPARED→STARTED→STOPPED→IDLE; a call made in the wrong state
 * only logs a warning. encodeVideoFrame blocks per frame until the handler clears frameBusy or
 * FRAME_TIMEOUT passes, and errors caught on the handler thread are rethrown to the caller as
 * RuntimeException.
 */
package com.tencent.qqlive.multimedia.tvkeditor.record.encode;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ThreadManager;

public class HwVideoEncoder {
    /**
     * Holds the codec and the texture pipeline, which only the handler thread touches. It reports
     * back solely by writing owner fields inside owner.lock and then notifying the waiting caller.
     */
    private static class EncoderHandler extends Handler {

        private HwVideoEncoder owner = null;
        private VideoEncoder2 codec = null;

        private TextureRenderer pipeline = null;

        public EncoderHandler(Looper looper, HwVideoEncoder owner) {
            super(looper);
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;

            // An unknown what throws on the handler thread, not on the caller's.
            switch (what) {
                case MSG_PREPARE:
                    handlePrepare((EncodeRequest) obj);
                    break;
                case MSG_START:
                    handleStart();
                    break;
                case MSG_STOP:
                    handleStop();
                    break;
                case MSG_FRAME_AVAILABLE:
                    handleFrameAvailable((EncodeTypes.FrameInfo) obj);
                    break;
                case MSG_RELEASE:
                    handleRelease();
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }

        /**
         * The codec is configured first because the pipeline renders into the codec's input
         * surface. On failure, state returns to IDLE so prepare can be tried again.
         */
        private void handlePrepare(EncodeRequest request) {
            Logger.info(TAG_NAME, "[TVKHwVideoEncoder]handlePrepare " + request.config);
            try {
                pipeline = new TextureRenderer();

                codec = new VideoEncoder2();
                codec.configure(request);
                pipeline.init(request.config.eglContext, codec.getInputSurface(), request);

                Logger.info(TAG_NAME, "[TVKHwVideoEncoder]handlePrepare: set state to STATE_PREPARED");
                synchronized (owner.lock) {
                    owner.state = STATE_PREPARED;
                    Logger.info(TAG_NAME, "[TVKHwVideoEncoder]handlePrepare done");
                    owner.lock.notifyAll();
                }
            } catch (Throwable e) {
                synchronized (owner.lock) {
                    owner.prepareError = e;
                    owner.state = STATE_IDLE;
                    Logger.errorWithCause(TAG_NAME, e, "[TVKHwVideoEncoder]handlePrepare failed");
                    owner.lock.notifyAll();
                }
            }
        }

        private void handleStart() {
            Logger.info(TAG_NAME, "[TVKHwVideoEncoder]handleStart");
            try {
                codec.start();

                synchronized (owner.lock) {
                    owner.state = STATE_STARTED;
                    Logger.info(TAG_NAME, "[TVKHwVideoEncoder]handleStart done");
                    owner.lock.notifyAll();
                }
            } catch (Throwable e) {
                synchronized (owner.lock) {
                    owner.startError = e;
                    // A failed start leaves state at PREPARED, so start may be called again.
                    owner.state = STATE_PREPARED;
                    Logger.errorWithCause(TAG_NAME, e, "[TVKHwVideoEncoder]handleStart failed");
                    owner.lock.notifyAll();
                }
            }
        }

        private void handleStop() {
            Logger.info(TAG_NAME, "[TVKHwVideoEncoder]handleStop");
            try {
                codec.stop();
                synchronized (owner.lock) {
                    owner.state = STATE_STOPPED;
                    Logger.info(TAG_NAME, "[TVKHwVideoEncoder]handleStop done");
                    owner.lock.notify();
                }
            } catch (Throwable e) {
                synchronized (owner.lock) {
                    owner.stopError = e;
                    // A failed stop still moves state to STOPPED, so release is still allowed.
                    owner.state = STATE_STOPPED;
                    Logger.errorWithCause(TAG_NAME, e, "[TVKHwVideoEncoder]handleStop failed");
                    owner.lock.notifyAll();
                }
            }
        }

        private void handleRelease() {
            Logger.info(TAG_NAME, "[TVKHwVideoEncoder]handleRelease");
            try {
                codec.release();
                pipeline.release();

                // Clearing handlerThread and handler makes the next prepare obtain a fresh thread
                // and handler, because prepare creates them only when handlerThread is null.
                synchronized (owner.lock) {
                    // clean up the threads...
                    if (owner.handlerThread != null) {
                        ThreadManager.getInstance().releaseHandlerThread(owner.handlerThread, owner.handler);
                        owner.handlerThread = null;
                    }
                    if (owner.handler != null) {
                        owner.handler.removeCallbacksAndMessages(null);
                        owner.handler = null;
                    }

                    owner.state = STATE_IDLE;
                    Logger.info(TAG_NAME, "[TVKHwVideoEncoder]handleRelease done");
                    owner.lock.notifyAll();
                }
            } catch (Throwable e) {
                synchronized (owner.lock) {
                    owner.releaseError = e;
                    owner.state = STATE_IDLE;
                    Logger.errorWithCause(TAG_NAME, e, "[TVKHwVideoEncoder]handleRelease failed");
                    owner.lock.notifyAll();
                }
            }
        }

        /**
         * Clearing frameBusy in both the normal path and the error path lets the caller waiting in
         * encodeVideoFrame return as soon as this frame is handled.
         */
        private void handleFrameAvailable(EncodeTypes.FrameInfo frameInfo) {
            try {
                // A negative textureId marks end of stream; otherwise output is drained first so the
                // codec has room for the new frame.
                if (frameInfo.textureId >= 0) {
                    codec.drainEncoder(false);

                    pipeline.drawFrame(frameInfo.textureId, frameInfo.width, frameInfo.height);
                    pipeline.setTimestamp(frameInfo.ptsUs);
                    pipeline.stop();
                } else {
                    codec.signalEndOfStream();
                }

                synchronized (owner.lock) {
                    owner.frameBusy = false;
                    owner.lock.notifyAll();
                }
            } catch (Throwable e) {
                synchronized (owner.lock) {
                    owner.frameError = e;
                    owner.frameBusy = false;
                    Logger.errorWithCause(TAG_NAME, e, "[TVKHwVideoEncoder]handleFrameAvailable failed");
                    owner.lock.notifyAll();
                }
            }
        }
    }


    private static final String TAG_NAME = "MediaPlayerMgr[TVKHwVideoEncoder.java]";

    /**
     * The transitional states (PREPARING, STARTING, STOPPING, RELEASING) are set by the caller
     * before posting; the handler replaces them with the settled state.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 3;
    private static final int STATE_PREPARED = 4;
    private static final int STATE_STARTING = 5;
    private static final int STATE_STARTED = 6;
    private static final int STATE_STOPPING = 7;
    private static final int STATE_STOPPED = 8;
    private static final int STATE_RELEASING = 9;

    private static final int MSG_PREPARE = 0;
    private static final int MSG_START = 1;
    private static final int MSG_STOP = 2;
    private static final int MSG_FRAME_AVAILABLE = 3;
    private static final int MSG_RELEASE = 4;


    /**
     * Both values are milliseconds, passed to lock.wait.
     */
    private static final int START_TIMEOUT = 2000;
    private static final int FRAME_TIMEOUT = 1000;

    // this lock synchronizes the calling thread and the handler thread
    private Object lock = new Object();
    /**
     * Both threads write this, always while holding lock.
     */
    private volatile int state = STATE_IDLE;

    /**
     * Each error field is cleared before its message is posted and read after the wait, so it
     * reflects only the latest request.
     */
    private volatile Throwable prepareError = null;
    private volatile Throwable startError = null;
    private volatile Throwable stopError = null;
    private volatile Throwable releaseError = null;
    private volatile Throwable frameError = null;

    /**
     * True while one posted frame is still outstanding on the handler thread.
     */
    private volatile boolean frameBusy = false;

    private volatile EncoderHandler handler = null;
    private HandlerThread handlerThread = null;

    public static class EncodeRequest {
        final EncodeTypes.EncoderConfig config;
        final VideoEncoder.EncodedBufferListener callback;

        public EncodeRequest(EncodeTypes.EncoderConfig config,
                             VideoEncoder.EncodedBufferListener callback) {
            this.config = config;
            this.callback = callback;
        }
    }

    public void prepare(EncodeRequest request) {
        Logger.info(TAG_NAME, "[TVKHwVideoEncoder]prepare");
        synchronized (lock) {
            if (state != STATE_IDLE) {
                Logger.warn(TAG_NAME, "[TVKHwVideoEncoder]prepare: wrong state:" + state);
                return;
            }

            // The handler is built on this thread's looper, so every handle* method runs there one
            // message at a time.
            if (handlerThread == null) {
                handlerThread = ThreadManager.getInstance().obtainHandlerThread("TVK_HwVEnc");
                handler = new EncoderHandler(handlerThread.getLooper(), this);
            }

            Logger.info(TAG_NAME, "[TVKHwVideoEncoder]Main loop thread created");

            state = STATE_PREPARING;
            prepareError = null;

            // The caller holds lock while posting, so the handler's synchronized update cannot run
            // until lock.wait releases the lock, and the notify cannot be missed.
            handler.sendMessage(handler.obtainMessage(MSG_PREPARE, request));

            // The current PREPARING is passed as the old state. On timeout, state is forced to
            // IDLE and prepare throws.
            if (waitForStateChange(state, STATE_IDLE)) {
                Logger.error(TAG_NAME, "[TVKHwVideoEncoder]hardware encoder prepare timeout");
                throw new RuntimeException("hard ware encoder prepare timeout");
            }

            if (prepareError != null) {
                throw new RuntimeException(prepareError.getMessage(), prepareError);
            }
        }

        Logger.info(TAG_NAME, "[TVKHwVideoEncoder]prepare done");
    }

    public void start() {
        Logger.info(TAG_NAME, "[TVKHwVideoEncoder]start");
        synchronized (lock) {
            if (state != STATE_PREPARED) {
                Logger.warn(TAG_NAME, "[TVKHwVideoEncoder]start: wrong state:" + state);
                return;
            }
            state = STATE_STARTING;
            startError = null;

            handler.sendMessage(handler.obtainMessage(MSG_START));
            // The timeout result is ignored here. A start that times out forces state back to
            // PREPARED and throws only if startError was set.
            waitForStateChange(state, STATE_PREPARED);

            if (startError != null) {
                throw new RuntimeException(startError.getMessage(), startError);
            }
        }

        Logger.info(TAG_NAME, "[TVKHwVideoEncoder]start done");
    }

    public void stop() {
        Logger.info(TAG_NAME, "[TVKHwVideoEncoder]stop");
        synchronized (lock) {
            if (state != STATE_STARTED) {
                Logger.warn(TAG_NAME, "[TVKHwVideoEncoder]stop: wrong state:" + state);
                return;
            }
            state = STATE_STOPPING;
            stopError = null;

            handler.sendMessage(handler.obtainMessage(MSG_STOP));
            // As with start, a timeout forces state back to STARTED without throwing unless
            // stopError is set.
            waitForStateChange(state, STATE_STARTED);

            if (stopError != null) {
                throw new RuntimeException(stopError.getMessage(), stopError);
            }
        }

        Logger.info(TAG_NAME, "[TVKHwVideoEncoder]stop done");
    }

    public void release() {
        Logger.info(TAG_NAME, "[TVKHwVideoEncoder]release");
        synchronized (lock) {
            if (state != STATE_STOPPED) {
                Logger.warn(TAG_NAME, "[TVKHwVideoEncoder]release: wrong state:" + state);
                return;
            }
            state = STATE_RELEASING;
            releaseError = null;

            handler.sendMessage(handler.obtainMessage(MSG_RELEASE));
            // A timed-out release forces state back to STOPPED, leaving the handler thread in
            // place.
            waitForStateChange(state, STATE_STOPPED);

            if (releaseError != null) {
                throw new RuntimeException(releaseError.getMessage(), releaseError);
            }
        }

        Logger.info(TAG_NAME, "[TVKHwVideoEncoder]release done");
    }

    public void encodeVideoFrame(EncodeTypes.FrameInfo frameInfo) {
        synchronized (lock) {
            if (state == STATE_STARTED) {
                frameBusy = true;
                frameError = null;
                handler.sendMessage(handler.obtainMessage(MSG_FRAME_AVAILABLE, frameInfo));

                // The remaining wait is computed from startTime, taken before the first wait. For
                // example, if the first wait returns after the full 1000 ms with no signal, offset
                // becomes 1000-1000=0, so a timeout is logged and the loop exits.
                long startTime = System.currentTimeMillis();
                long offset = FRAME_TIMEOUT;

                // The loop also ends if the state leaves STARTED, for example when another
                // thread's stop moves it on.
                while (state == STATE_STARTED && frameBusy) {
                    try {
                        lock.wait(offset);

                        long elapsed = System.currentTimeMillis() - startTime;
                        // A negative elapsed, from the clock moving backwards, sets offset to 0
                        // and is treated as a timeout.
                        if (elapsed >= 0) {
                            offset -= elapsed;
                        } else {
                            offset = 0;
                        }
                        if (offset > 0) {
                            continue;
                        }

                        Logger.errorWithCause(TAG_NAME, null, "[TVKHwVideoEncoder][encodeVideoFrame] timeout");
                    } catch (InterruptedException e) {
                        Logger.warn(TAG_NAME, "[TVKHwVideoEncoder][encodeVideoFrame] interrupted");
                    }
                    // A timeout or an interrupt ends the wait without throwing, even though
                    // frameBusy may still be true.
                    break;
                }
                // frameError is reset before each frame is posted, so only this frame's error throws.
                if (frameError != null) {
                    throw new RuntimeException(frameError.getMessage(), frameError);
                }
            } else {
                Logger.warn(TAG_NAME, "[TVKHwVideoEncoder]frameAvailable: wrong state:" + state);
            }
        }
    }

    /**
     * Must be called while holding lock. It makes at most one timed wait of up to START_TIMEOUT
     * and returns true on timeout or interrupt, after forcing state to newState. A wake before the
     * deadline returns false whatever state now holds, so callers check their error field. For
     * example, a wake after 500 ms gives offset 2000-500=1500 and no timeout.
     */
    private boolean waitForStateChange(int oldState, int newState) {
        boolean isTimeout = false;
        long startTime = System.currentTimeMillis();
        long endTime = startTime + START_TIMEOUT;
        long offset = START_TIMEOUT;

        // If the handler has already changed the state, no wait happens and the call returns
        // false.
        if (state == oldState) {
            try {
                lock.wait(offset);
                long curTime = System.currentTimeMillis();
                // a clock that went backwards counts as a timeout
                offset = curTime >= startTime ? endTime - curTime : 0;
                if (offset <= 0) {
                    Logger.errorWithCause(TAG_NAME, null, "[TVKHwVideoEncoder][waitForStateToChange] timeout");
                    isTimeout = true;

                    state = newState;
                }
            } catch (InterruptedException e) {
                Logger.warn(TAG_NAME, "[TVKHwVideoEncoder][waitForStateToChange] interrupted");
                isTimeout = true;

                state = newState;
            }
        }
        return isTimeout;
    }
}
