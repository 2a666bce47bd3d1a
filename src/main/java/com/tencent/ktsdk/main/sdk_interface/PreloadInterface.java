package com.tencent.ktsdk.main.sdk_interface;

/**
 * What the shell's preloader is told of a video about to be opened.
 */
public interface PreloadInterface {

    /**
     * These are plain holders with public fields. A field nobody sets stays null.
     */
    class VideoInfo {
        public String vid;
        public String vidDef;
    }

    class AccountInfo {
        public String ktLogin;
        public String openId;
        public String accessToken;
        public String vuserid;
        public String vuSession;
    }
}
