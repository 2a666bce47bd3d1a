package com.tencent.ads.view.ui;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * Draws the remote key's icon in place of the character it covers in a hint text.
 */
public class DrawableClickSpan extends ImageSpan {

    /**
     * ImageSpan draws the drawable at its bounds, so those bounds must be set.
     */
    public DrawableClickSpan(Drawable drawable) {
        super(drawable);
    }
}
