/*
 * Builds and resizes a small ad overlay that shows a seconds countdown, with an optional hint line
 * and an optional scrolling warning tip. The caller sets flags with setViewFlags and then calls
 * setup, which builds the countdown row (container id 1) and then the tip (layout id 0) placed to
 * its left. layoutForMode reads the height of this view's grandparent and picks a reference width
 * from it, then sizes text, margins, the rounded background and the hint wording for the given
 * mode. updateCountdown then rewrites one shared SpannableStringBuilder with the new seconds value
 * on each tick, reusing its spans.
 */
package com.tencent.ads.view.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.adcore.utility.AdCoreLog;
import com.tencent.adcore.utility.AdCoreUtils;
import com.tencent.tads.service.AdConfigManager;
import com.tencent.tads.utils.DrawableUtils;
import com.tencent.tads.utils.ScreenInfo;

public class CountDownView extends RelativeLayout {
    private static final String TAG = "CountDown";
    private final int layoutStyle = 1;
    private Context context;
    private LinearLayout container;
    private TextView trueViewHint;
    private TextView separator;
    private TextView hintText;
    private TextView countdownView;
    private SpannableStringBuilder countdownText;
    private TextView marqueeText;
    /**
     * Seconds shown in the true-view hint; set only through setRemainingTime and separate from the
     * value passed to updateCountdown.
     */
    private int remainingSeconds;
    /**
     * When true and the user is not VIP, the hint shows the VIP or login prompt and a separator is
     * added; hide then keeps that hint visible.
     */
    private boolean showVipHint = true;
    // Number of leading digit characters currently held in countdownText
    private int digitCount = 2;
    private boolean isTrueView;
    private boolean isVip;
    private boolean isLogin;
    /**
     * Last mode passed to layoutForMode; updateTrueViewText reads it, so a tick uses the wording
     * of the most recent layout pass.
     */
    private int mode = 1;
    /**
     * Cached from ScreenInfo.sWidth on the first layout pass whose value is not positive; later
     * passes reuse it.
     */
    private int screenWidth;
    private Drawable rightIcon;

    public CountDownView(Context context, boolean showHint) {
        super(context);
        this.context = context;
        this.showVipHint = showHint;
    }

    /**
     * Always reports the touch as handled, so touches on the overlay are not passed on to views
     * behind it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        return true;
    }

    public boolean hasHintView() {
        return this.hintText != null;
    }

    public void setViewFlags(boolean trueView, boolean vip, boolean loggedIn) {
        this.isTrueView = trueView;
        this.isVip = vip;
        this.isLogin = loggedIn;
    }

    /**
     * A non-VIP user with the VIP hint enabled keeps the hint visible and loses only the countdown
     * and separator; every other case hides the whole row. If setup never built the row, nothing
     * changes.
     */
    public void hide() {
        if (this.showVipHint && !this.isVip) {
            if (this.countdownView != null && this.countdownView.getVisibility() == View.VISIBLE) {
                this.countdownView.setVisibility(View.GONE);
            }
            if (this.separator != null && this.separator.getVisibility() == View.VISIBLE) {
                this.separator.setVisibility(View.GONE);
            }
        } else {
            if (this.container != null) {
                this.container.setVisibility(View.GONE);
            }
        }
    }

    public void setRemainingTime(int remaining) {
        this.remainingSeconds = remaining;
    }

    /**
     * The row must be built before the tip is added, because addMarqueeTip anchors the tip to the
     * row only when this view already has a child.
     */
    public void setup(boolean createLayout, boolean addToast) {
        AdCoreLog.debug(TAG, "createUI: trueView=" + this.isTrueView + ",isvip=" + this.isVip);
        if (createLayout) {
            this.buildCountdownLayout(addToast);
        }
        if (addToast) {
            this.addMarqueeTip();
            AdCoreLog.info(TAG, "addWannerToast");
        }
    }

    /**
     * Child order in the row is the true-view hint and separator, or the plain hint and optional
     * separator, then the countdown last. With simple set and no true view, only the countdown is
     * added, and hintText stays null so hasHintView returns false.
     */
    private void buildCountdownLayout(boolean simple) {
        this.container = new LinearLayout(this.context);
        this.container.setOrientation(LinearLayout.HORIZONTAL);
        this.container.setGravity(Gravity.CENTER_HORIZONTAL);

        this.countdownView = new TextView(this.context);
        this.countdownView.setTextColor(Color.WHITE);
        this.countdownView.setText("  ");
        // Id 1 is the anchor that addMarqueeTip uses for its LEFT_OF and ALIGN_BOTTOM rules.
        this.container.setId(1);
        this.countdownView.setGravity(Gravity.CENTER);

        if (this.isTrueView) {
            this.trueViewHint = new TextView(this.context);
            this.trueViewHint.setTextColor(Color.WHITE);
            this.trueViewHint.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            hintParams.gravity = Gravity.CENTER_VERTICAL;
            this.container.addView(this.trueViewHint, hintParams);

            this.separator = new TextView(this.context);
            this.separator.setTextColor(0x4CFFFFFF);
            this.separator.setText("|");
            this.separator.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            sepParams.gravity = Gravity.CENTER_VERTICAL;
            this.container.addView(this.separator, sepParams);
        } else if (!simple) {
            this.hintText = new TextView(this.context);
            this.hintText.setMaxLines(1);
            this.hintText.setEllipsize(TextUtils.TruncateAt.END);
            this.hintText.setTextColor(Color.WHITE);
            this.hintText.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            hintParams.gravity = Gravity.CENTER_VERTICAL;
            this.container.addView(this.hintText, hintParams);

            if (this.showVipHint && !this.isVip) {
                this.separator = new TextView(this.context);
                this.separator.setTextColor(0x4CFFFFFF);
                this.separator.setText("|");
                this.separator.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                sepParams.gravity = Gravity.CENTER_VERTICAL;
                this.container.addView(this.separator, sepParams);
            }
        }

        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        countParams.gravity = Gravity.CENTER_VERTICAL;
        this.container.addView(this.countdownView, countParams);

        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        this.addView(this.container, rootParams);
    }

    /**
     * Padding is 4 dp vertically and 6 dp horizontally, scaled by AdCoreUtils.sDensity, on a
     * translucent black strip.
     */
    private void addMarqueeTip() {
        int topBottom = (int) (4.0F * AdCoreUtils.sDensity);
        int leftRight = (int) (6.0F * AdCoreUtils.sDensity);

        LinearLayout marqueeLayout = new LinearLayout(this.context);
        marqueeLayout.setPadding(leftRight, topBottom, leftRight, topBottom);
        marqueeLayout.setId(0);
        marqueeLayout.setGravity(Gravity.CENTER);
        marqueeLayout.setOrientation(LinearLayout.HORIZONTAL);
        marqueeLayout.setBackgroundColor(0x88000000);

        this.marqueeText = new MarqueeTextView(this, this.context);
        this.marqueeText.setTextColor(Color.WHITE);
        this.marqueeText.setText(AdConfigManager.getInstance().getWarnerToastText());
        this.marqueeText.setSingleLine();
        this.marqueeText.setGravity(Gravity.CENTER);
        this.marqueeText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        marqueeLayout.addView(this.marqueeText);

        RelativeLayout.LayoutParams marqueeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (this.getChildCount() > 0) {
            // Place the tip left of the countdown container (id 1)
            marqueeParams.addRule(RelativeLayout.LEFT_OF, 1);
            marqueeParams.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
        } else {
            marqueeParams.bottomMargin = topBottom;
            marqueeParams.topMargin = topBottom;
        }
        marqueeParams.rightMargin = Math.round(5.0F * AdCoreUtils.sDensity);
        this.addView(marqueeLayout, marqueeParams);
    }

    /**
     * Does nothing but log a warning unless this view has both a parent and a grandparent, because
     * the grandparent's height drives all sizing.
     */
    public void layoutForMode(int mode) {
        if (this.getParent() != null && this.getParent().getParent() != null) {
            this.mode = mode;
            View parentView = (View) this.getParent().getParent();
            int height = parentView.getHeight();
            if (this.screenWidth <= 0) {
                this.screenWidth = ScreenInfo.sWidth;
            }
            AdCoreLog.info(TAG, "resize:" + this.screenWidth + ",h=" + height + "," + mode);

            // Reference width used to scale sizes relative to 1080p
            int width;
            // Worked case: screenWidth 1080 and height 200 gives 200 < 324, so width is 604;
            // height 500 falls in the second tier (500 < 756) and gives 756; taller parents use
            // the full screen width, or the height when the width is unknown.
            if (height < this.screenWidth * 0.3F) {
                width = (int) (this.screenWidth * 0.56F);
            } else if (height < this.screenWidth * 0.7F) {
                width = (int) (this.screenWidth * 0.7F);
            } else if (this.screenWidth > 0) {
                width = this.screenWidth;
            } else {
                width = height;
            }

            // Text size, corner radius, row height and margins are all scaled against the chosen
            // width through AdCoreUtils.getValueRelativeTo1080P, so one reference width keeps the
            // pieces in proportion.
            float textSize = AdCoreUtils.getValueRelativeTo1080P(width, 36);
            int radius = AdCoreUtils.getValueRelativeTo1080P(width, 40);
            AdCoreLog.info(TAG, "resize: " + textSize + ",round=" + radius);

            if (this.countdownView != null) {
                this.countdownView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            int topMargin;
            int sideMargin;
            // Only applies when the row sits in this RelativeLayout with RelativeLayout params; it
            // pins the row to the top right and sets its height and horizontal padding, keeping
            // the existing vertical padding.
            if (this.container != null && this.container.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) this.container.getLayoutParams();
                containerParams.height = AdCoreUtils.getValueRelativeTo1080P(width, 80);
                this.container.setBackgroundDrawable(DrawableUtils.createRoundRectDrawable(0x88000000, radius));
                topMargin = AdCoreUtils.getValueRelativeTo1080P(width, 30);
                sideMargin = this.container.getPaddingTop();
                int padBottom = this.container.getPaddingBottom();
                this.container.setPadding(topMargin, sideMargin, topMargin, padBottom);
                containerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                containerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }

            // Loaded once and cached; its size comes from the cached screen width, not the tier
            // width. It must be set before the hint texts below, which place it in a
            // DrawableClickSpan.
            if (this.rightIcon == null) {
                this.rightIcon = DrawableUtils.loadAssetDrawable("images/ad_right_normal.png", 1.0F);
                int iconSize = (int) (AdCoreUtils.getValueRelativeTo1080P(this.screenWidth, 36) * 1.3F);
                if (this.rightIcon != null) {
                    this.rightIcon.setBounds(0, 0, iconSize, iconSize);
                }
            }

            if (this.trueViewHint != null) {
                this.trueViewHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                this.updateTrueViewText();
            }

            if (this.hintText != null) {
                this.hintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                // The highlight colour spans the login or VIP words and the icon span covers the
                // character at index 1; StyleSpan(1) is bold, matching Typeface.BOLD.
                if (this.showVipHint && !this.isVip) {
                    SpannableString hintStr;
                    if (mode == 0) {
                        if (this.isLogin) {
                            hintStr = new SpannableString("按右键登录账号关闭广告");
                            hintStr.setSpan(new ForegroundColorSpan(Color.argb(0xFF, 0xFF, 0xCC, 0x33)), 3, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            hintStr.setSpan(new DrawableClickSpan(this.rightIcon), 1, 2, 1);
                        } else {
                            hintStr = new SpannableString("按右键开通VIP关闭广告");
                            hintStr.setSpan(new ForegroundColorSpan(Color.argb(0xFF, 0xFF, 0xCC, 0x33)), 3, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            hintStr.setSpan(new DrawableClickSpan(this.rightIcon), 1, 2, 1);
                            hintStr.setSpan(new StyleSpan(1), 5, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        this.hintText.setText(hintStr);
                    } else if (mode == 1) {
                        if (this.isLogin) {
                            hintStr = new SpannableString("登录可关闭广告");
                            hintStr.setSpan(new ForegroundColorSpan(Color.argb(0xFF, 0xFF, 0xCC, 0x33)), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            hintStr = new SpannableString("VIP可关闭广告");
                            hintStr.setSpan(new ForegroundColorSpan(Color.argb(0xFF, 0xFF, 0xCC, 0x33)), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            hintStr.setSpan(new StyleSpan(1), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        this.hintText.setText(hintStr);
                    } else if (mode == 2) {
                        if (this.isLogin) {
                            hintStr = new SpannableString("登录可关闭广告");
                            hintStr.setSpan(new ForegroundColorSpan(Color.argb(0xFF, 0xFF, 0xCC, 0x33)), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            hintStr = new SpannableString("VIP可关闭广告");
                            hintStr.setSpan(new ForegroundColorSpan(Color.argb(0xFF, 0xFF, 0xCC, 0x33)), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            hintStr.setSpan(new StyleSpan(1), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        this.hintText.setText(hintStr);
                    }
                } else {
                    this.hintText.setText("广告剩余: ");
                }
            }

            if (this.separator != null && this.separator.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams sepParams = (LinearLayout.LayoutParams) this.separator.getLayoutParams();
                sepParams.rightMargin = sepParams.leftMargin = AdCoreUtils.getValueRelativeTo1080P(width, 12);
                this.separator.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            if (this.marqueeText != null) {
                this.marqueeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                ViewGroup.LayoutParams marqueeParams = this.marqueeText.getLayoutParams();
                // Height is changed only when the tip text sits in LinearLayout params, which
                // holds after addMarqueeTip added it to its strip.
                if (marqueeParams != null && marqueeParams instanceof LinearLayout.LayoutParams) {
                    marqueeParams.height = AdCoreUtils.getValueRelativeTo1080P(width, 80);
                }
            }

            // Outer margins are applied only when this view sits in a FrameLayout. Mode 0 uses
            // AdCoreUtils safe margins; modes 1 and 2 use fixed scaled values; any other mode
            // clears the margins.
            if (this.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams rootParams = (FrameLayout.LayoutParams) this.getLayoutParams();
                if (mode == 0) {
                    topMargin = AdCoreUtils.getVerticalSafeMargin(width);
                    sideMargin = AdCoreUtils.getHorizontalSafeMargin(width);
                } else if (mode == 1) {
                    topMargin = AdCoreUtils.getValueRelativeTo1080P(width, 20);
                    sideMargin = AdCoreUtils.getValueRelativeTo1080P(width, 20);
                } else if (mode == 2) {
                    topMargin = AdCoreUtils.getValueRelativeTo1080P(width, 18);
                    sideMargin = AdCoreUtils.getValueRelativeTo1080P(width, 18);
                } else {
                    topMargin = 0;
                    sideMargin = 0;
                }
                rootParams.topMargin = Math.round(topMargin);
                rootParams.rightMargin = Math.round(sideMargin);
                rootParams.leftMargin = Math.round(sideMargin);
            }
        } else {
            AdCoreLog.warn(TAG, "resize: no parent");
        }
    }

    /**
     * Callers must check that trueViewHint is not null first. Mode 0 shows a seconds prompt while
     * remainingSeconds is positive and a plain prompt otherwise.
     */
    private void updateTrueViewText() {
        AdCoreLog.info(TAG, "updateTrueView: mode =" + this.mode + ",time=" + this.remainingSeconds);
        if (this.mode == 0) {
            String hintText;
            if (this.remainingSeconds > 0) {
                hintText = String.format(" %d 秒后可按右键关闭广告", this.remainingSeconds);
            } else {
                hintText = "可按右键关闭广告";
            }
            SpannableString spannable = new SpannableString(hintText);
            // The icon span is placed on whichever character holds the "右" glyph, so it stays
            // correct as the seconds value changes the string's length.
            int rightIdx = hintText.indexOf("右");
            if (rightIdx >= 0) {
                spannable.setSpan(new DrawableClickSpan(this.rightIcon), rightIdx, rightIdx + 1, 1);
            }
            this.trueViewHint.setText(spannable);
        } else if (this.mode == 1) {
            this.trueViewHint.setText("全屏下可关闭广告");
        } else if (this.mode == 2) {
            this.trueViewHint.setText("全屏下可关闭广告");
        } else {
            this.trueViewHint.setText("全屏下可关闭广告");
        }
    }

    /**
     * Values above 999 are ignored, which keeps the digit slot in countdownText at most three
     * characters wide.
     */
    public void updateCountdown(int seconds) {
        AdCoreLog.info(TAG, "updateCountDownValue: " + seconds + ",trueView=" + this.isTrueView);
        if (seconds <= 999) {
            if (this.isTrueView && this.trueViewHint != null) {
                this.updateTrueViewText();
            }

            if (this.countdownView != null) {
                this.countdownView.setText(this.buildCountdownText(seconds));
            }
        }
    }

    /**
     * Creates the builder once with a two-digit placeholder and bold highlighted spans over the
     * digits, then edits it in place on each call.
     */
    private SpannableStringBuilder buildCountdownText(int seconds) {
        if (this.countdownText == null) {
            this.countdownText = new SpannableStringBuilder("00 秒");
            this.countdownText.setSpan(new ForegroundColorSpan(Color.argb(0xFF, 0xFF, 0xCC, 0x33)), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.countdownText.setSpan(new StyleSpan(1), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.digitCount = 2;
        }
        // Replaces exactly the digits written last time. Example: 120 writes "120 秒" and sets
        // digitCount to 3; a later 99 replaces those three characters with "99" and sets it back
        // to 2; 5 is padded to "05".
        this.countdownText.replace(0, this.digitCount, String.format("%02d", seconds));
        this.digitCount = seconds >= 100 ? 3 : 2;
        AdCoreLog.info(TAG, "countdownText:" + this.countdownText.toString());
        return this.countdownText;
    }
}
