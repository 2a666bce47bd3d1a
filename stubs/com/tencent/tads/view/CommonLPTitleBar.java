/*
 * Stand-in for the ad SDK's landing-page title bar (the ad service is not rebuilt).
 */
package com.tencent.tads.view;

import android.content.Context;
import android.widget.FrameLayout;

public class CommonLPTitleBar extends FrameLayout {

    public CommonLPTitleBar(Context context) {
        super(context);
    }
}
