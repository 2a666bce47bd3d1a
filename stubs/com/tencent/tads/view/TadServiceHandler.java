/*
 * Stand-in for the ad SDK's service-handler contract (the ad service is not rebuilt): what the
 * ad SDK asks of the host app.
 */
package com.tencent.tads.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import com.tencent.adcore.view.AdServiceListener;

public interface TadServiceHandler {

    /** A loading indicator the host may give the ad SDK. */
    interface LoadingService {
    }

    void showLoginPanel(Activity activity, String s, String s1);

    String getLoginStatus();

    void registerLoginStatusListener(AdServiceListener listener);

    void unregisterLoginStatusListener(AdServiceListener listener);

    void startDownload(Context context, String s, String s1, int i, String s2, String s3, String s4, String s5,
                       Bitmap bitmap, boolean b);

    int getDownlooadStatus(Context context, String s, String s1);

    int informAdFree(Context context, int i, int i1);

    void showSharePanel(Activity activity, String s, String s1, String s2, String s3, boolean b,
                        AdServiceListener listener);

    void shareToWXFriend(Activity activity, String s, String s1, String s2, String s3, AdServiceListener listener);

    void shareToWXTimeLine(Activity activity, String s, String s1, String s2, String s3, AdServiceListener listener);

    void gotoGooglePlay(Activity activity, String s);

    Bitmap generateQRCode(int width, int height, int margin, String url);

    void onTadStatusUpdate(String action);

    void scanQRCode(Activity activity, AdServiceListener listener);

    void showProgressBar(Activity activity, AdServiceListener listener);

    void hideProgressBar(Activity activity);

    boolean checkPermission(Context context, String s);

    void requestPermission(Activity activity, String s, AdServiceListener listener);

    void processAfterWebviewCreated();

    LoadingService generateAdLoadingService();

    void resumeActivity(Activity activity);

    void pauseActivity(Activity activity);

    boolean handleIntentUri(Context context, String targetUrl);

    Dialog showCustomDialog(Activity activity, String title, String message,
                            DialogInterface.OnClickListener onClickListenerPositive, String confirmBtn,
                            DialogInterface.OnClickListener onClickListenerNegative,
                            DialogInterface.OnCancelListener onCancelListener);

    CommonLPTitleBar customTitleBar(Context context);

    Object getExtendInfo(String s);

    String createUriFromVid(String s);

    String fetchMid(Context context);
}
