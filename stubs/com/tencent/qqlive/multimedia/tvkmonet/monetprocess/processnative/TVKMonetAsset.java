/*
 * Stand-in for an asset of a Monet composition (native data): its id and type (13: the camera).
 */
package com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative;

public class TVKMonetAsset {
    public int mAssetId;
    public int mAssetType;
}
