/*
 * Drives the recorder controller through Robolectric's camera, microphone and main looper, and
 * checks what reaches the listener, the camera parameters, the effects composition and the files
 * written. setUp registers two cameras and a microphone source that sleeps as long as real capture
 * would. It then hooks a listener that turns each callback into a string on a queue. Tests read
 * that queue in order through next(), so the exact sequence of callbacks is part of what is
 * asserted. cameraFrame() needs startPreview() first, because it reads the engine's input texture,
 * and tearDown releases the recorder and pumps the looper so late events can land.
 */
package com.tencent.qqlive.multimedia.tvkeditor.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;

import com.tencent.qqlive.multimedia.TVKSDKMgr;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig.PlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.wrapper.AuthWrapper;
import com.tencent.qqlive.multimedia.tvkeditor.record.api.ITVKAudioRecord;
import com.tencent.qqlive.multimedia.tvkeditor.record.api.ITVKCameraView;
import com.tencent.qqlive.multimedia.tvkeditor.record.api.ITVKMediaRecordListener;
import com.tencent.qqlive.multimedia.tvkeditor.record.api.ITVKVisionWidget;
import com.tencent.qqlive.multimedia.tvkeditor.record.api.TVKRecordCommon;
import com.tencent.qqlive.multimedia.tvkeditor.record.camera.CameraDevice;
import com.tencent.qqlive.multimedia.tvkeditor.record.common.TVKRecordLogReporter;
import com.tencent.qqlive.multimedia.tvkeditor.record.encode.EncodeTypes;
import com.tencent.qqlive.multimedia.tvkeditor.record.encode.MediaEncoderMgr;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.MonetProcessMgr;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative.ITVKMonetNativeCallback;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative.TVKMonetComposition;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative.TVKMonetEffect;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative.TVKMonetLayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import testsupport.Mp4Fixture;
import testsupport.SdkFixture;

/**
 * The recorder on the host's devices as Robolectric gives them (Camera, AudioRecord, MediaCodec),
 * the effects engine and encoder stand-ins. Robolectric's camera and codec move no pixels: a camera
 * frame is the engine input texture's native frame event, posted here as the camera's producer would;
 * the microphone is a source that answers each read after the time it takes to capture (silence).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaRecordTest {
    /** 2048 bytes of 16-bit mono PCM at 44.1 kHz. */
    private static final int MIC_CHUNK = 2048;
    /**
     * One RGBA frame of the upright 240x320 picture at 4 bytes a pixel: 240*320*4 = 307200 bytes.
     * The soft-encoded files are measured in these units.
     */
    private static final int FRAME = 240 * 320 * 4;

    /**
     * Each test gets a fresh directory, used both for output files and as the engine's assets
     * path, and deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Listener callbacks as strings, in arrival order. next() takes them one at a time, so an
     * unexpected extra event shifts every later assertion.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Written by the progress callback and read by the test thread's loops, hence volatile. Zero
     * means no progress has been reported since the last reset.
     */
    private volatile long progressMs;
    private MediaRecordController recorder;
    private CameraView view;

    /** The app's view: its SurfaceTexture is ready from the start. */
    static class CameraView implements ITVKCameraView {
        final SurfaceTexture surface = new SurfaceTexture(0);
        /**
         * The recorder's registrations. Tests copy this list before firing surface callbacks
         * through it by hand.
         */
        final List<ITVKCameraViewCallBack> callbacks = new ArrayList<>();
        /**
         * Holds the size as text and stays null until the recorder calls setFixSize. It is
         * volatile so the test thread sees the write whichever thread makes it.
         */
        volatile String size;

        @Override
        public void addViewCallBack(ITVKCameraViewCallBack callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeViewCallBack(ITVKCameraViewCallBack callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isSurfaceReady() {
            // Always reports a ready surface. The surface-lost test fakes a loss through the
            // registered callbacks instead.
            return true;
        }

        @Override
        public SurfaceTexture getSurfaceTexture() {
            return surface;
        }

        @Override
        public void setFixSize(int width, int height) {
            // Two ints become "WxH" text, e.g. 240 and 320 give "240x320", the string the preview
            // test compares.
            size = width + "x" + height;
        }

        /**
         * Ratio requests are accepted and ignored; no test reads them back.
         */
        @Override
        public void setRatio(int ratioWidth, int ratioHeight) {
        }
    }

    @Before
    public void setUp() {
        // Camera 0 faces front, mounted at 270 degrees, and camera 1 faces back at 90. The first
        // preview is checked against id 0 and switchCamera against id 1.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, back);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // Blocks for as long as capturing this many bytes of 16-bit mono at 44.1 kHz
                    // takes. A 2048-byte read sleeps 2048*1000/88200 = 23 ms after integer
                    // division, so the audio written follows wall time.
                    Thread.sleep(sizeInBytes * 1000L / (44100 * 2));
                } catch (InterruptedException e) {
                    // An interrupted read reports zero bytes rather than a full buffer.
                    return 0;
                }
                return sizeInBytes;
            }
        });
        recorder = new MediaRecordController(context);
        recorder.setMediaRecordListener(new ITVKMediaRecordListener() {
            @Override
            public void onCameraStarted() {
                events.add("camera started");
            }

            // Not queued, so it never sits between the events the tests expect in order.
            @Override
            public void onAudioRecordStarted() {
            }

            @Override
            public void onMediaRecordStart() {
                events.add("record start");
            }

            @Override
            public void onMediaRecordProcess(long ms) {
                progressMs = ms;
            }

            @Override
            public void onMediaRecordComplete() {
                events.add("record complete");
            }

            @Override
            public void onMediaRecordInfo(int what) {
                events.add("info " + what);
            }

            @Override
            public void onMediaRecordError(int model, int code) {
                events.add("error " + model + "." + code);
            }
        });
        view = new CameraView();
    }

    @After
    public void tearDown() throws Exception {
        recorder.release();
        // Gives the main-looper work posted by release 300 ms to run before the next test starts.
        pump(300);
    }

    /** Runs the main looper (where the microphone's events arrive) for a while. */
    private static void pump(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Idles repeatedly rather than once, because work posted from other threads keeps
            // arriving while the time passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    private static void pumpUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Returns quietly when 10 s run out. The assertion after each call is what fails on a
        // timeout.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            pump(20);
        }
    }

    private String next() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        String event = null;
        // Idles the looper between 10 ms polls so events posted to the main thread get delivered.
        // After 10 s it returns null, which fails the caller's assertEquals.
        while (event == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            event = events.poll(10, TimeUnit.MILLISECONDS);
        }
        return event;
    }

    private MonetProcessMgr engine() {
        // Read by field name through reflection, so the controller's field must keep this name or
        // the lookup throws.
        return ReflectionHelpers.getField(recorder, "monetProcess");
    }

    private static Camera camera() {
        // The camera the device singleton holds at this moment. Tests call it again after a switch
        // or restart, when it holds a different camera.
        return ReflectionHelpers.getField(CameraDevice.getInstance(), "camera");
    }

    /** One camera frame into the engine's input texture, 40 ms after the last. */
    private void cameraFrame() throws InterruptedException {
        // Only valid once preview has started the engine, since the input texture comes from it.
        SurfaceTexture input = (SurfaceTexture) engine().getSurfaceTexture();
        // Calls SurfaceTexture's hidden static hook with a weak reference to the texture, the way
        // a producer announces a new frame, so the texture's frame listener runs on the looper.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(input)));
        // Pumping 40 ms both delivers the frame event and spaces frames at 25 per second.
        pump(40);
    }

    private void startPreview() throws InterruptedException {
        TVKRecordCommon.PreviewParams params = new TVKRecordCommon.PreviewParams();
        // 320x180 asked: the camera's nearest is 320x240 (Robolectric's camera has 320x240 and 640x480).
        params.resolution = 180;
        params.assetsPath = folder.getRoot().getPath();
        recorder.startCameraPreview(params, view);
        // Info 0 has to come before the camera start. startPreview fails if either is missing or
        // they come in another order.
        assertEquals("info 0", next());
        assertEquals("camera started", next());
    }

    @Test
    public void cameraPreviewRunsThroughTheEngineOntoTheView() throws Exception {
        startPreview();
        Camera camera = camera();
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals("320x240", camera.getParameters().get("preview-size"));
        // The picture is upright: the view gets the portrait size, the engine draws on its surface.
        assertEquals("240x320", view.size);
        // A non-null surface field shows the engine was given an output to draw on.
        assertNotNull(ReflectionHelpers.getField(engine(), "surface"));

        recorder.stopCameraPreview();
        // Waits up to 10 s for the release before asserting it.
        pumpUntil(() -> shadowOf(camera).isReleased());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void recordingWritesTheEncodedFileAndItsCover() throws Exception {
        startPreview();
        File video = new File(folder.getRoot(), "soft.mp4");
        File cover = new File(folder.getRoot(), "cover.jpg");
        TVKRecordCommon.RecordParams params = new TVKRecordCommon.RecordParams();
        params.videoPath = video.getPath();
        params.coverPath = cover.getPath();
        params.encoder = EncodeTypes.EncodeMode.MODE_SOFT;
        recorder.startRecord(params);
        assertEquals("record start", next());
        // Sends at most 250 frames, about 10 s at 40 ms each, and stops once the file holds three
        // full frames' worth of bytes. The file grows while recording, so its length is the
        // progress measure.
        for (int i = 0; i < 250 && video.length() / FRAME < 3; i++) {
            cameraFrame();
        }
        recorder.stopRecord();
        assertEquals("record complete", next());
        // At least one progress callback fired with a positive time.
        assertTrue(progressMs > 0);
        // The soft encoder's file: the engine's RGBA frames (240x320) and the microphone's chunks.
        long length = video.length();
        assertTrue(length / FRAME >= 3);
        // Takes whole frames off the length and expects the remainder to split into 2048-byte
        // microphone chunks.
        assertEquals(0, length % FRAME % MIC_CHUNK);
        byte[] jpeg = Files.readAllBytes(cover.toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The cover is decoded from the JPEG and has the upright frame size.
        assertEquals(240, picture.getWidth());
        assertEquals(320, picture.getHeight());

        // MediaCodec: the engine hands textures, drawn on the codec's input surface (GL is a
        // stand-in and Robolectric's codec gives no input surface): no encoded frame comes back, the
        // file holds the microphone's chunks.
        progressMs = 0;
        params.videoPath = new File(folder.getRoot(), "hw.mp4").getPath();
        params.encoder = EncodeTypes.EncodeMode.MODE_HARDWARE;
        recorder.startRecord(params);
        assertEquals("record start", next());
        // Progress, not file size, ends this loop. It was reset to zero above and turns nonzero at
        // this recording's first report.
        for (int i = 0; i < 250 && progressMs == 0; i++) {
            cameraFrame();
        }
        recorder.stopRecord();
        assertEquals("record complete", next());
        length = new File(params.videoPath).length();
        assertTrue(length > 0);
        // Only microphone chunks were written, so the length is a whole multiple of 2048.
        assertEquals(0, length % MIC_CHUNK);
    }

    @Test
    public void cameraControlsReachTheCamera() throws Exception {
        startPreview();
        // This camera zooms (to 30) and has a torch, as a device reports it.
        Camera.Parameters parameters = camera().getParameters();
        // These are set on the object getParameters returned, and the flash and focus assertions
        // below read that same object.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "30");
        parameters.set("zoom", "0");
        parameters.set("flash-mode-values", "off,torch");
        parameters.set("flash-mode", "off");

        // 45 is over the max of 30, and the zoom the test waits for is 30.
        recorder.setZoom(45);
        recorder.switchFlash();
        // Tap at (100,200) on a 240x320 view with an area size of 100.
        recorder.setFocusAreas(100f, 200f, 240, 320, 100);
        // Polls because the camera calls take effect after these methods return.
        pumpUntil(() -> recorder.getCameraZoom() == 30);
        assertEquals(30, recorder.getMaxZoom());
        assertEquals(30, recorder.getCameraZoom());
        // The calls are handled in turn: the flash and focus before this zoom.
        recorder.setZoom(10);
        pumpUntil(() -> recorder.getCameraZoom() == 10);
        assertEquals(30, recorder.getMaxZoom());
        assertEquals(10, recorder.getCameraZoom());
        // Torch comes from switchFlash: the mode list set above offers off and torch, and the mode
        // was off.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        // Exactly one area. The expected rect puts the view's y on the camera's x:
        // 200/320*2000-1000 = 250, spanning 200..300 for size 100. The view's x, 100/240*2000-1000
        // ≈ -167, shows on y negated as 166, spanning 116..216.
        assertEquals(1, parameters.getFocusAreas().size());
        // The tap (100,200) on the 240x320 view, turned to the camera's -1000..1000 space.
        assertEquals(new Rect(200, 116, 300, 216), parameters.getFocusAreas().get(0).rect);

        // Switching opens the other id, and the listener sees the same info 0 and camera started
        // pair as for a first preview.
        recorder.switchCamera();
        assertEquals("info 0", next());
        assertEquals("camera started", next());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The back camera as Robolectric gives it does not zoom.
        assertEquals(0, recorder.getMaxZoom());
    }

    @Test
    public void aTapNearTheEdgeFocusesOverTheTap() throws Exception {
        startPreview();
        // The tap (120,8) on the 240x320 view is at -950 in the camera's -1000..1000 space: the area
        // stays in that space and over the tap.
        recorder.setFocusAreas(120f, 8f, 240, 320, 100);
        // The expected rect is x -1000..-900 and y -50..50. The view's y of 8 gives
        // 8/320*2000-1000 = -950 on x, so half the 100 area reaches exactly -1000. The view's x of
        // 120 is the middle, 0 on y.
        pumpUntil(() -> shadowOf(camera()).hasRequestedAutoFocus());
        assertEquals(new Rect(-1000, -50, -900, 50), camera().getParameters().getFocusAreas().get(0).rect);
    }

    @Test
    public void visionEffectsReachTheEngineComposition() throws Exception {
        startPreview();
        ITVKVisionWidget widget = recorder.getVisionWidget();
        final BlockingQueue<String> widgetEvents = new LinkedBlockingQueue<>();
        widget.setOnEventCallBack(new ITVKVisionWidget.IEventCallback() {
            @Override
            public void onEvent(int event, int arg1, int arg2, Object data) {
                widgetEvents.add("event " + event);
            }
        });

        // A second filter replaces the first; a sticker brings its own composition, keeping the filter.
        assertEquals(0, widget.setWidgetParam(1, "{\"type\":1001}", "filters/warm"));
        assertEquals(0, widget.setWidgetParam(1, "{\"type\":1001}", "filters/cold"));
        // Kept to show that the sticker brings in a different composition object.
        TVKMonetComposition preview = engine().getComposition();
        assertEquals(0, widget.setWidgetParam(2, "{\"type\":1002}", "stickers/cat"));
        // Type 3 with an empty config is refused with -1.
        assertEquals(-1, widget.setWidgetParam(3, "", "other"));
        assertNotSame(preview, engine().getComposition());
        Map<String, String> beauty = new HashMap<>();
        beauty.put("whiten", "0.5");
        // Beauty values are passed as strings; "0.5" shows up below as a key frame start value of
        // 0.5.
        assertEquals(0, widget.setBeauty(0, beauty));

        // The sticker keeps a layer of its own; the camera layer has the filter and the beauty.
        assertEquals("stickers/cat", engine().getComposition().getLayerList()[0].mEffectList[0].mEffectName);
        // Layer 1 is the camera layer. Its list holds the filter first, then the beauty.
        TVKMonetEffect[] effects = engine().getComposition().getLayerList()[1].mEffectList;
        assertEquals(2, effects.length);
        assertEquals("filters/cold", effects[0].mEffectName);
        assertEquals("sens_time_beauty", effects[1].mEffectName);
        assertEquals("whiten", effects[1].mEffectParam[0].mParamKey);
        assertEquals(0.5f, effects[1].mEffectParam[0].mKeyFrames[0].mStartValue, 0f);

        // The engine takes the sticker's composition at the next frame and tells the widget.
        cameraFrame();
        // Waits up to 5 s, since the event comes from the engine's frame handling and not from the
        // widget calls above.
        assertEquals("event 1", widgetEvents.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void aStickerKeepsTheBeautyAndAnEmptyStickerTakesItOff() throws Exception {
        startPreview();
        ITVKVisionWidget widget = recorder.getVisionWidget();
        Map<String, String> beauty = new HashMap<>();
        beauty.put("whiten", "0.5");
        assertEquals(0, widget.setBeauty(0, beauty));
        assertEquals(0, widget.setWidgetParam(2, "{\"type\":1002}", "stickers/cat"));
        TVKMonetEffect[] effects = engine().getComposition().getLayerList()[1].mEffectList;
        // No filter was set in this test, so the camera layer under the sticker holds only the
        // beauty.
        assertEquals(1, effects.length);
        assertEquals("sens_time_beauty", effects[0].mEffectName);

        // No config and no path: the default composition, its one layer with the beauty and an empty sticker.
        assertEquals(0, widget.setWidgetParam(2, "", ""));
        // An empty config and path fall back to one layer holding both effects. The names are
        // sorted because their order is not what is checked.
        TVKMonetLayer[] layers = engine().getComposition().getLayerList();
        assertEquals(1, layers.length);
        List<String> names = new ArrayList<>();
        for (TVKMonetEffect effect : layers[0].mEffectList) {
            names.add(effect.mEffectName);
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("sens_time_beauty", "sens_time_sticker"), names);
    }

    @Test
    public void widgetSoundPlaysAsBackgroundMusicIntoTheRecording() throws Exception {
        // The licence endpoint always refuses: this test sets AuthWrapper's state itself, as the
        // music plays on the simple player.
        SdkFixture.awaitLicenceChecks();
        // Saved so the finally block restores the shared static whatever the outcome.
        int authState = AuthWrapper.getState();
        SdkFixture.setStatic(AuthWrapper.class, "state", AuthWrapper.STATE_AUTHORIZED);
        try {
            startPreview();
            // The engine hands the widget's sound, then asks it played once (as its native side calls).
            ITVKMonetNativeCallback engineSide = ReflectionHelpers.getField(engine(), "nativeCallback");
            byte[] sound = Files.readAllBytes(Mp4Fixture.write(folder.newFile("sound.mp4"), 2000, 0, 0, true, false).toPath());
            byte[] name = "bgm.mp4".getBytes();
            // Called directly on the engine's callback object: first the sound bytes with their
            // name, then event 1 naming the same file.
            engineSide.onAudioData(sound, sound.length, name, name.length);
            engineSide.onEvent(1, 1, 0, name);
            File saved = new File(folder.getRoot(), "bgm.mp4");
            // The sound is saved under its name in the assets folder. Waiting for the full length
            // keeps the comparison off a half-written file.
            pumpUntil(() -> saved.length() >= sound.length);
            assertEquals(sound.length, saved.length());

            // With music loaded the microphone stays off: the recording's audio is the music's PCM
            // (the engine stand-in's 40 ms blocks of 44.1 kHz stereo).
            File video = new File(folder.getRoot(), "music.mp4");
            TVKRecordCommon.RecordParams params = new TVKRecordCommon.RecordParams();
            params.videoPath = video.getPath();
            params.encoder = EncodeTypes.EncodeMode.MODE_SOFT;
            recorder.startRecord(params);
            assertEquals("record start", next());
            pumpUntil(() -> video.length() > 0);
            recorder.stopRecord();
            assertEquals("record complete", next());
            assertTrue(video.length() > 0);
            // The length is whole 7056-byte blocks: 40 ms at 44.1 kHz is 1764 samples, and times 2
            // channels and 2 bytes that is 7056.
            assertEquals(0, video.length() % 7056);
        } finally {
            SdkFixture.setStatic(AuthWrapper.class, "state", authState);
        }
    }

    @Test
    public void audioOnlyRecorderWritesTheMicrophone() throws Exception {
        // A separate recorder whose own listener feeds the same event queue.
        AudioOnlyRecorder audio = new AudioOnlyRecorder(context);
        audio.setAudioRecordListener(new ITVKAudioRecord.TVK_AudioRecordListener() {
            @Override
            public void onMediaRecordStart() {
                events.add("record start");
            }

            @Override
            public void onMediaRecordComplete() {
                events.add("record complete");
            }

            @Override
            public void onMediaRecordError(int model, int code) {
                events.add("error " + model + "." + code);
            }
        });
        // An empty path is refused with error 100.101 and no start event.
        audio.startRecord("");
        assertEquals("error 100.101", next());
        // An output the encoder cannot open: its failure is told, and the recorder goes on.
        audio.startRecord(new File(folder.getRoot(), "missing/voice.aac").getPath());
        assertEquals("error 300.304", next());

        File file = new File(folder.getRoot(), "voice.aac");
        // The same recorder then records to a valid path, so the two failures left it usable.
        audio.startRecord(file.getPath());
        assertEquals("record start", next());
        // Waits for the first bytes so the stop does not come before anything was written.
        pumpUntil(() -> file.length() > 0);
        audio.stopRecord();
        assertEquals("record complete", next());
        assertTrue(file.length() > 0);
        // Only microphone chunks reach the file, each 2048 bytes.
        assertEquals(0, file.length() % MIC_CHUNK);
        // Released here because tearDown only releases the shared recorder.
        audio.release();
    }

    @Test
    public void recordErrorsAreReportedByTheirCodes() throws Exception {
        final BlockingQueue<Map<String, String>> reports = new LinkedBlockingQueue<>();
        // Reports are collected through the SDK's global listener, which is cleared in finally.
        TVKSDKMgr.setOnLogReportListener(new TVKSDKMgr.OnLogReportListener() {
            @Override
            public void onLogReport(Map<String, String> reportInfos) {
                reports.add(reportInfos);
            }
        });
        // Reporting is on, with 100.101 and 200.204 as the listed codes.
        PlayerConfig.report_log_enable.setValue(true);
        PlayerConfig.upload_log_errcode.setValue("100.101,200.204");
        try {
            // A recording without a path is refused, told and reported.
            startPreview();
            // A default RecordParams has no video path. It is refused with 100.101, and the report
            // carries that code and a logic-error label.
            recorder.startRecord(new TVKRecordCommon.RecordParams());
            assertEquals("error 100.101", next());
            // Waits up to 5 s for the report to be queued.
            Map<String, String> report = reports.poll(5, TimeUnit.SECONDS);
            assertEquals("100.101", report.get("errcode"));
            assertEquals("RecordError:LogicError", report.get("error"));

            // Listed codes only; or, upload_log_in_sets off, all but the listed ones.
            TVKRecordLogReporter.logReport(300, 301, 2);
            // With sets on, the unlisted 300.301 just above went unreported. Turning sets off
            // inverts the list: 200.204 is now dropped and 300.301 is sent.
            PlayerConfig.upload_log_in_sets.setValue(false);
            TVKRecordLogReporter.logReport(200, 204, 2);
            TVKRecordLogReporter.logReport(300, 301, 2);
            // A sample of 0 drops 300.302 even though it is unlisted, so one report is left in the
            // queue.
            PlayerConfig.report_log_sample.setValue(0);
            TVKRecordLogReporter.logReport(300, 302, 2);
            // poll() does not wait, so that report has to be queued already.
            report = reports.poll();
            assertEquals("300.301", report.get("errcode"));
            assertEquals("RecordError:EncodeError", report.get("error"));
            // The third argument to logReport shows up as the encoder field.
            assertEquals("2", report.get("encoder"));
            assertTrue(reports.isEmpty());
        } finally {
            // Each changed setting is put back: no listener, reporting off, an empty code list,
            // sets on and a sample of 100.
            TVKSDKMgr.setOnLogReportListener(null);
            PlayerConfig.report_log_enable.setValue(false);
            PlayerConfig.upload_log_errcode.setValue("");
            PlayerConfig.upload_log_in_sets.setValue(true);
            PlayerConfig.report_log_sample.setValue(100);
        }
    }

    @Test
    public void losingTheViewEndsTheRecordingAndItsReturnRestartsThePreview() throws Exception {
        // Not previewing: a recording is not started.
        TVKRecordCommon.RecordParams params = new TVKRecordCommon.RecordParams();
        params.videoPath = new File(folder.getRoot(), "lost.mp4").getPath();
        // Before startPreview this request yields no event. startPreview's next() calls would fail
        // if one had been queued.
        recorder.startRecord(params);
        startPreview();
        recorder.startRecord(params);
        assertEquals("record start", next());

        Camera camera = camera();
        // Fires the callbacks on a copy of the list, so a callback that removes itself does not
        // change the list being iterated.
        for (ITVKCameraView.ITVKCameraViewCallBack callback : new ArrayList<>(view.callbacks)) {
            callback.onSurfaceDestroy(view.surface);
        }
        // Losing the surface ends the recording, releases the camera and leaves the file on disk.
        assertEquals("record complete", next());
        pumpUntil(() -> shadowOf(camera).isReleased());
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(new File(params.videoPath).exists());

        for (ITVKCameraView.ITVKCameraViewCallBack callback : new ArrayList<>(view.callbacks)) {
            // A new surface brings preview back and starts the info and camera-start pair again.
            callback.onSurfaceCreated(view.surface, 240, 320);
        }
        assertEquals("info 0", next());
        assertEquals("camera started", next());
        // camera() is read again and now returns a camera that is not released.
        assertFalse(shadowOf(camera()).isReleased());
    }

    @Test
    public void framesQueuedBeforeStopAreAllRecorded() throws Exception {
        File video = new File(folder.getRoot(), "queued.mp4");
        EncodeTypes.EncoderConfig config = new EncodeTypes.EncoderConfig();
        config.outputPath = video.getPath();
        config.width = 240;
        config.height = 320;
        config.frameRate = 25;
        config.encoderType = EncodeTypes.EncodeMode.MODE_SOFT;
        config.enableAudio = false;
        MediaEncoderMgr encoder = new MediaEncoderMgr(context);
        // Uses the encoder directly, with no preview or engine: soft mode, video only, 240x320 at
        // 25 fps.
        assertTrue(encoder.prepare(config));
        assertTrue(encoder.start());
        for (int i = 0; i < 10; i++) {
            EncodeTypes.VideoFrame frame = new EncodeTypes.VideoFrame();
            frame.data = new byte[FRAME];
            frame.width = 240;
            frame.height = 320;
            frame.stride = 240 * 4;
            frame.format = 9;
            // Timestamps 40 ms apart, matching 25 fps.
            frame.rawPtsNs = i * 40000000L;
            encoder.queueYuvFrame(frame);
        }
        // stop comes right after the last queue call, so the exact length below shows every queued
        // frame was written.
        encoder.stop();
        encoder.release();
        // 10 frames of 307200 bytes with no audio: 3072000 bytes.
        assertEquals(10L * FRAME, video.length());
    }

    @Test
    public void encoderFailureIsToldAndThePreviewGoesOn() throws Exception {
        startPreview();
        TVKRecordCommon.RecordParams params = new TVKRecordCommon.RecordParams();
        params.encoder = EncodeTypes.EncodeMode.MODE_SOFT;
        // The encoder cannot open its output: its failure ends the start, then is told itself.
        params.videoPath = new File(folder.getRoot(), "missing/video.mp4").getPath();
        // Two errors come in this order, first 300.305 and then 300.304, and no start event.
        recorder.startRecord(params);
        assertEquals("error 300.305", next());
        assertEquals("error 300.304", next());

        params.videoPath = new File(folder.getRoot(), "video.mp4").getPath();
        // With its preview still running, the same recorder accepts a valid path right after the
        // failure.
        recorder.startRecord(params);
        assertEquals("record start", next());
        recorder.stopRecord();
        assertEquals("record complete", next());
    }
}
