/*
 * Finds the device's cameras once when the class loads and keeps the first back and front camera
 * ids and their sensor orientations in static fields. One shared instance holds the
 * Camera.Parameters read from an opened camera. Its query methods check those parameters for zoom,
 * focus modes, torch, preview sizes and frame-rate ranges, returning false or null on any
 * exception. initIsoValues parses the ISO choices out of the flattened parameters and caches them
 * in static arrays per facing.
 */
package com.tencent.qqlive.multimedia.tvkeditor.record.camera;

import android.hardware.Camera;
import android.util.Log;

import java.util.List;

public class CameraParams {

  /**
   * Each is filled at most once by initIsoValues and then reused for the rest of the process.
   */
  private static String[] backIsoValues;
  private static String[] frontIsoValues;

  private static int cameraCount = 0;
  /**
   * -1 means no camera of that facing was found; in that case its orientation keeps the default of
   * 90.
   */
  private static int backCameraId = -1;
  private static int frontCameraId = -1;
  private static int backOrientation = 90;
  private static int frontOrientation = 90;

  static {
    // Runs when the class is first used, so the camera list is read only once.
    detectCameras();
  }

  public static CameraParams getInstance() {
    return CameraParamsHolder.instance;
  }
  private Camera.Parameters parameters;

  public static boolean hasCamera() {
    return cameraCount > 0;
  }

  public static boolean hasBackCamera() {
    return hasCamera() && backCameraId != -1;
  }

  public static boolean hasFrontCamera() {
    return hasCamera() && frontCameraId != -1;
  }

  public static int getFrontCameraId() {
    return frontCameraId;
  }

  public static int getBackOrientation() {
    return backOrientation;
  }

  public static int getFrontOrientation() {
    return frontOrientation;
  }

  public static int getBackCameraId() {
    return backCameraId;
  }

  public boolean loadParameters(Camera camera) {
    boolean status = false;
    // Cleared first, so a failed read leaves null instead of stale parameters from an earlier
    // camera.
    clearParameters();
    if (camera != null) {
      try {
        this.parameters = camera.getParameters();
      } catch (Exception e) {
        e.printStackTrace();
        this.parameters = null;
      }
      if (this.parameters != null) {
        status = true;
      }
    }
    return status;
  }

  public boolean isZoomSupported() {
    // The query methods expect loadParameters to have succeeded; this assert only checks that when
    // assertions are enabled.
    assert (this.parameters != null);
    try {
      return this.parameters.isZoomSupported();
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  public boolean supportsFocusMode(String flashMode) {
    assert (this.parameters != null);
    try {
      List<String> modes = this.parameters.getSupportedFocusModes();
      // An absent or empty list counts as unsupported.
      if (modes == null || modes.size() == 0) {
        return false;
      }
      return modes.contains(flashMode);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public boolean supportsTorch() {
    assert (this.parameters != null);
    try {
      List<String> modes = this.parameters.getSupportedFlashModes();
      if (modes == null || modes.size() == 0) {
        return false;
      }
      return modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public List<Camera.Size> getSupportedPreviewSizes() {
    assert (this.parameters != null);
    try {
      return this.parameters.getSupportedPreviewSizes();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public Camera.Size getPreferredPreviewSize() {
    assert (this.parameters != null);
    try {
      return this.parameters.getPreferredPreviewSizeForVideo();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public List<int[]> getSupportedPreviewFpsRanges() {
    assert (this.parameters != null);
    try {
      return this.parameters.getSupportedPreviewFpsRange();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public void clearParameters() {
    this.parameters = null;
  }

  // ------------------------- private --------------------------------------
  private static void detectCameras() {
    cameraCount = Camera.getNumberOfCameras();
    // The == -1 checks keep the lowest index of each facing, and the loop stops early once both
    // have been found.
    for (int index = 0; index < cameraCount; ++index) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(index, info);

      if (Camera.CameraInfo.CAMERA_FACING_BACK == info.facing && backCameraId == -1) {
        backCameraId = index;
        backOrientation = info.orientation;
      }

      if (Camera.CameraInfo.CAMERA_FACING_FRONT == info.facing
          && frontCameraId == -1) {
        frontCameraId = index;
        frontOrientation = info.orientation;
      }

      if (frontCameraId != -1 && backCameraId != -1) {
        break;
      }
    }
  }

  public void initIsoValues(final int cameraId) {
    // Returns early when the array for that camera's facing is already cached.
    if (cameraId == getBackCameraId() && backIsoValues != null) {
      Log.i("camera", "back camera iso value already init .");
      return;
    } else if (cameraId == getFrontCameraId() && frontIsoValues != null) {
      Log.i("camera", "front camera iso value already init .");
      return;
    }

    if (parameters == null) {
      //can't get any Camera Parameters
      Log.i("camera", "camera not opened , can not init iso values .");
      return;
    }
    // Keys are tried in order and the first one present wins; the value runs from after the next
    // '=' up to the following ';'. For example, "...;iso-values=auto,100,200;..." yields the array
    // auto, 100, 200.
    final String flattenStr = parameters.flatten();

    String ISO_KEY = null;
    String ISO_STRING = null;
    String MODE = null;

    if (flattenStr.contains("iso-values")) {
      ISO_KEY = "iso-values";
      MODE = "iso";
    } else if (flattenStr.contains("iso-mode-values")) {
      ISO_KEY = "iso-mode-values";
      MODE = "iso";
    } else if (flattenStr.contains("iso-speed-values")) {
      ISO_KEY = "iso-speed-values";
      MODE = "iso-speed";
    } else if (flattenStr.contains("nv-picture-iso-values")) {
      ISO_KEY = "nv-picture-iso-values";
      MODE = "nv-picture-iso";
    }

    if (MODE != null && ISO_KEY != null) {
      ISO_STRING = flattenStr.substring(flattenStr.indexOf(ISO_KEY));
      ISO_STRING = ISO_STRING.substring(ISO_STRING.indexOf("=") + 1);
      if (ISO_STRING.contains(";")) {
        ISO_STRING = ISO_STRING.substring(0, ISO_STRING.indexOf(";"));
      }
    }

    // When no key was found, the id matches neither facing, or the array is already set, the
    // method only logs.
    if (ISO_STRING != null && cameraId == getBackCameraId()
        && backIsoValues == null) {
      Log.i("camera", "back camera iso : " + ISO_STRING);
      backIsoValues = ISO_STRING.split(",");
    } else if (ISO_STRING != null && cameraId == getFrontCameraId()
        && frontIsoValues == null) {
      Log.i("camera", "front camera iso : " + ISO_STRING);
      frontIsoValues = ISO_STRING.split(",");
    } else {
      Log.i("camera", "un support iso , sad");
    }
  }

  /**
   * Lazy holder idiom: the instance is created on the first getInstance call.
   */
  private static class CameraParamsHolder {

    private static CameraParams instance = new CameraParams();
  }
}
