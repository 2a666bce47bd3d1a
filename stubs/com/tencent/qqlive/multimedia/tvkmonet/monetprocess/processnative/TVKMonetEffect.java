/*
 * Stand-in for the Monet engine's effect (native data): type, name and parameters.
 */
package com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative;

public class TVKMonetEffect {
    public int mEffectType;
    public String mEffectName;
    public int mEffectParamSize;
    public TVKMonetEffectParam[] mEffectParam;
}
