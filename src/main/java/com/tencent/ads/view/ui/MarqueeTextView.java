package com.tencent.ads.view.ui;

import android.content.Context;
import android.widget.TextView;

/**
 * The countdown view's one-line warning tip. A marquee only scrolls in a focused view, and the
 * tip never takes focus from the player, so it always counts as focused.
 */
public class MarqueeTextView extends TextView {

    /**
     * The owner is not kept. Only the context reaches TextView.
     */
    public MarqueeTextView(CountDownView owner, Context context) {
        super(context);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
