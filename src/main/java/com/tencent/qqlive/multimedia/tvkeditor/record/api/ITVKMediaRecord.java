package com.tencent.qqlive.multimedia.tvkeditor.record.api;

/**
 * The recorder an app creates (MediaRecordController): camera preview through the effects engine,
 * video and audio recording to a file, camera controls and the vision effects. Calls return at once;
 * results come through the ITVKMediaRecordListener.
 */
public interface ITVKMediaRecord {

    /**
     * Returns at once; the result comes as onCameraStarted or onMediaRecordError.
     */
    void startCameraPreview(TVKRecordCommon.PreviewParams previewParams, ITVKCameraView cameraView);

    void stopCameraPreview();

    /**
     * Returns at once; the file goes to recordParams.videoPath, and progress comes through the
     * listener.
     */
    void startRecord(TVKRecordCommon.RecordParams recordParams);

    void stopRecord();

    void switchCamera();

    void switchFlash();

    void setZoom(int zoomRatio);

    void setFocusAreas(float x, float y, int width, int height, int weight);

    void release();

    void setMediaRecordListener(ITVKMediaRecordListener listener);

    void visionWidgetSeek(long pos);

    int getMaxZoom();

    int getCameraZoom();

    ITVKVisionWidget getVisionWidget();
}
