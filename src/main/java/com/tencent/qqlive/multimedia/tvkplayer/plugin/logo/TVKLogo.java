package com.tencent.qqlive.multimedia.tvkplayer.plugin.logo;

/**
 * One logo the video info lists for a video: where it stands on the picture (x, y, width, height
 * in the video's pixels; x is measured from the right edge), its opacity (alpha, 0-100), its
 * image (url, and surl, the standby address of the same image; md5 of the image) and its id,
 * which names the image in the logo cache.
 */
public class TVKLogo {
    /**
     * Position and size are all in the video's pixels; this class neither scales nor checks them,
     * so negative or oversized values pass through as given.
     */
    private int x;
    private int y;
    private int width;
    private int height;
    private int id;
    /**
     * 0-100 as given, not the 0-255 range of Android's Paint, so it needs scaling before it is
     * used as a Paint alpha.
     */
    private int alpha;
    private String md5;
    private String url;
    private String surl;
    /**
     * false until setShow is called.
     */
    private boolean show;

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSurl() {
        return surl;
    }

    public void setSurl(String surl) {
        this.surl = surl;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
