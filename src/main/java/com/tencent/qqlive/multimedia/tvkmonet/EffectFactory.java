/*
 * Builds the native engine's effect description from a TVKPlayerEffect. The effect type is always
 * copied. With tone-map parameters, the effect is named "tonemap_enhance" and gets four
 * parameters, each a single keyframe from time 0 to Integer.MAX_VALUE us. Without parameters it
 * gets an empty parameter array and no name.
 */
package com.tencent.qqlive.multimedia.tvkmonet;

import com.tencent.qqlive.multimedia.tvkmonet.api.TVKPlayerEffect;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative.TVKMonetEffect;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative.TVKMonetEffectParam;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative.TVKMonetKeyFrame;

/**
 * Turns a player effect into the engine's effect: the same type, each parameter a value held
 * constant over the whole timeline.
 */
public class EffectFactory
{
    public static TVKMonetEffect createMonetEffect(TVKPlayerEffect effect)
    {
        TVKMonetEffect monetEffect = new TVKMonetEffect();
        monetEffect.mEffectType = effect.getEffectType();
        TVKPlayerEffect.TVKTonemapEnhanceParam param = effect.getEffectParam();
        if (param == null)
        {
            // An empty array rather than null, so that mEffectParamSize below reads 0.
            monetEffect.mEffectParam = new TVKMonetEffectParam[0];
        } else
        {
            monetEffect.mEffectName = "tonemap_enhance";
            monetEffect.mEffectParam = new TVKMonetEffectParam[]{
                    constant("gamma", param.gamma), constant("curve", param.curve),
                    constant("brightness", param.brightness), constant("detail", param.detail)};
        }
        // The size field is taken from the array, so it is 0 or 4.
        monetEffect.mEffectParamSize = monetEffect.mEffectParam.length;
        return monetEffect;
    }

    private static TVKMonetEffectParam constant(String key, float value)
    {
        // One keyframe with equal start and end values keeps the value flat; for example, a gamma
        // of 2.2 stays 2.2 at every time.
        TVKMonetKeyFrame keyFrame = new TVKMonetKeyFrame();
        keyFrame.mStartTimeUs = 0;
        keyFrame.mEndTimeUs = Integer.MAX_VALUE;
        keyFrame.mStartValue = value;
        keyFrame.mEndValue = value;
        TVKMonetEffectParam effectParam = new TVKMonetEffectParam();
        effectParam.mParamKey = key;
        effectParam.mKeyFrames = new TVKMonetKeyFrame[]{keyFrame};
        effectParam.mKeyFrameSize = 1;
        effectParam.isKeyFrameValue = true;
        return effectParam;
    }
}
