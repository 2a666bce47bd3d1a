/*
 * Robolectric tests of CountDownView, an ad's countdown badge. Each test builds a view in the
 * order the ad SDK uses (flags, setup, adding it to the ad layer, then layoutForMode) and checks
 * the hint text, the digit format, what hide leaves visible, the margins per mode and where the
 * warning toast sits. ScreenInfo.sWidth is a static shared by all tests, so setUp sets it and
 * tearDown restores the value saved when the test instance was created.
 */
package com.tencent.ads.view.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.tads.service.AdConfigManager;
import com.tencent.tads.utils.ScreenInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class CountDownViewTest {
    /**
     * Read when the test instance is constructed, before setUp changes it.
     */
    private final int screenWidth = ScreenInfo.sWidth;
    private Activity activity;
    private FrameLayout adLayer;

    @Before
    public void setUp() {
        // A 1080p TV screen, with the ad layer over the player as the ad SDK lays it out.
        ScreenInfo.sWidth = 1920;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout player = new FrameLayout(activity);
        adLayer = new FrameLayout(activity);
        player.addView(adLayer);
        activity.setContentView(player);
        // Runs the main looper's pending work so the activity's layout is done before any test
        // starts.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        ScreenInfo.sWidth = screenWidth;
    }

    /** As the ad SDK shows one: flags, the views, into the ad layer, then laid out for the mode. */
    private CountDownView show(boolean showHint, boolean trueView, boolean vip, boolean login, boolean toast,
            int mode) {
        CountDownView view = new CountDownView(activity, showHint);
        view.setViewFlags(trueView, vip, login);
        view.setup(true, toast);
        adLayer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Called last because layoutForMode does nothing for a view that is not yet in a layout
        // (see the loose view below).
        view.layoutForMode(mode);
        return view;
    }

    private static TextView part(CountDownView view, int index) {
        // The view's first child is the countdown row: 0 is the hint, then the separator at 1 and
        // the digits at 2 when the VIP hint is shown.
        return (TextView) ((LinearLayout) view.getChildAt(0)).getChildAt(index);
    }

    @Test
    public void countdownShowsItsDigitsWithTheVipHintAndHides() {
        CountDownView view = show(true, false, false, false, false, 0);
        view.updateCountdown(15);

        TextView hint = part(view, 0);
        TextView digits = part(view, 2);
        assertEquals("按右键开通VIP关闭广告", hint.getText().toString());
        assertEquals("|", part(view, 1).getText().toString());
        assertEquals("15 秒", digits.getText().toString());
        assertTrue(digits.isShown() && hint.isShown());
        // The hint carries exactly one clickable drawable span, and that drawable has been given a
        // nonzero width.
        DrawableClickSpan[] icons = ((Spanned) hint.getText()).getSpans(0, hint.length(), DrawableClickSpan.class);
        assertEquals(1, icons.length);
        assertTrue(icons[0].getDrawable().getBounds().width() > 0);

        // The hint stays; the digits and separator go.
        view.hide();
        // isShown needs every ancestor to be visible, so hide keeps the row itself visible.
        assertTrue(hint.isShown());
        assertEquals(View.GONE, digits.getVisibility());
        assertEquals(View.GONE, part(view, 1).getVisibility());
    }

    @Test
    public void hintFollowsTheFlagsAndTheModeSizedForTheFlatPlayer() {
        CountDownView login = show(true, false, false, true, false, 0);
        assertEquals("按右键登录账号关闭广告", part(login, 0).getText().toString());
        // The 414-pixel player is under 0.3 of the 1920 screen: sizes are for 56 % of it (1075),
        // mode 0 keeps the TV's safe margins, 1 and 2 fixed ones, other modes none.
        assertEquals(20.0F, part(login, 2).getTextSize(), 0.0F);
        FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) login.getLayoutParams();
        // Top, left and right margins are compared as one string, so a failure shows all three.
        assertEquals("30,54,54", margins.topMargin + "," + margins.leftMargin + "," + margins.rightMargin);
        login.layoutForMode(1);
        assertEquals("登录可关闭广告", part(login, 0).getText().toString());
        assertEquals("11,11,11", margins.topMargin + "," + margins.leftMargin + "," + margins.rightMargin);
        login.layoutForMode(3);
        assertEquals("0,0,0", margins.topMargin + "," + margins.leftMargin + "," + margins.rightMargin);
        CountDownView guest = show(true, false, false, false, false, 2);
        assertEquals("VIP可关闭广告", part(guest, 0).getText().toString());

        // A VIP, or a view told to show no VIP hint, gets the plain hint and no separator, and
        // hides whole.
        for (CountDownView plain : new CountDownView[] {show(true, false, true, false, false, 0),
                show(false, false, false, false, false, 0)}) {
            assertEquals("广告剩余: ", part(plain, 0).getText().toString());
            // Only the hint and the digits: no separator child exists.
            assertEquals(2, ((LinearLayout) plain.getChildAt(0)).getChildCount());
            plain.hide();
            // With no separator the whole row goes, not just its digits.
            assertEquals(View.GONE, plain.getChildAt(0).getVisibility());
        }

        // Not yet in a layout, nothing is laid out.
        CountDownView loose = new CountDownView(activity, true);
        loose.setup(true, false);
        loose.layoutForMode(0);
        // The loose view was never added to the ad layer, so the hint keeps its empty text.
        assertEquals("", part(loose, 0).getText().toString());
    }

    @Test
    public void trueViewCountsDownInItsHintAndTheWarningToastStandsLeftOfTheDigits() {
        CountDownView view = new CountDownView(activity, true);
        view.setViewFlags(true, false, false);
        // The remaining time is set before setup, and the first layout puts it into the hint.
        view.setRemainingTime(5);
        view.setup(true, true);
        adLayer.addView(view);
        view.layoutForMode(0);
        assertEquals(" 5 秒后可按右键关闭广告", part(view, 0).getText().toString());

        // At zero the hint drops its count and reads as a plain instruction.
        view.setRemainingTime(0);
        view.updateCountdown(120);
        assertEquals("可按右键关闭广告", part(view, 0).getText().toString());
        assertEquals("120 秒", part(view, 2).getText().toString());
        view.updateCountdown(9);
        // Counts under 10 get a leading zero: 9 shows as 09.
        assertEquals("09 秒", part(view, 2).getText().toString());
        view.updateCountdown(1000);
        // The count 1000 leaves the digits as they were, still 09.
        assertEquals("09 秒", part(view, 2).getText().toString());
        view.layoutForMode(1);
        assertEquals("全屏下可关闭广告", part(view, 0).getText().toString());

        ViewGroup toast = (ViewGroup) view.getChildAt(1);
        TextView tip = (TextView) toast.getChildAt(0);
        assertEquals(AdConfigManager.getInstance().getWarnerToastText(), tip.getText().toString());
        // The toast is laid out left of the view with id 1.
        assertEquals(1, ((RelativeLayout.LayoutParams) toast.getLayoutParams()).getRule(RelativeLayout.LEFT_OF));
        assertFalse(view.hasHintView());

        // Without TrueView the toast's layout has the digits alone.
        CountDownView simple = show(true, false, false, false, true, 0);
        // With the toast but no TrueView, the row holds the digits alone, without hint or
        // separator.
        assertEquals(1, ((LinearLayout) simple.getChildAt(0)).getChildCount());
        assertFalse(simple.hasHintView());
    }

    @Test
    public void warningToastIsLaidOutJustLeftOfTheDigits() {
        CountDownView view = show(true, false, false, false, true, 0);
        view.updateCountdown(15);
        // Runs the queued layout passes so the positions below are real.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        View digits = view.getChildAt(0);
        View toast = view.getChildAt(1);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toast.getLayoutParams();
        // Nonzero lefts show that both views were laid out inside the badge.
        assertTrue(digits.getLeft() > 0 && toast.getLeft() > 0);
        // The toast's right edge sits its own right margin short of the digits' left edge, and the
        // bottoms line up.
        assertEquals(digits.getLeft() - params.rightMargin, toast.getRight());
        assertEquals(digits.getBottom(), toast.getBottom());
    }
}
