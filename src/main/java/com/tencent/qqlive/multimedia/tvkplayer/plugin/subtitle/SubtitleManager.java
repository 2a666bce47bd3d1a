/*
 * Shows timed subtitles over a video view as a player plugin. onEvent turns player event ids into
 * internal message codes, and EventHandler handles them one at a time on its own handler thread.
 * That thread opens tracks in native parsers (direct or through a download proxy task), swaps in a
 * newly selected track once it reports loaded, and sends load start and end reports to the plugin
 * manager. A background thread polls the player position about every 150 ms, asks the current
 * parser for the text at that time, and posts the lines to the UI thread into two stacked text
 * views. Event 5200 must come first: it creates the handler thread, and until then every event is
 * dropped.
 */
package com.tencent.qqlive.multimedia.tvkplayer.plugin.subtitle;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayManager;
import com.tencent.qqlive.multimedia.tvkcommon.config.SubtitleConfig;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ThreadManager;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamsBuilder;
import com.tencent.qqlive.multimedia.tvkcommon.utils.PlayStatsReporter;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKVideoViewBase;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.logic.DownloadManagerFactory;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.tvsubtitlenative.ITVKSubtitleNativeCallBack;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.tvsubtitlenative.TVKSubtitleNative;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubtitleManager implements PlayerPlugin {
    private Context context;
    /**
     * View that hosts the subtitle layer. Message 1007 replaces it or sets it to null; createViews
     * casts it to ITVKVideoViewBase.
     */
    private ViewGroup container;
    private EventHandler eventHandler;
    /**
     * With previousRoot, keeps the old container and root for the UI-thread removal posted on
     * detach, because the live fields are nulled before that runnable runs.
     */
    private ViewGroup previousContainer;
    /**
     * Outermost subtitle view. Null means no views exist yet: createViews builds only while it is
     * null, and removeViews and detach reset it to null.
     */
    private FrameLayout subtitleRoot;
    private FrameLayout previousRoot;
    /**
     * Bottom-centred frame holding both text views; updateLayout rewrites its margins.
     */
    private FrameLayout subtitleContainer;
    private SubtitleTextView primaryView;
    private SubtitleTextView secondaryView;
    /**
     * Stop flag for the poll thread. Volatile because the handler thread writes it and the poll
     * thread reads it.
     */
    private volatile boolean stopped;
    private Thread subtitleThread = null;
    /**
     * Last player position the poll loop acted on, used to skip unchanged positions and to spot
     * seeks.
     */
    private long lastPosition = 0L;
    /**
     * Output buffer for the native parser. Only the poll thread fills and reads it; longer results
     * are clamped to its 8192 bytes.
     */
    private byte[] subtitleBuffer = new byte[8192];
    /**
     * Language code from getLanguageType (0 to 4); showText uses it to choose line-length limits.
     */
    private int languageType = 0;
    private HandlerThread eventThread;
    private SubtitleListener stateListener;
    /**
     * Receives the load start and end reports through dispatchEvent.
     */
    private PluginManager listener = null;
    private ITVKMediaPlayer mediaPlayer;
    private PlayStatsReporter statReporter = null;
    /**
     * Obtained lazily by startProxyTask and reused for building proxy URLs, error strings and
     * stopping tasks.
     */
    private ITVKPlayManager playManager = null;
    /**
     * Proxy task ids for the current and the pending track. -1 means none, and closeSubtitle stops
     * a task only when the id is positive.
     */
    private int currentTaskId = -1;
    private int selectedTaskId = -1;
    /**
     * Open native parsers keyed by their id. Its monitor guards every use on the poll thread
     * against removal and release in closeSubtitle.
     */
    private Map<Long, TVKSubtitleNative> subtitleNatives = new HashMap();
    /**
     * Id of the parser being displayed, 0 when none. Volatile because the poll thread reads it
     * while the handler thread swaps it.
     */
    private volatile long currentSubtitleId = 0L;
    /**
     * Id of a selected track still waiting for its load result, 0 when nothing is pending.
     */
    private long selectedSubtitleId = 0L;
    private TVKNetVideoInfo.SubTitle currentSubtitle = null;
    private TVKNetVideoInfo.SubTitle selectedSubtitle = null;
    /**
     * Style values are static, so all instances share them and each constructor overwrites them
     * with the current config.
     */
    private static int fontScale;
    private static int fontBaseSize;
    private static int fontSizeStep;
    private static int bottomMarginScale;
    private static int sideMarginScale;
    private static int lineSpacingScale;
    private static int screenWidth;
    private static int maxCharsPos1;
    private static int maxCharsDefault;
    private static int maxCharsPos2;
    private static int maxCharsPos3;

    /**
     * Only stores references and reads style config; views and threads are created later through
     * events. The player argument is cast to ITVKMediaPlayer, so any other type throws
     * ClassCastException.
     */
    public SubtitleManager(Context context, Object player, ViewGroup containerView, TVKNetVideoInfo.SubTitle subTitle, SubtitleListener stateListener, PluginManager listener) {
        this.context = context;
        this.stateListener = stateListener;
        this.mediaPlayer = (ITVKMediaPlayer) player;
        this.container = containerView;
        this.currentSubtitle = subTitle;
        this.listener = listener;
        this.statReporter = new PlayStatsReporter();
        screenWidth = ParseUtils.getScreenWidth(this.context);
        fontScale = SubtitleConfig.Style.fontScale;
        fontBaseSize = SubtitleConfig.Style.fontBaseSize;
        fontSizeStep = SubtitleConfig.Style.fontSizeStep;
        bottomMarginScale = SubtitleConfig.Style.bottomMarginScale;
        sideMarginScale = SubtitleConfig.Style.sideMarginScale;
        lineSpacingScale = SubtitleConfig.Style.lineSpacingScale;
        // A non-positive screen width would break the scale divisions in updateLayout, so the
        // configured default is used instead.
        if (screenWidth <= 0) {
            screenWidth = SubtitleConfig.Style.defaultScreenWidth;
        }

        // Screen width less 200; a 1080-wide screen gives 880.
        maxCharsPos1 = screenWidth - 200;
        maxCharsDefault = SubtitleConfig.Style.maxCharsDefault;
        maxCharsPos2 = SubtitleConfig.Style.maxCharsPos2;
        maxCharsPos3 = SubtitleConfig.Style.maxCharsPos3;
    }

    /**
     * Scales text size and margins to how large the video actually appears. The factor k =
     * (viewWidth/screenWidth) * (videoWidth*viewHeight)/(videoHeight*viewWidth). Primary text is
     * fontScale*k sp, secondary is (fontScale-1)*k sp, and margins are the scale values times k in
     * dp, converted with density.
     */
    private void updateLayout(int viewWidth, int viewHeight, int videoWidth, int videoHeight) {
        if (this.currentSubtitle == null) {
            Logger.warn("MediaPlayerMgr[TVKSubTitleMgr.java]", "updataCalculatePos, subtitle is null.");
        } else if (this.primaryView != null && this.secondaryView != null && viewWidth > 0 && viewHeight > 0 && videoWidth > 0 && videoHeight > 0) {
            float textSize;
            // Cross-multiplied aspect comparison: true when the view is relatively wider than the
            // video, so the picture reaches the view's bottom and only the scaled margin is used.
            if (viewWidth * videoHeight > viewHeight * videoWidth) {
                textSize = fontScale * ((float) viewWidth / (float) screenWidth * ((float) (videoWidth * viewHeight) / (float) (videoHeight * viewWidth)));
                float secondTextSize = (float) (fontScale - 1) * ((float) viewWidth / (float) screenWidth * ((float) (videoWidth * viewHeight) / (float) (videoHeight * viewWidth)));
                float bottomMargin = bottomMarginScale * ((float) viewWidth / (float) screenWidth * ((float) (videoWidth * viewHeight) / (float) (videoHeight * viewWidth)));
                float sideMargin = sideMarginScale * ((float) viewWidth / (float) screenWidth * ((float) (videoWidth * viewHeight) / (float) (videoHeight * viewWidth)));
                // Unit 2 is TypedValue.COMPLEX_UNIT_SP.
                this.primaryView.setTextSize(2, textSize);
                this.secondaryView.setTextSize(2, secondTextSize);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.subtitleContainer.getLayoutParams();
                layoutParams.setMargins((int) (sideMargin * ParseUtils.getDensity(this.context)), 0, (int) (sideMargin * ParseUtils.getDensity(this.context)), (int) (bottomMargin * ParseUtils.getDensity(this.context)));
                this.subtitleContainer.setLayoutParams(layoutParams);
            } else {
                // Example: view 1920x1080, video 1920x800, screen width 1080. Then 1920*800 <
                // 1080*1920 selects this branch and k = 1.778 * 1.35 = 2.4. The extra bottom term
                // is (1080 - 800)/2 = 140, added in view pixels before the whole margin is
                // multiplied by density.
                textSize = fontScale * ((float) viewWidth / (float) screenWidth * ((float) (videoWidth * viewHeight) / (float) (videoHeight * viewWidth)));
                float secondTextSize = (float) (fontScale - 1) * ((float) viewWidth / (float) screenWidth * ((float) (videoWidth * viewHeight) / (float) (videoHeight * viewWidth)));
                // letterboxed video: lift the subtitles by the height of the bottom bar
                float bottomMargin = bottomMarginScale * ((float) viewWidth / (float) screenWidth * ((float) (videoWidth * viewHeight) / (float) (videoHeight * viewWidth))) + ((float) viewHeight - (float) viewWidth / (float) videoWidth * (float) videoHeight) / 2.0F;
                this.primaryView.setTextSize(2, textSize);
                this.secondaryView.setTextSize(2, secondTextSize);
                float sideMargin = (float) viewWidth / (float) screenWidth * ((float) (videoWidth * viewHeight) / (float) (videoHeight * viewWidth)) * (float) sideMarginScale;
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.subtitleContainer.getLayoutParams();
                layoutParams.setMargins((int) (sideMargin * ParseUtils.getDensity(this.context)), 0, (int) (sideMargin * ParseUtils.getDensity(this.context)), (int) (bottomMargin * ParseUtils.getDensity(this.context)));
                this.subtitleContainer.setLayoutParams(layoutParams);
            }

        }
    }

    private void refreshLayout() {
        // Posted to the UI thread because it reads view sizes and changes views. It runs on
        // message 1004, which player event 3000 sends after 300 ms.
        MessageUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup view = SubtitleManager.this.container;
                // The container is null after a detach via message 1007; the refresh is then
                // skipped.
                if (view != null) {
                    SubtitleManager.this.updateLayout(view.getWidth(), view.getHeight(), SubtitleManager.this.mediaPlayer.getVideoWidth(), SubtitleManager.this.mediaPlayer.getVideoHeight());
                }
            }
        });
    }

    /**
     * Inner polling loop. It exits only when stopped is set or the player is null, and the outer
     * loop in startSubtitleThread re-enters it after a one-second pause.
     */
    private void pollSubtitle() {
        while (!this.stopped && this.mediaPlayer != null) {
            long position = this.mediaPlayer.getCurrentPosition();
            // A position that is zero or negative, or unchanged (for example while paused), does
            // not query the parser; the loop just waits 150 ms.
            if (position <= 0L || position == this.lastPosition) {
                try {
                    Thread.sleep(150L);
                } catch (InterruptedException e) {
                    Logger.printException("MediaPlayerMgr[TVKSubTitleMgr.java]", e);
                }

                continue;
            }

            int textLength = -1;
            // The lock is held for the whole parser call so closeSubtitle cannot release the
            // parser mid-call on the handler thread.
            synchronized (this.subtitleNatives) {
                // Null when currentSubtitleId is 0 or already closed; textLength then stays -1 and
                // nothing is drawn.
                TVKSubtitleNative subtitleNative = this.subtitleNatives.get(this.currentSubtitleId);
                // a jump of 1.2s or more is treated as a seek
                if (Math.abs(position - this.lastPosition) >= 1200L) {
                    // Example: lastPosition 5000 and position 9000 differ by 4000, so the parser
                    // is repositioned with no text read. A later 5150 after 5000 differs by 150
                    // and reads text. Positions are scaled by 1000 for the native calls.
                    if (subtitleNative != null) {
                        subtitleNative.subtitleSeekTo(position * 1000L, 0);
                    }

                    this.lastPosition = position;
                    // Skips the sleep, so the next pass runs at once and text for the new position
                    // is fetched as soon as the position moves again.
                    continue;
                }

                this.lastPosition = position;
                if (subtitleNative != null) {
                    // Returns the byte count written into the buffer, or a negative code.
                    textLength = subtitleNative.subtitleText(position * 1000L, 0, this.subtitleBuffer);
                }
            }

            if (textLength < 0) {
                // Only -101 and -102 clear both views; any other negative result leaves the last
                // text on screen.
                switch (textLength) {
                    case -102:
                    case -101:
                        MessageUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (SubtitleManager.this.primaryView != null) {
                                    SubtitleManager.this.primaryView.setViewText("");
                                }

                                if (SubtitleManager.this.secondaryView != null) {
                                    SubtitleManager.this.secondaryView.setViewText("");
                                }

                            }
                        });
                }

                try {
                    Thread.sleep(150L);
                } catch (InterruptedException e) {
                    Logger.printException("MediaPlayerMgr[TVKSubTitleMgr.java]", e);
                }
            } else {
                // Clamps so the String constructor below cannot read past the buffer.
                if (textLength > this.subtitleBuffer.length) {
                    Logger.error("MediaPlayerMgr[TVKSubTitleMgr.java]", "subtitleShow, ret > mSubtitleBuf.length");
                    textLength = this.subtitleBuffer.length;
                }

                // Bytes are decoded with the platform default charset, which is UTF-8 on Android.
                this.showText(new String(this.subtitleBuffer, 0, textLength));

                try {
                    Thread.sleep(150L);
                } catch (InterruptedException e) {
                    Logger.printException("MediaPlayerMgr[TVKSubTitleMgr.java]", e);
                }
            }
        }

    }

    /**
     * Turns one cue into up to two view texts and posts them to the UI thread. It runs on the poll
     * thread.
     */
    private void showText(String text) {
        if (text.startsWith("Dialogue:")) {
            // Keeps whatever follows the fourth comma. "Dialogue:
            // 0,0:00:01.00,0:00:02.00,Default,Hello" becomes "Hello". With fewer than five parts
            // or an empty remainder, the whole line is kept.
            String[] parts = text.split(",", 5);
            if (parts != null && parts.length == 5 && !TextUtils.isEmpty(parts[4])) {
                text = parts[4];
            }
        }

        // top-positioned or styled lines are not rendered; the views are cleared instead
        if (text.startsWith("{\\an8}") || this.hasStyleTag(text)) {
            MessageUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (SubtitleManager.this.primaryView != null) {
                        SubtitleManager.this.primaryView.setViewText("");
                    }

                    if (SubtitleManager.this.secondaryView != null) {
                        SubtitleManager.this.secondaryView.setViewText("");
                    }
                }
            });
            return;
        }

        // Effectively final copy that the anonymous Runnable can capture.
        String displayText = text;
        MessageUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Empty text leaves both views as they are.
                if (!TextUtils.isEmpty(displayText)) {
                    // Turns the literal two-character sequence backslash-N into a real newline
                    // before splitting.
                    String normalized = displayText.replace("\\N", "\n");
                    String[] lines = normalized.split("\n");
                    int maxPosCount = 0;
                    int secondMaxPosCount = 0;
                    // Per-language limits: 1 uses maxCharsDefault for both lines, 2 uses
                    // maxCharsPos3, 3 uses maxCharsPos2. Anything else, including 4 and 0, uses
                    // maxCharsDefault for the first line and maxCharsPos2 for the second.
                    switch (SubtitleManager.this.languageType) {
                        case 1:
                            maxPosCount = maxCharsDefault;
                            secondMaxPosCount = maxCharsDefault;
                            break;
                        case 2:
                            maxPosCount = maxCharsPos3;
                            secondMaxPosCount = maxCharsPos3;
                            break;
                        case 3:
                            maxPosCount = maxCharsPos2;
                            secondMaxPosCount = maxCharsPos2;
                            break;
                        default:
                            maxPosCount = maxCharsDefault;
                            secondMaxPosCount = maxCharsPos2;
                            break;
                    }

                    String firstLine = "";
                    String secondLine;
                    // More than two lines: the first two go to the primary view with HTML
                    // stripped, and the rest goes to the secondary. For "A\nB\nC\nD" the secondary
                    // gets "C\nD", since the substring skips the newline after line two.
                    if (lines.length > 2) {
                        String joinedLines = lines[0] +  "\n" + lines[1];
                        firstLine = stripHtml(joinedLines);
                        secondLine = normalized.substring(joinedLines.length() + 1);
                    } else if (lines.length > 1) {
                        firstLine = lines[0];
                        secondLine = lines[1];
                    } else {
                        secondLine = lines[0];
                    }

                    if (SubtitleManager.this.primaryView != null) {
                        if (TextUtils.isEmpty(firstLine)) {
                            SubtitleManager.this.primaryView.setVisibility(View.INVISIBLE);
                        } else {
                            // An over-long line gets a break at index limit-1, which drops that
                            // character. With limit 20 and 30 characters, 19 stay on the first row
                            // and 10 on the second. The view is set to two lines and ellipsizes
                            // anything beyond.
                            if (firstLine.length() > maxPosCount) {
                                firstLine = replaceCharAt(firstLine, "\n", (maxPosCount - 1));
                                SubtitleManager.this.primaryView.setLines(2);
                            } else {
                                SubtitleManager.this.primaryView.setLines(1);
                            }
                            SubtitleManager.this.primaryView.setVisibility(View.VISIBLE);
                        }
                        SubtitleManager.this.primaryView.setViewText(firstLine);
                    }

                    if (SubtitleManager.this.secondaryView != null) {
                        // Same wrapping rule for the secondary view, using secondMaxPosCount.
                        if (!TextUtils.isEmpty(secondLine) && secondLine.length() > secondMaxPosCount) {
                            SubtitleManager.this.secondaryView.setLines(2);
                            secondLine = replaceCharAt(secondLine, "\n", (secondMaxPosCount - 1));
                        } else {
                            SubtitleManager.this.secondaryView.setLines(1);
                        }
                        SubtitleManager.this.secondaryView.setViewText(secondLine);
                    }
                }
            }
        });
    }

    /**
     * True when any brace-enclosed run such as an override tag occurs anywhere in the text.
     * showText then clears the views instead of drawing. A regex exception is reported as no
     * match.
     */
    private boolean hasStyleTag(String text) {
        try {
            Pattern pattern = Pattern.compile("\\{[^}]*\\}");
            Matcher matcher = pattern.matcher(text);
            return matcher.find();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Strips HTML tags and decodes entities by rendering through Html.fromHtml. API 24 and above
     * needs the explicit legacy mode flag; older versions use the single-argument form.
     */
    public String stripHtml(String htmlString) {
        String result;
        if (Build.VERSION.SDK_INT >= 24) {
            result = Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            result = Html.fromHtml(htmlString).toString();
        }
        return result;
    }

    /**
     * Replaces the single character at replacePos, so "abcd" at 1 becomes "a\ncd". replacePos must
     * be within 0 to length-1 or substring throws.
     */
    public String replaceCharAt(String str, String replacement, int replacePos) {
        return str.substring(0, replacePos) + replacement + str.substring(replacePos + 1, str.length());
    }

    /**
     * Must run on the UI thread. It builds the tree only while subtitleRoot is null, so repeated
     * posts do not stack views.
     */
    private void createViews(Context context) {
        if (this.subtitleRoot == null) {
            this.subtitleRoot = new FrameLayout(context);
            this.subtitleContainer = new FrameLayout(context);
            LinearLayout textLayout = new LinearLayout(context);
            this.primaryView = new SubtitleTextView(context);
            this.primaryView.setLines(1);
            this.primaryView.setEllipsize(TextUtils.TruncateAt.END);
            // Gravity 17 is Gravity.CENTER and colour -1 is opaque white. The 14 sp and 13 sp
            // sizes are defaults until updateLayout rescales them.
            this.primaryView.setGravity(17);
            this.primaryView.setTextColor(-1);
            this.primaryView.setOutline(5, 1);
            this.primaryView.setTextSize(2, 14.0F);
            this.primaryView.setViewText("");
            this.secondaryView = new SubtitleTextView(context);
            this.secondaryView.setLines(1);
            this.secondaryView.setEllipsize(TextUtils.TruncateAt.END);
            this.secondaryView.setGravity(17);
            this.secondaryView.setTextColor(-1);
            this.secondaryView.setOutline(5, 1);
            this.secondaryView.setTextSize(2, 14.0F - 1.0F);
            this.secondaryView.setViewText("");
            textLayout.setOrientation(LinearLayout.VERTICAL);
            textLayout.addView(this.primaryView);
            textLayout.addView(this.secondaryView);
            this.subtitleContainer.addView(textLayout);
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height. Gravity 81 is BOTTOM |
            // CENTER_HORIZONTAL, with starting margins of 100 dp at the sides and 19 dp at the
            // bottom.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
            params.setMargins((int) (100.0F * ParseUtils.getDensity(context)), 0, (int) (100.0F * ParseUtils.getDensity(context)), (int) (19.0F * ParseUtils.getDensity(context)));
            params.gravity = 81;
            this.subtitleRoot.addView(this.subtitleContainer, params);
            // Attaches to the container's mid layout when it exposes one, and directly to the
            // container otherwise; removeViews and detach follow the same choice.
            if (((ITVKVideoViewBase) this.container).getMidLayout() != null) {
                ((ITVKVideoViewBase) this.container).getMidLayout().addView(this.subtitleRoot);
            } else {
                this.container.addView(this.subtitleRoot);
            }

            // Applies the scaled sizes at once. If the container or video size is not known yet,
            // updateLayout returns and the defaults stay until a refresh.
            this.updateLayout(this.container.getWidth(), this.container.getHeight(), this.mediaPlayer.getVideoWidth(), this.mediaPlayer.getVideoHeight());
        }
    }

    private void createViewsOnUi() {
        MessageUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SubtitleManager.this.createViews(SubtitleManager.this.context);
            }
        });
    }

    /**
     * Each call makes a new thread. It first posts view creation to the UI thread, then keeps
     * re-entering pollSubtitle with a one-second pause until stopped is set.
     */
    private void startSubtitleThread() {
        Logger.info("MediaPlayerMgr[TVKSubTitleMgr.java]", "createSubtitleThread");
        // Cleared before starting, otherwise the new thread would exit on a flag left over from an
        // earlier stop.
        this.stopped = false;
        this.subtitleThread = new Thread(new Runnable() {

            @Override
            public void run() {
                SubtitleManager.this.createViewsOnUi();
                while (!SubtitleManager.this.stopped) {
                    SubtitleManager.this.pollSubtitle();
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        Logger.printException("MediaPlayerMgr[TVKSubTitleMgr.java]", e);
                    }
                }

            }
        }, "TVK_SubTitle");
        this.subtitleThread.start();
    }

    /**
     * Joins the poll thread before posting the view removal. Nulling subtitleRoot on the UI thread
     * lets the next createViews rebuild the tree.
     */
    private void removeViews() {
        this.stopSubtitleThread();
        MessageUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SubtitleManager.this.container != null) {
                    if (((ITVKVideoViewBase) SubtitleManager.this.container).getMidLayout() != null) {
                        ((ITVKVideoViewBase) SubtitleManager.this.container).getMidLayout().removeView(SubtitleManager.this.subtitleRoot);
                    } else {
                        SubtitleManager.this.container.removeView(SubtitleManager.this.subtitleRoot);
                    }

                    SubtitleManager.this.subtitleRoot = null;
                }

            }
        });
    }

    /**
     * Blocks the caller until the poll thread sees the flag, up to the length of its current
     * sleep. It then clears the flag so a later start works. If no thread is alive, nothing
     * changes.
     */
    private void stopSubtitleThread() {
        Logger.info("MediaPlayerMgr[TVKSubTitleMgr.java]", "destroySubtitleThread");
        if (this.subtitleThread != null && this.subtitleThread.isAlive()) {
            this.stopped = true;

            try {
                this.subtitleThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            this.subtitleThread = null;
            this.stopped = false;
        }

    }

    /**
     * Releases a parser and its proxy task. Id -1 skips the parser step. Id 0 is looked up, not
     * found and only logged, as happens when resetAll runs with nothing open.
     */
    private void closeSubtitle(long subtitleId, int taskId) {
        if (subtitleId != -1L) {
            TVKSubtitleNative subtitleNative;
            Logger.info("MediaPlayerMgr[TVKSubTitleMgr.java]", "_subTitleClose , subtitleId:" + subtitleId);
            // Removal and release happen under the map lock, so the poll thread never calls into a
            // released parser.
            synchronized (this.subtitleNatives) {
                subtitleNative = this.subtitleNatives.get(subtitleId);
                this.subtitleNatives.remove(subtitleId);
                if (subtitleNative != null) {
                    subtitleNative.unInitSubtitle();
                } else {
                    Logger.error("MediaPlayerMgr[TVKSubTitleMgr.java]", "_subTitleClose , subtitle is null");
                }
            }
        }

        if (taskId > 0) {
            if (this.playManager != null) {
                this.playManager.stopPlay(taskId);
            }

        }
    }

    /**
     * Returns 0 for an empty URL, a negative id when initSubtitle fails (also reported as load end
     * with 204/115000), or a positive id now registered in the map.
     */
    private long openSubtitle(String url) {
        long subtitleId = 0L;
        TVKSubtitleNative subtitleNative;
        if (!TextUtils.isEmpty(url)) {
            Logger.info("MediaPlayerMgr[TVKSubTitleMgr.java]", "_subtitleOpen, subtitle url:" + url);
            // The load callbacks post message 1009 (success) or 1010 (failure) to the event
            // handler. The handler reads the parser id from obj and, for 1010, the error code from
            // arg1.
            subtitleNative = new TVKSubtitleNative(new ITVKSubtitleNativeCallBack() {

                @Override
                public void onSuccessLoaded(long id, String message) {
                    ParseUtils.sendMessage(SubtitleManager.this.eventHandler, 1009, 0, 0, id);
                }

                @Override
                public void onFailedLoaded(long id, String message, int errorCode) {
                    ParseUtils.sendMessage(SubtitleManager.this.eventHandler, 1010, errorCode, 0, id);
                }
            });
            subtitleId = subtitleNative.initSubtitle(url);
            if (subtitleId < 0L) {
                Logger.error("MediaPlayerMgr[TVKSubTitleMgr.java]", "_subtitleOpen failed, subtitle url:" + url);
                this.reportLoadEnd(204, 115000);
            } else {
                synchronized (this.subtitleNatives) {
                    this.subtitleNatives.put(Long.valueOf(subtitleId), subtitleNative);
                }
                Logger.info("MediaPlayerMgr[TVKSubTitleMgr.java]", "_subtitleOpen , subtitleId:" + subtitleId);
            }

            return subtitleId;
        } else {
            return subtitleId;
        }
    }

    /**
     * Joins every URL with ";" ([a, b, c] becomes "a;b;c") and starts a proxy download for them.
     * It returns the task id, or -1 when the list is null or empty, no manager is available, or
     * the call throws.
     */
    private int startProxyTask(TVKNetVideoInfo.SubTitle subTitle) {
        int taskId = -1;

        List<String> urlList = subTitle.getUrlList();
        String joinedUrls = "";
        if (urlList != null && urlList.size() > 0) {
            Iterator iterator = urlList.iterator();

            while (iterator.hasNext()) {
                String url = (String) iterator.next();
                if (TextUtils.isEmpty(joinedUrls)) {
                    joinedUrls = joinedUrls + url;
                } else {
                    joinedUrls = joinedUrls + ";" + url;
                }
            }
        } else {
            Logger.error("MediaPlayerMgr[TVKSubTitleMgr.java]", "creteSubtitleProxyUrl , urlList is null or size is 0");
            return taskId;
        }

        Logger.info("MediaPlayerMgr[TVKSubTitleMgr.java]", "creteSubtitleProxyUrl , urlJoint:" + joinedUrls);

        try {
            if (this.playManager == null) {
                this.playManager = DownloadManagerFactory.getPlayManager();
            }

            if (this.playManager != null) {
                taskId = this.playManager.startDownloadUrlByProxy(this.context, 204, 0, 0, subTitle.getmKeyId()
                        , joinedUrls, null, null);
                return taskId;
            }
        } catch (Exception e) {
            Logger.info("MediaPlayerMgr[TVKSubTitleMgr.java]", "creteSubtitleProxyUrl , has exception:" + e.toString());
        }

        return taskId;
    }

    /**
     * Repeated calls reuse the existing thread. The handler is bound to that thread's looper, so
     * all messages run there in order.
     */
    private void startEventThread() {
        if (this.eventThread == null) {
            this.eventThread = ThreadManager.getInstance().obtainHandlerThread("TVK_SubEvent");
            this.eventHandler = new EventHandler(this.eventThread.getLooper());
        }

    }

    /**
     * After this, eventHandler is null and onEvent drops everything until the next 5200.
     */
    private void stopEventThread() {
        if (this.eventThread != null) {
            ThreadManager.getInstance().quitHandlerThread(this.eventThread, this.eventHandler);
            this.eventThread = null;
            this.eventHandler = null;
        }

    }

    /**
     * Repositions the current parser to 10 s before the player position, floored at 0: 25000 gives
     * 15000 and 4000 gives 0.
     */
    private void seekBackward() {
        long minPosition = 0L;
        TVKSubtitleNative subtitleNative = this.subtitleNatives.get(this.currentSubtitleId);
        if (subtitleNative != null && this.mediaPlayer != null) {
            long seekPosition;
            if (this.mediaPlayer.getCurrentPosition() - 10000L > 0L) {
                seekPosition = this.mediaPlayer.getCurrentPosition() - 10000L;
            } else {
                seekPosition = minPosition;
            }

            subtitleNative.subtitleSeekTo(seekPosition * 1000L, 0);
        }
    }

    /**
     * Any pending selection is closed first. Track comparison uses object identity. null closes
     * the current track and removes the views with its line (a later track's load brings them
     * back), and a new track only replaces the current one after it loads.
     */
    private void selectSubtitle(TVKNetVideoInfo.SubTitle subTitle) {
        if (this.selectedSubtitleId != 0L) {
            // Selecting the same pending object again is ignored, and the load already running
            // continues.
            if (subTitle == this.selectedSubtitle) {
                Logger.error("MediaPlayerMgr[TVKSubTitleMgr.java]", "subTitleTrackSelect, the sub is same to mSelSub, return");
                return;
            }

            // Any other pending selection is dropped, with its parser and task closed, before
            // going further.
            this.closeSubtitle(this.selectedSubtitleId, this.selectedTaskId);
            this.selectedSubtitleId = 0L;
            this.selectedTaskId = -1;
            this.selectedSubtitle = null;
        }

        if (this.currentSubtitle == subTitle) {
            Logger.error("MediaPlayerMgr[TVKSubTitleMgr.java]", "subTitleTrackSelect, the sub is same to mCurrentSub, return");
            return;
        }

        if (subTitle == null) {
            if (this.currentSubtitleId != 0L) {
                this.closeSubtitle(this.currentSubtitleId, this.currentTaskId);
                this.currentSubtitleId = 0L;
                this.currentTaskId = -1;
                this.currentSubtitle = null;
                this.removeViews();
            }
        } else {
            this.selectedSubtitle = subTitle;
            // selectedSubtitleId is always 0 at this point, because it was either 0 already or
            // cleared above.
            this.reportLoadStart(this.selectedSubtitle, this.selectedSubtitleId);
            List urlList = this.selectedSubtitle.getUrlList();
            String url = "";
            if (urlList != null) {
                url = this.selectedSubtitle.getUrlList().get(0);
            }

            // With the is_subtitle_use_p2p flag on and a task started, the parser reads from the
            // proxy-built URL; otherwise it reads the first direct URL.
            if (TVKMediaPlayerConfig.PlayerConfig.is_subtitle_use_p2p.getValue().booleanValue()) {
                this.selectedTaskId = this.startProxyTask(this.selectedSubtitle);
                if (this.selectedTaskId > 0) {
                    url = this.playManager.buildPlayURLMP4(this.selectedTaskId, false);
                }
            }

            // Only the pending id is set here. The current track keeps showing until
            // onSubtitleLoaded promotes this one.
            this.selectedSubtitleId = this.openSubtitle(url);
        }

    }

    /**
     * Acts on a load result by comparing the id with the pending one. A success for the pending id
     * promotes it, a success with nothing pending starts polling for the initial track, and a
     * result for an unrelated id while a selection is pending is only logged. A failure of the
     * pending track drops it and keeps the current one; a failure with nothing pending closes the
     * current track.
     */
    private void onSubtitleLoaded(long subtitleId, boolean loadResult) {
        if (subtitleId != 0L) {
            if (loadResult) {
                if (this.selectedSubtitleId != 0L) {
                    if (subtitleId == this.selectedSubtitleId) {
                        // currentSubtitleId switches before the old parser is closed, so the poll
                        // thread moves to the new parser and never looks up a released one.
                        long oldSubtitleId = this.currentSubtitleId;
                        int oldTaskId = this.currentTaskId;
                        this.currentSubtitleId = this.selectedSubtitleId;
                        this.currentTaskId = this.selectedTaskId;
                        this.closeSubtitle(oldSubtitleId, oldTaskId);
                        this.selectedSubtitleId = 0L;
                        this.selectedTaskId = -1;
                        this.currentSubtitle = this.selectedSubtitle;
                        this.selectedSubtitle = null;
                        // Starts polling if no thread exists, for example after a null selection
                        // removed the views. The new thread recreates them.
                        if (this.subtitleThread == null) {
                            Logger.info("MediaPlayerMgr[TVKSubTitleMgr.java]", "subTitleLoadResponse, SubtitleThread is not exist and create");
                            this.startSubtitleThread();
                        }

                        this.languageType = this.getLanguageType(this.currentSubtitle);
                        if (this.stateListener != null) {
                            this.stateListener.onLoadSuccess();
                        }
                    } else {
                        Logger.info("MediaPlayerMgr[TVKSubTitleMgr.java]", "subtitle load succ, selectID:" + this.selectedSubtitleId + ", curID:" + subtitleId);
                    }
                } else {
                    // Initial track from message 1001: polling begins and the listener hears
                    // onLoadStart.
                    this.startSubtitleThread();
                    if (this.stateListener != null) {
                        this.stateListener.onLoadStart();
                    }
                }
            } else if (this.selectedSubtitleId != 0L) {
                if (subtitleId == this.selectedSubtitleId) {
                    this.closeSubtitle(this.selectedSubtitleId, this.selectedTaskId);
                    this.selectedSubtitle = null;
                    this.selectedSubtitleId = 0L;
                    this.selectedTaskId = -1;
                    if (this.stateListener != null) {
                        this.stateListener.onLoadError();
                    }
                } else {
                    Logger.info("MediaPlayerMgr[TVKSubTitleMgr.java]", "subtitle load err, subtitle selectID:" + this.selectedSubtitleId + ", curID:" + subtitleId);
                }
            } else {
                // Failure with no pending selection can only concern the current track, which is
                // closed. currentSubtitle and the views are left as they are.
                if (this.stateListener != null) {
                    this.stateListener.onCloseSubtitle();
                }

                this.closeSubtitle(this.currentSubtitleId, this.currentTaskId);
                this.currentSubtitleId = 0L;
                this.currentTaskId = -1;
            }
        }

    }

    /**
     * Mapping: 107, 2001 and 5201 reset everything (1005 and 1002); 109 seeks back 10 s (1006);
     * 3000 refreshes the layout after 300 ms (1004); 3002 changes the container (1007); 5200
     * starts the handler thread and opens the initial track (1001); 6301 selects a track (1008).
     * Ids not listed leave what at 0 and are dropped.
     */
    @Override
    public void onEvent(int eventId, int arg1, int arg2, String extra, Object data) {
        Message message = Message.obtain();
        int delay = 0;
        switch (eventId) {
            case 107:
                message.what = 1005;
                break;
            case 109:
                message.what = 1006;
                break;
            case 2001:
                message.what = 1005;
                break;
            case 3000:
                message.what = 1004;
                message.obj = data;
                delay = 300;
                break;
            case 3002:
                message.obj = data;
                message.what = 1007;
                break;
            case 5200:
                this.startEventThread();
                message.what = 1001;
                break;
            case 5201:
                message.what = 1002;
                break;
            case 6301:
                message.obj = data;
                message.what = 1008;
        }

        if (this.eventHandler != null && message.what != 0) {
            this.eventHandler.sendMessageDelayed(message, delay);
        }

    }

    /**
     * Empty; teardown happens through resetAll on messages 1002 and 1005.
     */
    @Override
    public void release() {
    }

    /**
     * Closes the current and the pending track, clears every id and track field, then removes the
     * views (joining the poll thread) and stops the handler thread. Afterwards only a new 5200
     * event gets anything handled.
     */
    private void resetAll() {
        this.closeSubtitle(this.currentSubtitleId, this.currentTaskId);
        this.currentSubtitleId = 0L;
        this.currentTaskId = -1;
        this.languageType = 0;
        this.currentSubtitle = null;
        this.closeSubtitle(this.selectedSubtitleId, this.selectedTaskId);
        this.selectedSubtitleId = 0L;
        this.selectedTaskId = -1;
        this.selectedSubtitle = null;
        this.removeViews();
        this.stopEventThread();
    }

    /**
     * Case-insensitive: "ch" gives 1, "thai" 2, "eng" 3, "ch_eng" 4. An empty or unknown language
     * gives 0. showText maps 4 and 0 to the same mixed limits.
     */
    private int getLanguageType(TVKNetVideoInfo.SubTitle subTitle) {
        int type = 0;
        String lang = subTitle.getmLang();
        if (!TextUtils.isEmpty(lang)) {
            if (lang.equalsIgnoreCase("ch")) {
                type = 1;
            } else if (lang.equalsIgnoreCase("eng")) {
                type = 3;
            } else if (lang.equalsIgnoreCase("thai")) {
                type = 2;
            } else if (lang.equalsIgnoreCase("ch_eng")) {
                type = 4;
            }
        }

        return type;
    }

    /**
     * Returns {type, code}, or null when there is no positive task, no manager, no error string or
     * fewer than two ";" parts. The proxy's own error string replaces errorStr when it is not
     * empty.
     */
    private int[] parseErrorCode(int taskId, String errorStr) {
        int[] codes = null;
        String proxyError;
        if (taskId > 0 && this.playManager != null) {
            proxyError = this.playManager.getPlayErrorCodeStr(taskId);
            if (!TextUtils.isEmpty(proxyError)) {
                errorStr = proxyError;
            }

            if (!TextUtils.isEmpty(errorStr)) {
                String[] parts = errorStr.split(";");
                if (parts.length >= 2) {
                    codes = new int[2];
                    codes[0] = ParseUtils.parseInt(parts[0], 0);
                    // A dotted code keeps its second part when the first is 1403000, and its first
                    // part otherwise. "5;1403000.22" gives {5, 22}, "5;1401.3" gives {5, 1401} and
                    // "5;77" gives {5, 77}. Numbers go through ParseUtils.parseInt with 0 as the
                    // fallback argument.
                    if (!TextUtils.isEmpty(parts[1]) && parts[1].contains(".")) {
                        String[] subCodes = parts[1].split("[.]");
                        int mainCode = ParseUtils.parseInt(subCodes[0], 0);
                        if (mainCode == 1403000 && subCodes.length > 0) {
                            parts[1] = subCodes[1];
                        } else {
                            parts[1] = subCodes[0];
                        }
                    }

                    codes[1] = ParseUtils.parseInt(parts[1], 0);
                }
            }

            Logger.info("MediaPlayerMgr[TVKSubTitleMgr.java]", String.format("FacadeFactory.getFacade().stopPlay(subtitleTaskId=%d), err:%s", taskId, errorStr));
        }

        return codes;
    }

    /**
     * Sends event 6700 to the plugin manager with the current time and the track's first URL.
     */
    private void reportLoadStart(TVKNetVideoInfo.SubTitle subTitle, long subtitleId) {
        String url = "";
        List urlList = subTitle.getUrlList();
        if (urlList != null) {
            url = subTitle.getUrlList().get(0);
        }

        ParamsBuilder params = (new ParamsBuilder()).put("loadsubtitlestime", System.currentTimeMillis()).put("loadsubtitleurl", url);
        this.dispatchEvent(6700, 0, 0, "", params.build());
    }

    /**
     * Builds "(50000+type).code": 204 and 115000 give "50204.115000", while 0 and 0 give an empty
     * string. A non-zero code is also recorded in the stats reporter, and event 6701 is sent.
     */
    private void reportLoadEnd(int errorType, int errorCode) {
        String code = "";
        if (errorType != 0 || errorCode != 0) {
            code = (50000 + errorType) + "." + errorCode;
        }

        if (errorCode != 0) {
            this.statReporter.setErrorCode(errorCode);
        }

        ParamsBuilder params = (new ParamsBuilder()).put("loadsubtitleetime", System.currentTimeMillis()).put("loadsubtitlecode", code);
        this.dispatchEvent(6701, 0, 0, "", params.build());
    }

    /**
     * Exceptions from the listener are logged and swallowed, so a failing listener cannot break
     * the handler thread's message processing.
     */
    private void dispatchEvent(int eventId, int arg1, int arg2, String extra, Object data) {
        try {
            if (this.listener != null) {
                this.listener.onEvent(eventId, arg1, arg2, extra, data);
            }
        } catch (Exception e) {
            Logger.printException("MediaPlayerMgr[TVKSubTitleMgr.java]", e);
        }

    }

    /**
     * Called on the handler thread from onSubtitleLoaded. onLoadStart is for the initial track
     * loading, onLoadSuccess for a switched track, onLoadError for a failed switch, and
     * onCloseSubtitle for a failure with nothing pending.
     */
    public interface SubtitleListener {
        void onLoadStart();

        void onCloseSubtitle();

        void onLoadSuccess();

        void onLoadError();
    }

    /**
     * All track and id changes run on this one thread, so those fields never change concurrently
     * with each other; only the poll thread reads them from elsewhere.
     */
    private class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            String url;
            int[] errorCodes;
            switch (msg.what) {
                case 1001:
                    // Opens the track given to the constructor, so currentSubtitle must not be
                    // null by the time 5200 arrives. The language is set now, before the load
                    // result.
                    SubtitleManager.this.reportLoadStart(SubtitleManager.this.currentSubtitle, SubtitleManager.this.currentSubtitleId);
                    url = "";
                    if (SubtitleManager.this.currentSubtitle.getUrlList() != null) {
                        url = SubtitleManager.this.currentSubtitle.getUrlList().get(0);
                    }

                    if (TVKMediaPlayerConfig.PlayerConfig.is_subtitle_use_p2p.getValue().booleanValue()) {
                        SubtitleManager.this.currentTaskId = SubtitleManager.this.startProxyTask(SubtitleManager.this.currentSubtitle);
                        if (SubtitleManager.this.currentTaskId > 0) {
                            url = SubtitleManager.this.playManager.buildPlayURLMP4(SubtitleManager.this.currentTaskId, false);
                        }
                    }

                    SubtitleManager.this.currentSubtitleId = SubtitleManager.this.openSubtitle(url);
                    SubtitleManager.this.languageType = SubtitleManager.this.getLanguageType(SubtitleManager.this.currentSubtitle);
                    break;
                case 1002:
                    SubtitleManager.this.resetAll();
                    break;
                case 1004:
                    SubtitleManager.this.refreshLayout();
                    break;
                case 1005:
                    SubtitleManager.this.resetAll();
                    break;
                case 1006:
                    SubtitleManager.this.seekBackward();
                    break;
                case 1007:
                    // A null obj detaches from the current container: the poll thread stops, and
                    // the old root is removed on the UI thread through the saved previous fields.
                    // A non-null obj becomes the new container and starts a poll thread, whose
                    // first step rebuilds the views.
                    if (msg.obj == null) {
                        SubtitleManager.this.previousContainer = SubtitleManager.this.container;
                        SubtitleManager.this.previousRoot = SubtitleManager.this.subtitleRoot;
                        MessageUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (SubtitleManager.this.previousContainer != null) {
                                        if (((ITVKVideoViewBase) SubtitleManager.this.previousContainer).getMidLayout() != null) {
                                            ((ITVKVideoViewBase) SubtitleManager.this.previousContainer).getMidLayout()
                                                    .removeView(SubtitleManager.this.previousRoot);
                                        } else {
                                            SubtitleManager.this.previousContainer.removeView(SubtitleManager.this.previousRoot);
                                        }
                                    }
                                } catch (Exception ignored) {
                                }

                                SubtitleManager.this.previousContainer = null;
                                SubtitleManager.this.previousRoot = null;
                            }
                        });
                        SubtitleManager.this.subtitleRoot = null;
                        SubtitleManager.this.container = null;
                        SubtitleManager.this.stopSubtitleThread();
                    } else {
                        try {
                            SubtitleManager.this.container = (ViewGroup) msg.obj;
                            SubtitleManager.this.startSubtitleThread();
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 1008:
                    // Any obj that is not a SubTitle counts as null, which closes the current
                    // track and removes the views.
                    if (msg.obj != null && msg.obj instanceof TVKNetVideoInfo.SubTitle) {
                        SubtitleManager.this.selectSubtitle((TVKNetVideoInfo.SubTitle) msg.obj);
                    } else {
                        SubtitleManager.this.selectSubtitle((TVKNetVideoInfo.SubTitle) null);
                    }
                    break;
                case 1009:
                    // The success report is sent before the state change, so it also covers ids
                    // that onSubtitleLoaded only logs.
                    SubtitleManager.this.reportLoadEnd(0, 0);
                    SubtitleManager.this.onSubtitleLoaded((Long) msg.obj, true);
                    break;
                case 1010:
                    int errorType = 0;
                    int errorCode = 0;
                    // Error details come from the pending task when one exists, otherwise from the
                    // current one. Without parsed codes the fallback is type 204 with 115000 +
                    // arg1; arg1 3 is reported as "50204.115003".
                    if (SubtitleManager.this.selectedTaskId > -1) {
                        errorCodes = SubtitleManager.this.parseErrorCode(SubtitleManager.this.selectedTaskId, "");
                    } else {
                        errorCodes = SubtitleManager.this.parseErrorCode(SubtitleManager.this.currentTaskId, "");
                    }

                    if (errorCodes != null) {
                        errorType = errorCodes[0];
                        errorCode = errorCodes[1];
                    } else {
                        errorType = 204;
                        errorCode = 115000 + msg.arg1;
                    }

                    SubtitleManager.this.reportLoadEnd(errorType, errorCode);
                    SubtitleManager.this.onSubtitleLoaded((Long) msg.obj, false);
            }

        }
    }
}
