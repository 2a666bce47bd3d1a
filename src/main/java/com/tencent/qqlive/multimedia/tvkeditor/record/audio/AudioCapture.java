/*
 * Captures raw PCM audio from the microphone through one shared AudioRecord and reports each step
 * as a numbered event delivered on the main thread. prepare builds and starts the recorder.
 * startCapture launches a thread whose loop reads fixed-size chunks and publishes copies of them.
 * stopCapture ends that loop and waits for it, and release stops the loop, then stops and frees
 * the recorder. All of these share the recorder, buffer, readSize and loop fields of the single
 * instance; when useHandler is set, each call is posted to a handler thread and run there in
 * arrival order.
 */
package com.tencent.qqlive.multimedia.tvkeditor.record.audio;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.tencent.qqlive.multimedia.tvkcommon.utils.ThreadManager;
import com.tencent.qqlive.multimedia.tvkeditor.record.audio.params.AudioParams;
import com.tencent.qqlive.multimedia.tvkeditor.record.common.TVKObservable;
import com.tencent.qqlive.multimedia.tvkeditor.record.common.TVKObserver;

import java.util.concurrent.atomic.AtomicBoolean;

public class AudioCapture {

  /**
   * Selects between running each public call on the caller's thread and posting it to
   * AudioHandler; it is read in the constructor, which only creates the handler when it is true.
   */
  private boolean useHandler = false;

  private Thread recordThread;
  private HandlerThread handlerThread;
  private AudioHandler handler;
  private RecordLoop recordLoop;
  private MainThreadNotifier notifier;

  private AudioRecord audioRecord;
  /**
   * Reused for every read and sized to exactly readSize bytes, so a read never asks for more than
   * it can hold.
   */
  private byte[] buffer;
  private int readSize;

  /**
   * Runs once, from the holder class; the notifier has to exist before any call because every path
   * reports through it.
   */
  private AudioCapture() {
    if (useHandler) {
      initHandler();
    }
    initNotifier();
  }

  /**
   * Lazy holder idiom: the instance is built on the first call, and class initialization makes
   * that happen exactly once across threads.
   */
  public static AudioCapture getInstance() {
    return AudioCaptureHolder.instance;
  }


  // ----------------------------------------- public  ---------------------------------------------
  // --------------------------------------- api for user ------------------------------------------

  /**
   * 准备录音设备
   */
  public void prepare(int audioSource, int sampleRate, int channelConfig, int bufferSize,
      int audioFormat, int readSize) {
    // Packs the arguments into one object so the handler path can carry them in a single message;
    // bufferSize is stored as extra.
    AudioParams params = new AudioParams();
    params.source = audioSource;
    params.sampleRate = sampleRate;
    params.channelConfig = channelConfig;
    params.extra = bufferSize;
    params.audioFormat = audioFormat;
    params.readSize = readSize;
    if (useHandler) {
      // The message codes 1, 2, 5 and 6 match the cases in AudioHandler.handleMessage.
      handler.obtainMessage(1, params).sendToTarget();
    } else {
      openMic(params);
    }
  }

  /**
   * 开启线程
   */
  public void startCapture() {
    if (useHandler) {
      handler.obtainMessage(2).sendToTarget();
    } else {
      startThread();
    }
  }

  /**
   * 停止录制
   */
  public void stopCapture() {
    if (useHandler) {
      handler.obtainMessage(5).sendToTarget();
    } else {
      stopThread();
    }
  }

  /**
   * 释放录音设备
   */
  public void release() {
    if (useHandler) {
      handler.obtainMessage(6).sendToTarget();
    } else {
      releaseRecord();
    }
  }

  /**
   * 添加事件回调接口
   */
  public void addObserver(TVKObserver observer) {
    // Registers the observer for event types 1 through 8, which cover mic create and open, record
    // start, data chunks, stop and release.
    if (notifier != null) {
      notifier.add(observer, 1);
      notifier.add(observer, 2);
      notifier.add(observer, 3);
      notifier.add(observer, 4);
      notifier.add(observer, 5);
      notifier.add(observer, 6);
      notifier.add(observer, 7);
      notifier.add(observer, 8);
    }
  }

  /**
   * 移除事件回调接口
   */
  public void removeObserver(TVKObserver observer) {
    if (observer != null) {
      this.notifier.remove(observer);
    }
  }

  // ----------------------------------------- private  ---------------------------------------------
  private void openMic(AudioParams params) {
    // An existing recorder is reused: both success events are sent again without reopening, so
    // prepare can be repeated.
    if (audioRecord != null) {

      notifier.notify(1, true,
          "event : create mic success");

      notifier.notify(2, true,
          "event : open mic success");

    } else {
      // The recorder's buffer is sized to at least two reads, or to the platform minimum rounded
      // up to whole reads. readSize must be positive because it is used as a divisor.
      int minBufferSize = AudioRecord.getMinBufferSize(params.sampleRate,
          params.channelConfig, params.audioFormat);
      readSize = params.readSize;
      int targetSize;
      int minTarget = 2 * readSize;
      if (minBufferSize > minTarget) {
        // For example, a minimum of 7000 with readSize 2048 gives (9047 / 2048) * 2048 = 8192. A
        // minimum of 3528 is not above 4096, so it takes the two-read floor instead.
        targetSize = ((minBufferSize + readSize - 1) / readSize) * readSize;
      } else {
        targetSize = minTarget;
      }
      buffer = new byte[readSize];

      try {
        // A constructor failure sends event 1 as false and returns with audioRecord still null, so
        // nothing reaches startRecording.
        audioRecord = new AudioRecord(params.source, params.sampleRate,
            params.channelConfig, params.audioFormat, targetSize);
        notifier.notify(1, true,
            "event : create mic success");
      } catch (Exception e) {
        e.printStackTrace();
        notifier.notify(1, false,
            "event : open mic failed");
        return;
      }

      try {
        audioRecord.startRecording();
      } catch (Exception e) {
        e.printStackTrace();
        try {
          // The failed recorder is released and the field cleared, so a later prepare creates a new
          // one.
          audioRecord.release();
        } catch (Exception e1) {
          e1.printStackTrace();
        }
        audioRecord = null;
        notifier.notify(2, false,
            "event : open mic failed");
        return;
      }

      // The state is checked once recording has started; an uninitialized recorder reports an open
      // failure but stays in the field.
      if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
        notifier.notify(2, false,
            "event : open mic failed");
      } else {
        notifier.notify(2, true,
            "event : open mic success");
      }
    }
  }

  /**
   * createThread stops and joins any earlier loop first, so only one reader runs. Event 3 is sent
   * once the thread starts, before it has read anything.
   */
  private void startThread() {
    createThread();
    recordThread.start();
    notifier.notify(3, true,
        "event : start audio record success");
  }

  /**
   * Sets the flag, interrupts and then joins, so no more chunks are read once this returns.
   * Clearing the fields makes the next start build a fresh loop, and event 7 is sent even when no
   * thread was running.
   */
  private void stopThread() {
    if (recordLoop != null) {
      recordLoop.requestStop();
    }
    if (recordThread != null) {
      recordThread.interrupt();
    }
    if (recordThread != null) {
      try {
        recordThread.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    recordLoop = null;
    recordThread = null;

    notifier.notify(7, true,
        "event : stop audio record success");
  }

  /**
   * The loop is stopped first so nothing reads from the recorder while it is freed. Clearing the
   * field lets a later prepare build a new recorder.
   */
  private void releaseRecord() {
    stopThread();
    if (audioRecord != null) {
      try {
        audioRecord.stop();
      } catch (Exception e) {
        e.printStackTrace();
        notifier.notify(8, false,
            "event : audio record stop failed");
      }
      try {
        audioRecord.release();
      } catch (Exception e) {
        e.printStackTrace();
        notifier.notify(8, false,
            "event : audio record release failed");
      }
      audioRecord = null;
      notifier.notify(8, true,
          "event : audio record release success");
    }
  }

  // --------------------------------------  thread loop ----------------------------------------

  /** 录音线程 */
  private class RecordLoop implements Runnable {

    /**
     * One flag per loop instance that is never reset, so a stopped loop cannot run again and
     * createThread makes a new one.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);

    public RecordLoop() {
    }

    /** 设置停止状态 */
    synchronized public void requestStop() {
      stopped.compareAndSet(false, true);
    }

    /** 读取数据 */
    private void readChunk() {
      // Skips the read once a stop is requested or the recorder or buffer is gone, which lets the
      // loop exit between chunks.
      if (audioRecord == null || buffer == null || stopped.get()) {
        return;
      }
      int read = audioRecord.read(buffer, 0, readSize);
      if (read > 0) {
        // The buffer is cloned because delivery happens later on the main thread while this thread
        // overwrites the buffer on the next read. Results of zero or below are dropped, and the
        // timestamp is taken just after the read.
        notifier.notify(4, true, buffer.clone(), 0, read,
            System.nanoTime());
      }
    }

    @Override
    public void run() {
      if (stopped.get()) {
        return;
      }
      while (!stopped.get()) {
        if (stopped.get()) {
          break;
        }
        readChunk();
      }
    }
  }

  // ----------------------------------------- init  ---------------------------------------------
  private void createThread() {
    // The new thread is only created here, not started; startThread starts it.
    if (recordLoop != null && recordThread != null) {
      recordLoop.requestStop();
      recordThread.interrupt();
    }
    if (recordThread != null) {
      try {
        recordThread.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    recordLoop = new RecordLoop();
    recordThread = new Thread(recordLoop);
    recordThread.setName("Audio_Record_Thread");
  }

  private void initNotifier() {
    if (notifier == null) {
      notifier = new MainThreadNotifier();
    }
  }

  /**
   * A failure is only logged and leaves handler null.
   */
  private void initHandler() {
    try {
      if (handlerThread == null) {
        handlerThread = ThreadManager.getInstance().obtainHandlerThread("TVK_AudCap");
        handler = new AudioHandler(handlerThread.getLooper());
      }
    } catch (Throwable throwable) {
      Log.e("audio_record", "create handler failed");
    }
  }

  // ----------------------------------------- internal class  ---------------------------------------------

  /** notifier 主线程回调 */
  private static class MainThreadNotifier extends TVKObservable {

    /**
     * Bound to the main looper at construction, so observer callbacks run on the main thread in
     * the order they were posted.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    synchronized public void notify(final int eventType, final Object... eventArgs) {
      // Posting instead of calling lets notify return at once, so observers never run on the
      // recording or handler thread.
      mainHandler.post(createEventTask(eventType, eventArgs));
    }

    private Runnable createEventTask(final int eventType, final Object... eventArgs) {
      return (new Runnable() {

        @Override
        public void run() {
          // The base class notify does the actual dispatch, called from inside the posted task.
          MainThreadNotifier.super.notify(eventType, eventArgs);
        }
      });
    }
  }

  private class AudioHandler extends Handler {

    AudioHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      // Codes without a case, including 3 and 4, are ignored.
      switch (msg.what) {
        case 1:
          openMic((AudioParams) msg.obj);
          break;
        case 2:
          startThread();
          break;
        case 5:
          stopThread();
          break;
        case 6:
          releaseRecord();
          break;
        default:
          break;
      }
    }
  }

  private static class AudioCaptureHolder {

    private static AudioCapture instance = new AudioCapture();
  }
}
