/*
 * Stand-in for a Monet composition (native object): the layers, assets and effects the engine
 * renders, known to the engine by the handle its init returns (0 on failure). A default
 * composition has one layer for the input video; a protocol composition has a first layer holding
 * the effect the protocol describes (the model path as its name, the config as its string value,
 * the type its config, JSON, names: 1001 a filter, 1002 a sticker; 0 when it names none) and a
 * camera layer over its camera asset (type 13).
 */
package com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TVKMonetComposition {
    private static final AtomicLong HANDLES = new AtomicLong();
    private static final Map<Long, TVKMonetComposition> LIVE = new ConcurrentHashMap<>();

    private long handle;
    private int frameRate = 25;
    private TVKMonetLayer[] layers = new TVKMonetLayer[0];
    private TVKMonetAsset[] assets = new TVKMonetAsset[0];

    /** The live composition with this handle, as the engine finds it; null once released. */
    static TVKMonetComposition find(long handle) {
        return LIVE.get(handle);
    }

    public long initDefault(int width, int height, int frameRate) {
        if (width <= 0 || height <= 0 || frameRate <= 0) {
            return 0;
        }
        this.frameRate = frameRate;
        layers = new TVKMonetLayer[]{new TVKMonetLayer()};
        layers[0].mLayerId = 1;
        return register();
    }

    public long initWithProtocol(String modelPath, String config) {
        TVKMonetEffectParam param = new TVKMonetEffectParam();
        param.mStrValue = config;
        TVKMonetEffect effect = new TVKMonetEffect();
        effect.mEffectType = effectType(config);
        effect.mEffectName = modelPath;
        effect.mEffectParamSize = 1;
        effect.mEffectParam = new TVKMonetEffectParam[]{param};
        assets = new TVKMonetAsset[]{new TVKMonetAsset()};
        assets[0].mAssetId = 1;
        assets[0].mAssetType = 13;
        layers = new TVKMonetLayer[]{new TVKMonetLayer(), new TVKMonetLayer()};
        layers[0].mLayerId = 1;
        layers[0].mEffectList = new TVKMonetEffect[]{effect};
        layers[1].mLayerId = 2;
        layers[1].mResId = assets[0].mAssetId;
        return register();
    }

    private static int effectType(String config) {
        try {
            return config == null ? 0 : new JSONObject(config).optInt("type");
        } catch (JSONException e) {
            return 0;
        }
    }

    private long register() {
        LIVE.remove(handle);
        handle = HANDLES.incrementAndGet();
        LIVE.put(handle, this);
        return handle;
    }

    int getFrameRate() {
        return frameRate;
    }

    public TVKMonetLayer[] getLayerList() {
        return layers;
    }

    public TVKMonetAsset[] getAssetList() {
        return assets;
    }

    public int getLayerSize() {
        return layers.length;
    }

    /** Sets the layer's effects to the first count given (none for null); -1 for an unknown layer. */
    public int updateEffects(int layerId, int count, TVKMonetEffect[] effects) {
        for (TVKMonetLayer layer : layers) {
            if (layer.mLayerId == layerId) {
                layer.mEffectList = effects == null ? null : Arrays.copyOf(effects, count);
                return 0;
            }
        }
        return -1;
    }

    public void release() {
        LIVE.remove(handle);
        handle = 0;
        layers = new TVKMonetLayer[0];
        assets = new TVKMonetAsset[0];
    }
}
