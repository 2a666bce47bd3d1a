/*
 * Exposes camera operations through one shared object that forwards each call to the CameraDevice
 * singleton and returns its result as a boolean or a simple value. Callers open a camera by id,
 * apply size, frame rate and orientation, and attach a SurfaceTexture, which also starts preview;
 * they later stop preview and close. Focus, flash and zoom calls pass straight through, except
 * setDefaultFocus, which tries several focus modes in turn.
 */
package com.tencent.qqlive.multimedia.tvkeditor.record.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkeditor.record.api.TVKRecordCommon;

/**
 * Singleton facade over CameraDevice.
 */
public class CameraController {

  public static CameraController getInstance() {
    return CameraControllerHolder.instance;
  }

  private CameraController() {

  }

  /**
   * 会分配camera device
   *
   * @param cameraId 前后摄id
   * @return true:状态正常
   */
  public boolean openCamera(int cameraId) {
    // Opening allocates the camera device; only states 5 and 1 count as usable.
    int state = CameraDevice.getInstance().open(cameraId);
    return state == 5 || state == 1;
  }

  /**
   * 配置分辨率，帧率，方向
   *
   * @param displayOrientation 显示方向
   * @param previewWidth 预览宽度
   * @param previewHeight 预览高度
   * @param fps 预览帧率
   * @return true:配置成功
   */
  public boolean applyCaptureSettings(int displayOrientation, int previewWidth,
      int previewHeight, int fps) {
    // The frame rate is only set if the size was accepted, because && skips the call otherwise.
    // Orientation is always applied, and its outcome does not change the result.
    boolean status = CameraDevice.getInstance().setPreviewSize(previewWidth, previewHeight);
    status = status && CameraDevice.getInstance().setPreviewFpsRange(fps);
    CameraDevice.getInstance().setDisplayOrientation(displayOrientation);
    return status;
  }

  /**
   * 设置预览SurfaceTexture
   *
   * @param previewSurfaceTexture SurfaceTexture引用
   * @return true:开始预览成功
   */
  public boolean setPreviewTexture(SurfaceTexture previewSurfaceTexture) {
    // Preview starts only when the texture was attached; a failed attach returns false without
    // starting preview.
    boolean status = CameraDevice.getInstance().setPreviewTexture(previewSurfaceTexture);
    status = status && CameraDevice.getInstance().startPreview();
    return status;
  }

  // 关闭预览
  public boolean stopPreview() {
    return CameraDevice.getInstance().stopPreview();
  }

  // 释放Camera
  public boolean closeCamera() {
    // Always reports true, since release gives no result here.
    CameraDevice.getInstance().release();
    return true;
  }

  // 设置自动对焦
  public boolean startAutoFocus() {
    return CameraDevice.getInstance().setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
  }

  // 设置自动连续对焦
  public boolean setDefaultFocus() {
    // Tries modes from most to least preferred and stops at the first one the device accepts:
    // continuous video, then continuous picture, then auto. Returns true even when all three fail.
    if (CameraDevice.getInstance().setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
      // supports video and video recording continuous auto focus mode first .
      Logger.log("MediaPlayerMgr[TVKCameraCapture.java]",
          "camera device default focus : set focus mode continuous video success");
    } else if (CameraDevice.getInstance().setFocusMode(
        Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
      // support as photo's continuous auto focus mode.
      Logger.log("MediaPlayerMgr[TVKCameraCapture.java]",
          "camera device default focus : set focus mode continuous picture success");
    } else if (CameraDevice.getInstance().setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO)) {
      //support auto focus mode .
      Logger.log("MediaPlayerMgr[TVKCameraCapture.java]",
          "camera device default focus : set focus mode auto success");
    } else {
      // camera not support auto focus
      Logger.log("MediaPlayerMgr[TVKCameraCapture.java]",
          "camera device default focus : set all focus failed , may be front not support .");
    }

    return true;
  }

  // 设置点击对焦
  @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  public boolean setFocusArea(float touchX, float touchY, int previewWidth, int previewHeight,
      int displayOrientation) {
    return CameraDevice.getInstance()
        .focusOnPoint(touchX, touchY, previewWidth, previewHeight, displayOrientation);
  }

  // 开启关闭闪光灯
  public boolean setTorch(boolean enabled) {
    return CameraDevice.getInstance().setFlashMode(enabled);
  }

  // 调整缩放倍数
  public boolean setZoom(int value) {
    return CameraDevice.getInstance().setZoom(value);
  }

  // 获取当前缩放数值
  public int getZoom() {
    return CameraDevice.getInstance().getZoom();
  }

  // 获取最大缩放数值
  public int getMaxZoom() {
    return CameraDevice.getInstance().getMaxZoom();
  }

  // 获取预览尺寸
  public TVKRecordCommon.Size getPreviewSize() {
    // A missing size becomes 0 x 0, so callers always get a non-null Size.
    Camera.Size size = CameraDevice.getInstance().getPreviewSize();
    TVKRecordCommon.Size result = new TVKRecordCommon.Size();
    if (size == null) {
      result.width = 0;
      result.height = 0;
    } else {
      result.width = size.width;
      result.height = size.height;
    }
    return result;
  }

  /**
   * Lazy holder idiom: the instance is created on the first getInstance call, once.
   */
  private static class CameraControllerHolder {

    private static CameraController instance = new CameraController();
  }
}
