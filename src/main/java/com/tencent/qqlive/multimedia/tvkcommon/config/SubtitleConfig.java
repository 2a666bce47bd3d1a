package com.tencent.qqlive.multimedia.tvkcommon.config;

/** How subtitles are drawn. */
public class SubtitleConfig {

    /**
     * Sizes for a view as wide as the screen (they scale with the view): text in sp, margins in
     * dp, and the characters a line holds before it is broken, by language.
     */
    public static class Style {
        /** The first line's text size; the second line is one sp smaller. */
        public static int fontScale = 14;
        /**
         * Sizes scale with the view's width over the screen's: a 960 px view on a 1920 px screen
         * gets 14 sp × 960/1920 = 7 sp.
         */
        public static int fontBaseSize = 14;
        public static int fontSizeStep = 1;
        /**
         * In dp at full width, so 19 becomes 9.5 on a view half as wide.
         */
        public static int bottomMarginScale = 19;
        public static int sideMarginScale = 100;
        /**
         * 0 adds no space between the two lines.
         */
        public static int lineSpacingScale = 0;
        /** The screen width (px) assumed when the device does not tell it. */
        public static int defaultScreenWidth = 1920;
        /** Chinese, and the first line of unknown or mixed languages. */
        public static int maxCharsDefault = 20;
        /** English, and the second line of unknown or mixed languages. */
        public static int maxCharsPos2 = 45;
        /** Thai. */
        public static int maxCharsPos3 = 35;
    }
}
