package com.tencent.qqlive.multimedia.tvkplayer.plugin.subtitle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.TextView;

/** One line of subtitles: its text drawn over a dark outline, so it reads on any picture. */
public class SubtitleTextView extends TextView {
    private int outlineWidth;
    private boolean outlined;

    public SubtitleTextView(Context context) {
        super(context);
    }

    public void setViewText(String text) {
        setText(text);
    }

    /** The outline's width in px; with style 0 the text has none, else a black one. */
    public void setOutline(int width, int style) {
        outlineWidth = width;
        // Any style other than 0 turns the outline on; a width of 0 still draws none (see onDraw).
        outlined = style != 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // getLayout is null before the first measure; drawing it then would throw.
        if (outlined && outlineWidth > 0 && getLayout() != null) {
            // The layout draws with the text paint: stroked in black first, then the text itself
            // (super.onDraw sets the text colour again).
            Paint paint = getPaint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(outlineWidth);
            paint.setColor(Color.BLACK);
            // save and restore undo the translate, so super.onDraw starts from the canvas as it
            // was given.
            canvas.save();
            // The layout's origin is inside the padding, as TextView offsets it itself; without
            // this the outline would sit up and to the left of the text.
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
            getLayout().draw(canvas);
            canvas.restore();
            // Back to FILL before super.onDraw, or the text itself would also be drawn as a
            // stroke.
            paint.setStyle(Paint.Style.FILL);
        }
        super.onDraw(canvas);
    }
}
