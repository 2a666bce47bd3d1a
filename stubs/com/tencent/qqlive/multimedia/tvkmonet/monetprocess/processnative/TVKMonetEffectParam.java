/*
 * Stand-in for the Monet engine's effect parameter (native data): a key and either key frames or a
 * string value.
 */
package com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative;

public class TVKMonetEffectParam {
    public String mParamKey;
    public boolean isKeyFrameValue;
    public int mKeyFrameSize;
    public TVKMonetKeyFrame[] mKeyFrames;
    public String mStrValue;
}
