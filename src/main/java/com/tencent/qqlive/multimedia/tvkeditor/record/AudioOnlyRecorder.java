/*
 * Records microphone audio into a file through a software encoder, with no video. Public calls
 * post messages to a private handler thread, and that thread runs the matching do-method for each
 * message. If the thread could not be created, the do-methods run on the caller's thread instead.
 * A start prepares and starts the encoder, then registers an observer on the capture singleton and
 * starts capturing. The observer hands each data event to onRecordData, which copies the chunk
 * into a frame and queues it on the encoder. The state field gates these steps: a start is
 * accepted only when idle, while stops and incoming data are handled only while recording.
 */
package com.tencent.qqlive.multimedia.tvkeditor.record;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.tencent.qqlive.multimedia.tvkcommon.utils.ThreadManager;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkeditor.record.audio.AudioCapture;
import com.tencent.qqlive.multimedia.tvkeditor.record.api.ITVKAudioRecord;
import com.tencent.qqlive.multimedia.tvkeditor.record.api.ITVKMediaRecordError;
import com.tencent.qqlive.multimedia.tvkeditor.record.common.TVKObserver;
import com.tencent.qqlive.multimedia.tvkeditor.record.encode.EncodeTypes;
import com.tencent.qqlive.multimedia.tvkeditor.record.encode.MediaEncoderMgr;
import com.tencent.qqlive.multimedia.tvkeditor.record.encode.StatusListener;

/**
 * The recorder moves between two states, idle and recording. It returns to idle on a stop, on a
 * release or on a reported error, and after a stop it can be started again with a new path.
 */
@RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AudioOnlyRecorder implements ITVKAudioRecord
{
    private static final String TAG = "MediaPlayerMgr[TVKMediaRecordOnlyAudio.java]";

    private Context            context;

    /**
     * Created once in the constructor. If creation throws, both this field and handler stay null,
     * and every public call then runs its work directly on the calling thread.
     */
    private HandlerThread      recordThread;
    private RecordHandler      handler;

    /**
     * Receives onMediaRecordStart and onMediaRecordComplete from the do-methods, and errors from
     * callOnError. Release clears it, so callOnError forwards nothing afterwards.
     */
    private TVK_AudioRecordListener listener;

    // MSG
    private static final int MSG_START_RECORD = 0x1;
    /**
     * Codes posted to handler. handleMessage maps each code to its do-method and ignores any other
     * value.
     */
    private static final int MSG_STOP_RECORD  = 0x2;
    private static final int MSG_RELEASE      = 0x3;

    // param
    private RecordParams params;

    // record module
    private MediaEncoderMgr encoder;
    /**
     * Obtained from AudioCapture.getInstance() on the first start and kept across starts. Only
     * doRelease sets it back to null.
     */
    private AudioCapture    audioRecorder;
    /**
     * One observer per recorder, created on the first start and reused, so doRelease removes the
     * same instance that was added.
     */
    private RecordEventObserver observer;

    private static final int RECORD_STATE_IDLE      = 0x1;
    private static final int RECORD_STATE_RECORDING = 0x2;

    /**
     * Changed by the do-methods and reset. onRecordData reads it and drops data unless it equals
     * RECORD_STATE_RECORDING.
     */
    private int state = RECORD_STATE_IDLE;

    public AudioOnlyRecorder(Context ctx)
    {

        context = ctx;
        // A failed thread creation is only logged, so initParams still runs. The only effect is
        // that later calls become synchronous.
        createRecordThread();
        state = RECORD_STATE_IDLE;
        initParams();
        Logger.i(TAG, "record api call : construction");
    }

    @Override
    public void setAudioRecordListener(TVK_AudioRecordListener listener)
    {
        this.listener = listener;
    }

    /**
     * Returns at once when the handler exists. Success or failure is reported only through the
     * listener, and an empty path leads to onMediaRecordError rather than an exception.
     */
    @Override
    public void startRecord(@NonNull String filePath)
    {
        Logger.i(TAG, "start record");
        if (handler != null)
        {
            MessageUtils.sendMessage(handler, MSG_START_RECORD, 0, 0, filePath);
        }
        else
        {
            doStartRecord(filePath);
        }
    }

    @Override
    public void stopRecord()
    {

        Logger.i(TAG, "stop record");
        // Like startRecord, the work is queued on the record thread when there is one, and done
        // here otherwise.
        if (handler != null)
        {
            MessageUtils.sendMessage(handler, MSG_STOP_RECORD, 0, 0, null);
        }
        else
        {
            doStopRecord();
        }
    }

    @Override
    public void release()
    {

        Logger.i(TAG, "release ");
        // After doRelease the handler is null, so any later public call runs its do-method
        // directly on the caller's thread.
        if (handler != null)
        {
            MessageUtils.sendMessage(handler, MSG_RELEASE, 0, 0, null);
        }
        else
        {
            doRelease();
        }
    }

    private class RecordHandler extends Handler
    {

        public RecordHandler(Looper looper)
        {
            super(looper);
        }

        /**
         * Runs on recordThread's looper, so when the handler exists, the queued start, stop and
         * release work all runs on that single thread.
         */
        @Override
        public void handleMessage(Message msg)
        {

            switch (msg.what)
            {
                case MSG_START_RECORD:
                    doStartRecord((String) msg.obj);
                    break;
                case MSG_STOP_RECORD:
                    doStopRecord();
                    break;
                case MSG_RELEASE:
                    doRelease();
                    break;
                default:
                    break;
            }
        }
    }

    // internal function
    private void createRecordThread()
    {

        // The guard keeps a second call from replacing an existing thread or handler.
        if (handler == null && recordThread == null)
        {
            try
            {
                // create handler thread
                recordThread = ThreadManager.getInstance().createHandlerThread("TVK_MARecord");
                // The handler is bound to the new thread's looper, so messages sent to it are
                // handled there.
                handler = new RecordHandler(recordThread.getLooper());
            } catch (Throwable e)
            {
                // The failure is only logged. The handler stays null and the recorder falls back
                // to synchronous calls.
                Logger.e(TAG, "create thread failed, has exception:" + e.toString());
            }
        }
    }

    private void releaseRecordThread()
    {

        try
        {
            if (recordThread != null)
            {
                // ThreadManager is given the handler along with the thread. Both fields are then
                // cleared, so the public methods stop posting messages.
                ThreadManager.getInstance().releaseHandlerThread(recordThread, handler);
                recordThread = null;
            }
            handler = null;
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Order matters here: the encoder is prepared and started before capture begins, so the first
     * chunks already have a running encoder to queue into. A prepare or start failure only logs
     * and returns. State stays idle, the listener is not told, and the encoder object is kept for
     * the next attempt to reuse.
     */
    private void doStartRecord(String filePath)
    {
        // A start while recording is ignored with a log and is not reported to the listener.
        if (state != RECORD_STATE_IDLE)
        {
            Logger.e(TAG, " start record , state is error :" + state);
            return;
        }

        // params check
        if (TextUtils.isEmpty(filePath))
        {
            Logger.e(TAG, "start record , params error");
            // callOnError also runs reset, which stops and releases any capture and encoder left
            // from an earlier run.
            callOnError(ITVKMediaRecordError.MEDIA_RECORD_MODEL_JAVA_LOGIC_ERROR,
                    ITVKMediaRecordError.MEDIA_RECORD_LOGIC_PARAMS_ERROR);
            return;
        }

        Logger.i(TAG, " doStartRecord , current state :" + state + ", filePath:" + filePath);

        // create media encoder
        if (encoder == null)
        {
            // A new encoder is built after each stop, because doStopRecord releases the encoder
            // and sets it to null.
            encoder = new MediaEncoderMgr(context);
        }

        // check param
        if (params == null)
        {
            initParams();
        }

        // configure
        EncodeTypes.EncoderConfig tmpEncoderConfig = buildEncodeParam(params, filePath);

        // prepare encoder
        encoder.setErrorListener(encoderCallback);
        boolean result;
        result = encoder.prepare(tmpEncoderConfig);
        if (!result)
        {
            Logger.e(TAG, " doStartRecord , prepare failed");
            return;
        }

        // start
        result = encoder.start();
        if (!result)
        {
            Logger.e(TAG, " doStartRecord , start failed");
            return;
        }

        if (audioRecorder == null)
        {
            audioRecorder = AudioCapture.getInstance();
        }

        if (observer == null)
        {
            observer = new RecordEventObserver();
        }
        // Registered on every start. doStopRecord leaves it registered, and only doRelease removes
        // it.
        audioRecorder.addObserver(observer);
        // configure
        audioRecorder.prepare(params.audioSource, params.sampleRate, params.bitsPerSample, params.channelCount,
                params.channelConfig, params.bufferSize);

        // start
        audioRecorder.startCapture();
        // Set only after capture starts. onRecordData drops any chunk that arrives before this
        // assignment, because it checks for the recording state.
        state = RECORD_STATE_RECORDING;
        if (listener != null)
        {
            listener.onMediaRecordStart();
        }
    }

    /**
     * Capture is stopped before the encoder, so no new frames are queued into an encoder that is
     * being released. The capture object is only stopped, not released, and stays registered. The
     * encoder is released and set to null, so the next start builds a fresh one.
     */
    private void doStopRecord()
    {
        if (state != RECORD_STATE_RECORDING)
        {
            Logger.e(TAG, " stop record , state is error :" + state);
            return;
        }

        // check status
        if (encoder == null)
        {
            Logger.e(TAG, " stop record , encoder null");
            return;
        }

        Logger.i(TAG, " doStopRecord , current state :" + state);

        // stop capture
        if (audioRecorder != null)
        {
            audioRecorder.stopCapture();
        }

        // release encoder and free resource
        encoder.stop();
        encoder.release();
        encoder = null;

        state = RECORD_STATE_IDLE;

        // The listener hears completion only after the encoder has been stopped and released and
        // state is back to idle.
        if (listener != null)
        {
            listener.onMediaRecordComplete();
        }
    }

    /**
     * Tears things down in this order: reset stops and releases the capture and the encoder, the
     * observer is detached from the capture, and then the record thread is released. Listener and
     * context are cleared last.
     */
    private void doRelease()
    {
        Logger.i(TAG, " doRelease , current state :" + state);

        state = RECORD_STATE_IDLE;
        reset();
        if (audioRecorder != null)
        {
            audioRecorder.removeObserver(observer);
            audioRecorder = null;
        }
        releaseRecordThread();


        listener = null;
        context = null;
    }

    /**
     * Shared by error handling and release. It returns to idle from any state. Unlike
     * doStopRecord, it also releases the capture and does not call onMediaRecordComplete.
     */
    private void reset()
    {
        Logger.i(TAG, " reset , current state :" + state);

        state = RECORD_STATE_IDLE;
        if (audioRecorder != null)
        {
            audioRecorder.stopCapture();
            audioRecorder.release();
        }

        if (encoder != null)
        {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
    }

    /**
     * Turns one PCM chunk from the capture into an encoder frame. A chunk is dropped when the
     * recorder is not recording, when the buffer is null, or when there is no encoder. Channel
     * count and sample rate come from params, so with the defaults each frame says 1 channel at
     * 44100 Hz.
     */
    private void onRecordData(byte[] rawData, int offset, int size, long timeStamp)
    {

        if (state != RECORD_STATE_RECORDING)
        {
            Logger.e(TAG, " onRecordData , audio pcm data , not recording , ignore , current state :" + state);
            return;
        }

        if (rawData == null)
        {
            Logger.e(TAG, "onRecordData, audio data , data is null , ignore");
            return;
        }

        if (encoder == null)
        {
            Logger.e(TAG, " onRecordData, audio data , encoder is null, ignore");
            return;
        }

        Logger.i(TAG, " onRecordData , audio data coming");

        EncodeTypes.AudioFrame audioFrame = new EncodeTypes.AudioFrame();
        // clone copies the whole array, so the queued frame does not share the capture's buffer.
        audioFrame.data = rawData.clone();
        // The capture hands the chunk's offset (0) and size; channels and rate are the capture's.
        audioFrame.size = size;
        audioFrame.channelLayout = params.channelCount;
        audioFrame.sampleRate = params.sampleRate;
        audioFrame.timestamp = timeStamp;

        if (encoder != null)
        {
            encoder.queueAudioFrame(audioFrame);
        }
    }

    /**
     * Every status code from the encoder is treated as an error: it is forwarded under the encoder
     * error model, and the recorder is reset.
     */
    private StatusListener encoderCallback = new StatusListener()
    {
        @Override
        public void onStatus(int errorCode)
        {
            Logger.i(TAG, " encoderFailed, errorCode:" + errorCode);
            callOnError(ITVKMediaRecordError.MEDIA_RECORD_MODEL_ENCODER_ERROR, errorCode);
        }
    };

    /**
     * The listener is told first and reset runs afterwards, so while onMediaRecordError runs, the
     * capture and encoder are still in place.
     */
    private void callOnError(int errorModel, int errorIModel)
    {

        Logger.i(TAG, " callOnError , model:" + errorModel + ", error:" + errorIModel);
        if (listener != null)
        {
            listener.onMediaRecordError(errorModel, errorIModel);
        }
        reset();
    }

    /**
     * Zeroes every field first, then fills in the defaults for the software encoder and the
     * microphone. storePath stays empty, because buildEncodeParam takes the output path from
     * startRecord's argument instead.
     */
    private void initParams()
    {
        if (params == null)
        {
            params = new RecordParams();
        }

        params.resetParams();

        // encoder
        params.codec = EncodeTypes.EncodeMode.MODE_SOFT;

        // audio
        params.audioSource = MediaRecorder.AudioSource.MIC;
        params.sampleRate = 44100;
        params.bitsPerSample = 16;
        params.channelCount = 1;
        params.channelConfig = 2;
        params.bitRate = 32116; // 32k
        // Scales with channel count: 1 channel gives 1 * 2048 = 2048 bytes, and 2 channels would
        // give 4096.
        params.bufferSize = params.channelCount * 2048;

        // file
        params.storePath = "";

        Logger.i(TAG, " record param :" + params.toString());
    }

    /**
     * Builds a fresh encoder config for each start from params. Video is disabled, audio is
     * enabled, and the caller's file path is the output.
     */
    private EncodeTypes.EncoderConfig buildEncodeParam(RecordParams param, String outputPath)
    {
        EncodeTypes.EncoderConfig config = new EncodeTypes.EncoderConfig();

        config.encoderType = param.codec;

        config.audioSampleRate = param.sampleRate;
        config.videoProfile = param.bitsPerSample;
        config.audioChannels = param.channelCount;
        config.audioBitrate = param.bitRate;
        config.audioProfile = param.bufferSize;

        config.outputPath = outputPath;

        // audio only
        config.enableVideo = false;
        config.enableAudio = true;

        return config;
    }

    /**
     * Holds the settings for one recording. initParams fills it, and both the encoder config and
     * the capture's prepare call read from it.
     */
    private class RecordParams
    {
        int     audioSource;
        int     sampleRate;
        int     bitsPerSample;
        int     channelCount;
        int     channelConfig;
        int     bitRate;
        int     bufferSize;

        int     codec;
        String  storePath;

        public void resetParams()
        {
            audioSource = 0;
            sampleRate = 0;
            bitsPerSample = 0;
            channelCount = 0;
            channelConfig = 0;
            bitRate = 0;
            bufferSize = 0;
            codec = 0;
            storePath = "";
        }

        @Override
        public String toString()
        {
            // Values are labelled by position. With the defaults it reads 1ch 44100Hz 32116bps
            // 16cc 2048 b.
            return "Internal Params [Audio codec :" + channelCount + "ch " + sampleRate + "Hz " + bitRate + "bps "
                    + bitsPerSample + "cc " + bufferSize + " b] \nInternal Params [store :" + storePath + "]";
        }
    }

    /**
     * Only event code 4 is acted on. Every other code is just logged with info[0]. For code 4 the
     * varargs are unpacked at indices 1 to 4 as a byte array, an int offset, an int size and a
     * long timestamp. A value of any other type makes the cast throw.
     */
    private class RecordEventObserver implements TVKObserver
    {
        @Override
        public void notify(Object sender, int eventCode, Object... info)
        {
            switch (eventCode)
            {
                case 1:
                    // created
                    Logger.i(TAG, "record event : audio record create success:" + info[0]);
                    break;
                case 2:
                    // opened
                    Logger.i(TAG, "record event : audio record open success:" + info[0]);
                    break;
                case 3:
                    // started
                    Logger.i(TAG, "record event : audio record start success:" + info[0]);

                    break;
                case 4:
                    // data
                    onRecordData((byte[])info[1], (int)info[2], (int)info[3], (long)info[4]);
                    break;
                case 5:
                    // paused
                    Logger.i(TAG, "record event : audio record pause success:" + info[0]);
                    break;
                case 6:
                    // resumed
                    Logger.i(TAG, "record event : audio record resume success:" + info[0]);
                    break;
                case 7:
                    // stopped
                    Logger.i(TAG, "record event : audio record stop success:" + info[0]);
                    break;
                case 8:
                    // closed
                    Logger.i(TAG, "record event : audio record close success:" + info[0]);
                    break;
                default:
                    break;
            }
        }
    }
}
