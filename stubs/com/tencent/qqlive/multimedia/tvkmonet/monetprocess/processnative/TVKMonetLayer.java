/*
 * Stand-in for a layer of a Monet composition (native data): its id, the asset it shows and its
 * effects.
 */
package com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative;

public class TVKMonetLayer {
    public int mLayerId;
    public int mResId;
    public TVKMonetEffect[] mEffectList;
}
