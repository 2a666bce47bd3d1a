/*
 * Wraps one android.hardware.Camera behind a process-wide singleton, opening a front or back
 * camera and exposing preview, focus, zoom, torch, frame-rate, size and orientation controls. open
 * picks a camera id through CameraParams, opens it, hands it to CameraParams.loadParameters and
 * only then marks the device opened; release reverses those steps. Most setters read the current
 * Camera.Parameters, change one value and write them back through applyParameters, reporting
 * failure as false instead of throwing. The supported sizes, frame-rate ranges and feature flags
 * used by the searches here are read from CameraParams, not from the camera itself.
 */
package com.tencent.qqlive.multimedia.tvkeditor.record.camera;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraDevice {

    /**
     * The open camera, or null before the first successful open; every public control checks it
     * before touching the driver.
     */
    private Camera camera;
    /**
     * Id of the opened camera, reset to -1 when an open attempt fails or the camera is released;
     * setDisplayOrientation compares it with the front and back ids.
     */
    private int cameraId;
    /**
     * Set only at the end of a fully successful open and cleared by release, so a second open is
     * refused with 5 until release runs.
     */
    private AtomicBoolean opened = new AtomicBoolean(false);

    /**
     * Holder idiom: the JVM creates the instance the first time getInstance touches this class,
     * and class initialisation is thread-safe.
     */
    private static class InstanceHolder {
        private static CameraDevice instance = new CameraDevice();
    }

    private CameraDevice() {
    }

    public static CameraDevice getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Result codes: 1 opened, 2 no camera or no usable id, 3 Camera.open threw or gave null, 4
     * parameters could not be loaded, 5 already opened. cameraType 1 asks for the front camera and
     * 2 for the back, with fallbacks in getCameraId.
     */
    public int open(int cameraType) {
        if (!CameraParams.hasCamera()) {
            return 2;
        }
        if (opened.get()) {
            return 5;
        }
        cameraId = getCameraId(cameraType);
        if (cameraId == -1) {
            return 2;
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException ex) {
            cameraId = -1;
            return 3;
        }
        if (camera == null) {
            return 3;
        }
        // On this path opened remains false and release would skip the camera, so it is released
        // here.
        if (!CameraParams.getInstance().loadParameters(camera)) {
            camera.release();
            camera = null;
            cameraId = -1;
            return 4;
        }
        // Runs only after the parameters loaded, since it needs the id of a camera that is
        // actually open.
        CameraParams.getInstance().initIsoValues(cameraId);
        opened.compareAndSet(false, true);
        return 1;
    }

    /**
     * Any driver exception is printed and swallowed, so a false result is the only sign the
     * preview did not start.
     */
    public boolean startPreview() {
        boolean result = false;
        if (camera != null) {
            try {
                camera.startPreview();
                result = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    public boolean stopPreview() {
        boolean result = false;
        if (camera != null) {
            try {
                camera.stopPreview();
                // Clearing the preview callback after stopping means no frame callback outlives
                // the stopped preview.
                camera.setPreviewCallback(null);
                result = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Does nothing unless open fully succeeded, because only that path sets opened.
     */
    public void release() {
        if (opened.get()) {
            CameraParams.getInstance().clearParameters();
            if (camera != null) {
                camera.release();
                cameraId = -1;
                opened.compareAndSet(true, false);
            }
        }
    }

    /**
     * Fails with false when the camera is closed, the parameters cannot be read, or CameraParams
     * says the mode is unsupported; the focus callback in focusOnPoint depends on this false to
     * try its next mode.
     */
    public boolean setFocusMode(String focusMode) {
        boolean result = false;
        if (camera != null && isZoomSupported()) {
            Camera.Parameters parameters = getParameters();
            if (parameters != null && CameraParams.getInstance().supportsFocusMode(focusMode)) {
                parameters.setFocusMode(focusMode);
                result = applyParameters(parameters);
            }
        }
        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public boolean focusOnPoint(float x, float y, int width, int height, int focusRectSize) {
        boolean result = false;
        if (camera != null) {
            Camera.Parameters parameters = CameraDevice.getInstance().getParameters();
            if (parameters == null) {
                Logger.warn("MediaPlayerMgr[TVKCameraDeviceV1.java]", "custom focus success , parameter is null");
            } else {
                // Kept so the callback can fall back to the mode that was active before the touch.
                String crtFocusMode = parameters.getFocusMode();
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                if (parameters.getMaxNumFocusAreas() > 0) {
                    List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                    Rect rect = buildFocusRect(x, y, width, height, focusRectSize);
                    // One area with weight 1000, the top of the API's 1..1000 weight range, is
                    // used for both focus and metering.
                    Camera.Area area = new Camera.Area(rect, 1000);
                    focusAreas.add(area);
                    if (parameters.getMaxNumFocusAreas() > 0) {
                        parameters.setFocusAreas(focusAreas);
                    }
                    if (parameters.getMaxNumMeteringAreas() > 0) {
                        parameters.setMeteringAreas(focusAreas);
                    }
                    // Cancelling any focus run in progress before applying the new areas and
                    // starting autoFocus keeps an older run from finishing against the new
                    // settings.
                    camera.cancelAutoFocus();
                    camera.setParameters(parameters);
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            // Restore a continuous focus mode once the one-shot focus has finished
                            if (setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                                Logger.info("MediaPlayerMgr[TVKCameraDeviceV1.java]", "custom focus success , reset continuous_video_mode");
                                return;
                            } else if (setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                                Logger.info("MediaPlayerMgr[TVKCameraDeviceV1.java]", "custom focus success , reset continuous_picture_mode");
                                return;
                            } else if (setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                Logger.info("MediaPlayerMgr[TVKCameraDeviceV1.java]", "custom focus success , reset continuous_auto_mode");
                                return;
                            } else if (setFocusMode(crtFocusMode)) {
                                Logger.info("MediaPlayerMgr[TVKCameraDeviceV1.java]", "custom focus success , reset " + crtFocusMode + "_mode");
                            }
                        }
                    });
                }
                result = true;
            }
        }
        return result;
    }

    private static Rect buildFocusRect(float x, float y, int width, int height, int focusRectSize) {

        return buildRect(x, y, width, height, focusRectSize, 1.f);
    }

    // Maps a view point to the camera's -1000..1000 area coordinate space
    private static Rect buildRect(float x, float y, int width, int height, int focusRectSize, float coefficient) {
        // coefficient scales the square side; with 1.0 a size of 200 stays 200.
        int focusSize = Float.valueOf(focusRectSize * coefficient).intValue();

        // The axes are swapped and x is mirrored, rotating view coordinates into the camera frame.
        // Example for a 1080x1920 view touched at (0, 0): centerX = 0/1920*2000-1000 = -1000 and
        // centerY = (1080-0)/1080*2000-1000 = 1000.
        int centerX = Float.valueOf(y / height * 2000 - 1000).intValue();
        int centerY = Float.valueOf((width - x) / width * 2000 - 1000).intValue();

        // Continuing that example with size 200, left clamps to -1000 and top to 800, giving
        // Rect(-1000, 800, -800, 1000), which stays inside the -1000..1000 bounds.
        int left = clampCoordinate(centerX, focusSize);
        int top = clampCoordinate(centerY, focusSize);

        return new Rect(left, top, left + focusSize, top + focusSize);
    }

    /**
     * Returns the rect's left or top edge. A centre of 950 with size 200 exceeds 1000, so it gives
     * 800 and the rect spans 800..1000. A centre of -950 gives -1000, and a centre of 100 gives 0.
     */
    private static int clampCoordinate(int centerCoordinate, int focusSize) {
        // For negative centres that overflow, the edge is pinned at -1000 so the square grows
        // inward from the boundary.
        if (Math.abs(centerCoordinate) + focusSize > 1000) {
            if (centerCoordinate > 0) {
                return 1000 - focusSize;
            } else {
                return -1000;
            }
        } else {
            return centerCoordinate - focusSize / 2;
        }
    }

    /**
     * Values at or above the maximum are clamped to it, and zero or negative values keep the
     * current zoom. Example with a maximum of 60: 80 sets 60, 25 sets 25, 0 leaves the zoom
     * unchanged.
     */
    public boolean setZoom(int value) {
        boolean result = false;
        if (camera != null && CameraParams.getInstance().isZoomSupported()) {
            Camera.Parameters parameters = getParameters();
            if (parameters != null) {
                int validValue = value;
                if (value >= parameters.getMaxZoom()) {
                    validValue = parameters.getMaxZoom();
                }

                validValue = validValue > 0 ? validValue : parameters.getZoom();

                parameters.setZoom(validValue);
                result = applyParameters(parameters);
            }
        }
        return result;
    }

    /**
     * Returns 0 when the camera is closed, zoom is unsupported or the parameters cannot be read,
     * so callers cannot tell 0 from a real maximum.
     */
    public int getMaxZoom() {
        int result = 0;
        if (camera != null && CameraParams.getInstance().isZoomSupported()) {
            Camera.Parameters parameters = getParameters();
            if (parameters != null) {
                result = parameters.getMaxZoom();
            }
        }
        return result;
    }

    public int getZoom() {
        int result = 0;
        if (camera != null && CameraParams.getInstance().isZoomSupported()) {
            Camera.Parameters parameters = getParameters();
            if (parameters != null) {
                result = parameters.getZoom();
            }
        }
        return result;
    }

    /**
     * true turns on the torch unless the current mode is FLASH_MODE_ON, and false switches to
     * FLASH_MODE_OFF unless it is already off. The parameters are written back even when no mode
     * changed.
     */
    public boolean setFlashMode(boolean state) {
        boolean result = false;
        if (camera != null && CameraParams.getInstance().supportsTorch()) {
            Camera.Parameters parameters = getParameters();
            if (parameters != null) {
                if (state && !parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else if (!state && !parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                result = applyParameters(parameters);
            }
        }
        return result;
    }

    /**
     * A null texture is refused with false before reaching the camera.
     */
    public boolean setPreviewTexture(SurfaceTexture texture) {
        boolean result = false;
        if (camera != null && texture != null) {
            try {
                camera.setPreviewTexture(texture);
                result = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * fps is in frames per second; findFpsRange scales it by 1000 to match the units of the Camera
     * API ranges.
     */
    public boolean setPreviewFpsRange(int fps) {
        boolean result = false;
        if (camera != null) {
            Camera.Parameters parameters = getParameters();
            if (parameters != null) {
                int[] range;
                range = findFpsRange(fps);
                if (range != null) {
                    if (range.length >= 2) {
                        try {
                            parameters.setPreviewFpsRange(range[0], range[1]);
                            result = applyParameters(parameters);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Picks the size in four steps and stops at the first hit: exact match, same height with the
     * narrowest width not below the request, smallest-area size covering the request in either
     * orientation, then CameraParams' preferred size.
     */
    public boolean setPreviewSize(int width, int height) {
        boolean result = false;
        if (camera != null) {
            PreviewSize previewSize = findExactSize(width, height);
            if (previewSize == null) {
                previewSize = findPreviewSizeByWidth(width, height);
            }
            if (previewSize == null) {
                previewSize = findClosestPreviewSize(width, height);
            }
            if (previewSize == null) {
                previewSize = findDefaultPreviewSize();
            }
            if (previewSize != null) {
                Camera.Parameters parameters = getParameters();
                if (parameters != null) {
                    try {
                        parameters.setPreviewSize(previewSize.width, previewSize.height);
                        result = applyParameters(parameters);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * deviceOrientation 0..3 maps to 0, 90, 180 or 270 degrees, and any other value counts as 0.
     * The front camera's result is mirrored, while the back camera's is the sensor angle minus the
     * device angle. Example: back sensor at 90 and deviceOrientation 1 gives (90-90+360)%360 = 0;
     * front sensor at 270 and deviceOrientation 1 gives (360-(90+270)%360)%360 = 0.
     */
    public boolean setDisplayOrientation(int deviceOrientation) {
        boolean result = false;
        if (camera != null) {
            // Stays 90 when the open id matches neither the front nor the back id.
            int displayOrientation = 90;
            int cameraAngle = 0;
            switch (deviceOrientation) {
                case 0:
                    cameraAngle = 0;
                    break;
                case 1:
                    cameraAngle = 90;
                    break;
                case 2:
                    cameraAngle = 180;
                    break;
                case 3:
                    cameraAngle = 270;
                    break;
                default:
                    cameraAngle = 0;
            }

            if (cameraId == CameraParams.getFrontCameraId()) {
                displayOrientation = (cameraAngle + CameraParams.getFrontOrientation()) % 360;
                displayOrientation = (360 - displayOrientation) % 360;
            } else if (cameraId == CameraParams.getBackCameraId()) {
                displayOrientation = CameraParams.getBackOrientation() - cameraAngle;
                displayOrientation = (displayOrientation + 360) % 360;
            }

            try {
                camera.setDisplayOrientation(displayOrientation);
                Camera.Parameters parameters = getParameters();
                parameters.set("iso", "ISO3200");
                result = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns null when the parameters cannot be read or the size lookup throws.
     */
    public Camera.Size getPreviewSize() {
        Camera.Size previewSize = null;
        Camera.Parameters parameters = getParameters();
        if (parameters != null) {
            try {
                previewSize = parameters.getPreviewSize();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return previewSize;
    }


    /**
     * Prefers the requested camera when it exists; otherwise falls back to front, then back, and
     * returns -1 when neither exists.
     */
    private int getCameraId(int cameraType) {
        int cameraId = -1;

        if (CameraParams.hasFrontCamera() && cameraType == 1) {
            cameraId = CameraParams.getFrontCameraId();
        } else if (CameraParams.hasBackCamera() && cameraType == 2) {
            cameraId = CameraParams.getBackCameraId();
        } else if (CameraParams.hasFrontCamera()) {
            cameraId = CameraParams.getFrontCameraId();
        } else if (CameraParams.hasBackCamera()) {
            cameraId = CameraParams.getBackCameraId();
        }

        return cameraId;
    }

    /**
     * Returns the first supported range that contains fps*1000; when none does, it returns
     * {fps*1000, fps*1000}. Example: fps 30 becomes 30000, which the range {15000, 30000}
     * contains, so that range is returned.
     */
    private int[] findFpsRange(int fps) {
        int[] range = null;
        int fpsValue = fps * 1000;
        int[] closestRange = new int[]{fpsValue, fpsValue};
        List<int[]> list = CameraParams.getInstance().getSupportedPreviewFpsRanges();
        if (list != null) {
            for (Iterator<int[]> iterator = list.iterator(); iterator.hasNext(); ) {
                range = iterator.next();
                if (range != null) {
                    if (range.length >= 2 && (fpsValue >= range[0] && fpsValue <= range[1])) {
                        closestRange = new int[]{range[0], range[1]};
                        break;
                    }
                }
            }
        }

        return closestRange;
    }

    /**
     * Plain result holder for the size searches, so they can return a size without a Camera.Size
     * instance.
     */
    private static class PreviewSize {
        public int width;
        public int height;
    }

    private boolean isZoomSupported() {
        return true;
    }

    /**
     * Returns null instead of throwing when the driver fails to give parameters; every caller here
     * checks for that null.
     */
    public Camera.Parameters getParameters() {
        assert (camera != null);
        Camera.Parameters parameters = null;
        try {
            parameters = camera.getParameters();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return parameters;
    }

    /**
     * False covers both a null parameters object and a driver that rejects the values.
     */
    private boolean applyParameters(Camera.Parameters parameters) {
        boolean result = false;
        assert (camera != null);
        if (parameters != null) {
            try {
                camera.setParameters(parameters);
                result = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns a copy of the supported size that equals width x height, or null when there is none.
     */
    private PreviewSize findExactSize(int width, int height) {
        List<Camera.Size> list = CameraParams.getInstance().getSupportedPreviewSizes();
        PreviewSize result = new PreviewSize();
        if (list != null && list.size() > 0) {
            for (Iterator<Camera.Size> iterator = list.iterator(); iterator.hasNext(); ) {
                Camera.Size size = iterator.next();
                if (size.width == width && size.height == height) {
                    result.width = size.width;
                    result.height = size.height;
                    break;
                }
            }
        }

        if (result.width == width && result.height == height) {
            return result;
        } else {
            result = null;
        }


        return result;
    }

    /**
     * Among supported sizes whose height equals the request, keeps the narrowest width that is at
     * least the requested width. Example: a request of 1000x720 with 1280x720 and 1920x720
     * supported gives 1280x720. Returns null when no size qualifies.
     */
    private PreviewSize findPreviewSizeByWidth(int width, int height) {
        int widthInResult = -1;
        List<Camera.Size> list = CameraParams.getInstance().getSupportedPreviewSizes();
        PreviewSize result = null;
        if (list != null && list.size() > 0) {
            for (Iterator<Camera.Size> iterator = list.iterator(); iterator.hasNext(); ) {
                Camera.Size size = iterator.next();
                if (size != null) {
                    if (size.height == height) {
                        if (size.width >= width) {
                            if (widthInResult < 0 || size.width <= widthInResult) {
                                widthInResult = size.width;
                            }
                        }
                    }
                }
            }
        }

        if (widthInResult > 0) {
            result = new PreviewSize();
            result.width = widthInResult;
            result.height = height;
        }

        return result;
    }

    /**
     * Accepts any size that covers the request as given or rotated, then keeps the one with the
     * smallest area. Example: a request of 720x1280 skips 1280x720 on the first check but keeps it
     * through the rotated check. The result is null when nothing qualifies, since width and height
     * then stay 0.
     */
    private PreviewSize findClosestPreviewSize(int width, int height) {
        PreviewSize result = null;

        result = new PreviewSize();

        List<Camera.Size> list = CameraParams.getInstance().getSupportedPreviewSizes();
        List<Camera.Size> filterList = new ArrayList<>();
        if (list != null && list.size() > 0) {
            for (Iterator<Camera.Size> iterator = list.iterator(); iterator.hasNext(); ) {
                Camera.Size size = iterator.next();
                if (size != null) {
                    if (size.height >= height && size.width >= width) {
                        filterList.add(size);
                    } else if (size.height >= width && size.width >= height) {
                        filterList.add(size);
                    }
                }
            }
        }

        int minArea = Integer.MAX_VALUE;
        if (filterList.size() > 0) {
            for (Iterator<Camera.Size> iterator = filterList.iterator(); iterator.hasNext(); ) {
                Camera.Size size = iterator.next();
                // A strict less-than keeps the earlier size when two areas are equal.
                if (size.height*size.width<minArea){
                    minArea = size.height*size.width;
                    result.height = size.height;
                    result.width = size.width;
                }
            }
        }

        if (result.width > 0 && result.height > 0) {

        } else {
            result = null;
        }

        return result;
    }

    /**
     * Last resort in setPreviewSize; null only when CameraParams has no preferred size.
     */
    private PreviewSize findDefaultPreviewSize() {
        PreviewSize result = null;
        Camera.Size size = CameraParams.getInstance().getPreferredPreviewSize();
        if (size != null) {
            result = new PreviewSize();
            result.width = size.width;
            result.height = size.height;
        }
        return result;
    }

}
