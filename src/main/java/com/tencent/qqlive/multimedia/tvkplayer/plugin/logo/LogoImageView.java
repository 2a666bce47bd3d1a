package com.tencent.qqlive.multimedia.tvkplayer.plugin.logo;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * The view of one logo image. It keeps the bitmap it was given, so the managers that draw logos
 * onto an overlay surface read it back from here.
 */
public class LogoImageView extends ImageView {
    /**
     * Only kept here: setBitmap does not put the bitmap into the ImageView's own drawable.
     */
    private Bitmap bitmap;

    public LogoImageView(Context context) {
        super(context);
        // FIT_XY stretches the image to the view's bounds, so the logo takes the size it is laid
        // out with, whatever the bitmap's aspect.
        setScaleType(ScaleType.FIT_XY);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
