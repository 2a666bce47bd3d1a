package com.tencent.qqlive.multimedia.tvkmonet.api;

/**
 * An effect the player applies to its video, of one type (4: the HDR10 tone-map enhance), with
 * the parameters of that type.
 */
public class TVKPlayerEffect {
    /**
     * Final: EffectManager keeps one effect per type and matches by it.
     */
    private final int effectType;
    /**
     * Null for an effect without parameters; EffectFactory then sends it with none and no name.
     */
    private TVKTonemapEnhanceParam effectParam;

    public TVKPlayerEffect(int effectType) {
        this.effectType = effectType;
    }

    public int getEffectType() {
        return effectType;
    }

    public TVKTonemapEnhanceParam getEffectParam() {
        return effectParam;
    }

    public void setEffectParam(TVKTonemapEnhanceParam effectParam) {
        this.effectParam = effectParam;
    }

    /** The tone-map curve that brings HDR10 video to the display: gamma, curve, brightness, detail. */
    public static class TVKTonemapEnhanceParam {
        /**
         * Final fields: new values take a new param object, set and added again.
         */
        public final float gamma;
        public final float curve;
        public final float brightness;
        public final float detail;

        public TVKTonemapEnhanceParam(float gamma, float curve, float brightness, float detail) {
            this.gamma = gamma;
            this.curve = curve;
            this.brightness = brightness;
            this.detail = detail;
        }
    }
}
