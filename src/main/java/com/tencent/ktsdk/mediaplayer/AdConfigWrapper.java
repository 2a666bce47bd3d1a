/*
 * Adapts the ad SDK to the KTTV_IAdConfig interface used by the player layer. Playback state is
 * read from the IAdConfig handed in at construction. The service handler and the VIP countdown
 * switch are written to the AppAdConfig singleton instead of the wrapped instance.
 * setAdServiceHandler builds a TadServiceHandler with two active paths: QR code rendering, and
 * forwarding ad status strings to the caller's KTTV_IAdTadServiceHandler. Its remaining overrides
 * do nothing or return null, 0 or false.
 */
package com.tencent.ktsdk.mediaplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import com.tencent.adcore.view.AdServiceListener;
import com.tencent.ktsdk.common.common.QRCodeUtils;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IAdConfig;
import com.tencent.tads.main.AppAdConfig;
import com.tencent.tads.main.IAdConfig;
import com.tencent.tads.view.CommonLPTitleBar;
import com.tencent.tads.view.TadServiceHandler;

public class AdConfigWrapper implements KTTV_IAdConfig {
    /**
     * Read only by isPlayingAd; the other methods go through AppAdConfig.getInstance() instead of
     * this reference.
     */
    private IAdConfig adConfig;

    public AdConfigWrapper(IAdConfig adConfig) {
        this.adConfig = adConfig;
    }

    @Override
    public void setAdServiceHandler(final KTTV_IAdTadServiceHandler handler) {
        // A new anonymous handler is built on every call and captures the given handler, so a
        // later call with a different handler installs a different adapter rather than updating
        // this one.
        TadServiceHandler tadServiceHandler = new TadServiceHandler() {
            // Login panel requests, login status (null) and login listener registration are
            // answered with no action, so the ad layer receives no login service through this
            // handler.
            @Override
            public void showLoginPanel(Activity activity, String s, String s1) {

            }

            @Override
            public String getLoginStatus() {
                return null;
            }

            @Override
            public void registerLoginStatusListener(AdServiceListener adServiceListener) {

            }

            @Override
            public void unregisterLoginStatusListener(AdServiceListener adServiceListener) {

            }

            // Download start does nothing, and getDownlooadStatus below always answers 0 whatever
            // the arguments.
            @Override
            public void startDownload(Context context, String s, String s1, int i, String s2, String s3, final String s4, String s5, Bitmap bitmap, boolean b) {

            }

            @Override
            public int getDownlooadStatus(Context context, String s, String s1) {
                return 0;
            }

            @Override
            public int informAdFree(Context context, int i, int i1) {
                return 0;
            }

            // The share panel and both shareToWX methods ignore their arguments and never call
            // back the supplied AdServiceListener.
            @Override
            public void showSharePanel(Activity activity, String s, String s1, String s2, String s3, boolean b, AdServiceListener adServiceListener) {

            }

            @Override
            public void shareToWXFriend(Activity activity, String s, String s1, String s2, String s3, AdServiceListener adServiceListener) {

            }

            @Override
            public void shareToWXTimeLine(Activity activity, String s, String s1, String s2, String s3, AdServiceListener adServiceListener) {

            }

            @Override
            public void gotoGooglePlay(Activity activity, String s) {

            }

            // Width, height, margin and url are passed straight to QRCodeUtils.createImage, and
            // its Bitmap is returned to the ad layer unchanged.
            @Override
            public Bitmap generateQRCode(int width, int height, int margin, String url) {
                return QRCodeUtils.createImage(width,height, margin, url);
            }

            // Each status string is logged, then forwarded to the caller's handler; when
            // setAdServiceHandler was given null, the status is only logged.
            @Override
            public void onTadStatusUpdate(String action) {
                TVCommonLog.i("KTTV_IAdConfigInstance", "### setAdServiceHandler-->onTadStatusUpdate, status: " + action);
                if (handler != null) {
                    handler.onTadStatusUpdate(action);
                }
            }

            @Override
            public void scanQRCode(Activity activity, AdServiceListener adServiceListener) {

            }

            @Override
            public void showProgressBar(Activity activity, AdServiceListener adServiceListener) {

            }

            @Override
            public void hideProgressBar(Activity activity) {

            }

            // Permission checks answer false, and requestPermission never invokes its listener, so
            // code waiting on that listener gets no callback.
            @Override
            public boolean checkPermission(Context context, String s) {
                return false;
            }

            @Override
            public void requestPermission(Activity activity, String s, AdServiceListener adServiceListener) {

            }

            @Override
            public void processAfterWebviewCreated() {

            }

            // generateAdLoadingService, showCustomDialog, customTitleBar, getExtendInfo,
            // createUriFromVid and fetchMid all return null, so the ad layer gets no loading
            // service, dialog or title bar from this handler.
            @Override
            public TadServiceHandler.LoadingService generateAdLoadingService() {
                return null;
            }

            @Override
            public void resumeActivity(Activity activity) {

            }

            @Override
            public void pauseActivity(Activity activity) {

            }

            @Override
            public boolean handleIntentUri(Context context, String targetUrl) {
                return false;
            }

            @Override
            public Dialog showCustomDialog(Activity activity, String title, String message, DialogInterface.OnClickListener onClickListenerPositive, String confirmBtn, DialogInterface.OnClickListener onClickListenerNegative, DialogInterface.OnCancelListener onCancelListener) {
                return null;
            }

            @Override
            public CommonLPTitleBar customTitleBar(Context activity) {
                return null;
            }

            @Override
            public Object getExtendInfo(String s) {
                return null;
            }

            @Override
            public String createUriFromVid(String s) {
                return null;
            }

            @Override
            public String fetchMid(Context activity) {
                return null;
            }
        };
        TVCommonLog.i("KTTV_IAdConfigInstance", "### setAdServiceHandler");
        AppAdConfig.getInstance().setAdServiceHandler(tadServiceHandler);
    }

    @Override
    public boolean isPlayingAd() {
        // Delegates to the instance given at construction; KTTV_SDKMgrInstance only builds this
        // wrapper with a non-null IAdConfig.
        return adConfig.isPlayingAd();
    }

    @Override
    public void setEnableVipCountdown(boolean isEnable) {
        TVCommonLog.i("KTTV_IAdConfigInstance", "### setEnableVipCountdown: " + isEnable);
        // Any Throwable from the ad SDK, Errors included, is logged and swallowed, so the caller
        // cannot tell whether the switch was applied.
        try {
            AppAdConfig.getInstance().setEnableVipCountdown(isEnable);
        } catch (Throwable tr) {
            TVCommonLog.e("KTTV_IAdConfigInstance", "### setEnableVipCountdown ex: " + tr.toString());
        }
    }
}
