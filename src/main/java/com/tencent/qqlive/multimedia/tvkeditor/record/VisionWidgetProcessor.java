/*
 * Applies filter, sticker and beauty effects to the camera layer of the composition held by
 * MonetProcessMgr. Each update reads the current composition and finds the camera layer with
 * findCameraLayer. It then rebuilds that layer's full effect list by keeping some existing effects
 * and adding new ones, sorts the list with EffectComparator, and writes it back in one
 * updateEffects call. Filter and beauty changes edit the current composition. A sticker change
 * builds a new composition and hands it to the manager through updateComposition. The update
 * methods return 0 on success and -1 otherwise.
 */
package com.tencent.qqlive.multimedia.tvkeditor.record;

import android.text.TextUtils;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkeditor.record.api.ITVKVisionWidget;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.MonetProcessMgr;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative.TVKMonetAsset;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative.TVKMonetComposition;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative.TVKMonetEffect;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative.TVKMonetEffectParam;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative.TVKMonetKeyFrame;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative.TVKMonetLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Keeps no effect list of its own. Every update starts from the camera layer's current effects.
 */
public class VisionWidgetProcessor implements ITVKVisionWidget
{
    private MonetProcessMgr  monetProcess;

    // frame rate
    private int              frameRate;

    private int width;
    private int height;

    // internal data
    private EffectComparator comparator;

    /**
     * frameRate starts at 25, so a default composition has a rate even before setVideoParams is
     * called. Width and height stay 0 until then.
     */
    public VisionWidgetProcessor(MonetProcessMgr process)
    {
        this.monetProcess = process;
        this.frameRate = 25;

        this.comparator = new EffectComparator();
    }

    @Override
    public int prepareVision(Map<String, String> options)
    {
        // Options are passed straight through, and the manager's return code is returned
        // unchanged.
        return monetProcess.applyOptions(options);
    }

    @Override
    public int setBeauty(int id, Map<String, String> beautyMap)
    {
        return updateBeauty(id, beautyMap);
    }

    @Override
    public int setWidgetParam(int widgetType, String config, String modelPath)
    {
        // Any widget type other than 1 (filter) or 2 (sticker) returns -1 without touching the
        // composition.
        int ret = -1;
        if (widgetType == 1)
        {
            // filter
            ret = updateFilter(config, modelPath);
        }
        else if (widgetType == 2)
        {
            // sticker
            ret = updateSticker(config, modelPath);
        }

        return ret;
    }

    @Override
    public int setOnEventCallBack(IEventCallback callback)
    {
        // callback
        monetProcess.setEventCallback(callback);
        // Always returns 0, whatever the manager does with the callback.
        return 0;
    }

    /**
     * The stored values are read only when updateSticker builds a default composition with
     * initDefault.
     */
    void setVideoParams(int width, int height, int frameRate)
    {
        // video params
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    /**
     * Replaces the type-1001 filter on the camera layer, and all non-filter effects are kept. When
     * both the path and the config are empty, the filter is just removed. Otherwise the effects of
     * the first layer parsed from the protocol are appended. Example: a layer holding a filter, a
     * sticker and a beauty effect, plus a protocol with one filter, leaves the sticker, the beauty
     * effect and the new filter in the list before sorting.
     */
    private int updateFilter(String config, String modelPath)
    {
        int ret = -1;

        Logger.i("MediaPlayerMgr|TVKMediaRecord|TVKRecordProcessor.java|",
                "record effect api call  : update filter , path : " + modelPath);
        TVKMonetComposition composition = monetProcess.getComposition();

        // find layer
        TVKMonetLayer cameraLayer = findCameraLayer(composition);
        if (cameraLayer == null)
        {
            return ret;
        }

        // build
        List<TVKMonetEffect> effectList = new ArrayList<>();
        if (cameraLayer.mEffectList != null)
        {
            for (TVKMonetEffect ef : cameraLayer.mEffectList)
            {
                // no filter , include sticker / beauty
                if (ef.mEffectType != 1001)
                {
                    effectList.add(ef);
                }
            }
        }

        // When both are empty, only the filter is removed. The remaining effects are written back,
        // and the call succeeds.
        if (TextUtils.isEmpty(modelPath) && TextUtils.isEmpty(config))
        {
            // sort
            Collections.sort(effectList, comparator);
            logEffects(effectList.toArray(new TVKMonetEffect[effectList.size()]));
            // update full effects
            composition.updateEffects(
                    cameraLayer.mLayerId,
                    effectList.size(),
                    effectList.toArray(new TVKMonetEffect[effectList.size()]));
            ret = 0;
        }
        else
        {
            // parse
            TVKMonetComposition tmpComposition = new TVKMonetComposition();
            // The protocol is parsed into a throwaway composition only to read its effects. That
            // composition is never handed to the manager.
            tmpComposition.initWithProtocol(modelPath, config);
            // Only layers[0] is read. addAll returns false when that layer's effect array is
            // empty, so an empty protocol layer leaves the composition untouched and returns -1.
            TVKMonetLayer[] layers = tmpComposition.getLayerList();

            // check internal layers
            if (layers != null && layers.length > 0 && layers[0] != null &&
                    layers[0].mEffectList != null &&
                    effectList.addAll(Arrays.asList(layers[0].mEffectList)))
            {
                // sort
                Collections.sort(effectList, comparator);
                logEffects(effectList.toArray(new TVKMonetEffect[effectList.size()]));
                // update full effects
                composition.updateEffects(
                        cameraLayer.mLayerId,
                        effectList.size(),
                        effectList.toArray(new TVKMonetEffect[effectList.size()]));

                ret = 0;
            }
        }

        return ret;
    }

    /**
     * This keeps the filter and any type-1002 or type-1003 "sens_time_beauty" effect, drops the
     * other effects, and replaces the whole composition instead of editing it in place.
     */
    private int updateSticker(String config, String modelPath)
    {
        Logger.i("MediaPlayerMgr|TVKMediaRecord|TVKRecordProcessor.java|",
                "record effect api call : update sticker , path : " + modelPath);
        int ret = -1;

        TVKMonetComposition composition = monetProcess.getComposition();
        // find layer
        TVKMonetLayer cameraLayer = findCameraLayer(composition);
        if (cameraLayer == null)
        {
            return ret;
        }

        // build
        List<TVKMonetEffect> effectList = new ArrayList<>();
        if (cameraLayer.mEffectList != null)
        {
            for (TVKMonetEffect ef : cameraLayer.mEffectList)
            {
                if (ef.mEffectType == 1001)
                {
                    effectList.add(ef);
                }
                if((ef.mEffectType == 1002 || ef.mEffectType == 1003) && "sens_time_beauty".equals(ef.mEffectName))
                {
                    effectList.add(ef);
                }
            }
        }

        // build new
        long compositionId;
        TVKMonetComposition tmpComposition = new TVKMonetComposition();

        // With no config and no path, initDefault builds the new composition from the stored
        // width, height and frame rate, for example 0 x 0 at 25 before setVideoParams is called.
        // In that case one empty sticker from buildStickerEffect is also added.
        if (TextUtils.isEmpty(config) && TextUtils.isEmpty(modelPath))
        {
            // build default
            compositionId = tmpComposition.initDefault(width,height,frameRate);
        }
        else
        {
            // parse
            compositionId = tmpComposition.initWithProtocol(modelPath, config);
        }

        // for cur camera layer
        TVKMonetLayer curCameraLayer = findCameraLayer(tmpComposition);

        // If the new composition has no camera layer, the call returns -1 before
        // updateComposition, and the manager keeps its current composition.
        if (curCameraLayer == null)
        {
            return ret;
        }

        // check internal layers
        if (TextUtils.isEmpty(config) && TextUtils.isEmpty(modelPath))
        {
            // no effect, use one sticker
            effectList.add(buildStickerEffect());
        }

        // From the new composition's camera layer, only type-1002 effects named sens_time_beauty
        // are carried over. updateEffects below replaces the layer's effect list with the list
        // built here.
        if (curCameraLayer.mEffectList != null)
        {
            for (TVKMonetEffect ef : curCameraLayer.mEffectList)
            {
                if(ef.mEffectType == 1002 && "sens_time_beauty".equals(ef.mEffectName))
                {
                    effectList.add(ef);
                }
            }
        }

        // sort
        Collections.sort(effectList, comparator);
        logEffects(effectList.toArray(new TVKMonetEffect[effectList.size()]));
        // update full effects
        tmpComposition.updateEffects(
                curCameraLayer.mLayerId,
                effectList.size(),
                effectList.toArray(new TVKMonetEffect[effectList.size()]));
        // Unlike the filter and beauty paths, the effects are written into the new composition.
        // That composition is then passed to the manager along with the id its init call returned.
        monetProcess.updateComposition(compositionId, tmpComposition);

        return 0;
    }

    /**
     * Replaces every effect named sens_time_beauty on the camera layer with one new type-1003
     * effect built from params. Each map entry becomes one parameter with a single key frame. That
     * key frame holds the entry's value as both its start and end value, over 0 to
     * Integer.MAX_VALUE microseconds. Example: {"k": "0.5"} yields one parameter k whose start and
     * end value are 0.5.
     */
    private int updateBeauty(int type, Map<String, String> params)
    {
        Logger.i("MediaPlayerMgr|TVKMediaRecord|TVKRecordProcessor.java|",
                "record effect api call : update beauty");
        int ret = -1;

        // if param size == 0
        if (params == null || params.size() <= 0)
        {
            // A null or empty map is rejected with -1 before the composition is read, so this call
            // cannot clear the beauty effect.
            return ret;
        }

        TVKMonetComposition composition = monetProcess.getComposition();
        // find layer
        TVKMonetLayer cameraLayer = findCameraLayer(composition);
        if (cameraLayer == null)
        {
            return ret;
        }

        // build, dropping the current beauty effect
        List<TVKMonetEffect> effectList = new ArrayList<>();

        if (cameraLayer.mEffectList != null)
        {
            for (TVKMonetEffect ef : cameraLayer.mEffectList)
            {
                // Matching is by name alone, whatever the effect type.
                if (!"sens_time_beauty".equals(ef.mEffectName))
                {
                    effectList.add(ef);
                }
            }
        }

        // build a effect
        TVKMonetEffect tmpEffect = new TVKMonetEffect();

        tmpEffect.mEffectType = 1003;
        tmpEffect.mEffectName = "sens_time_beauty";

        tmpEffect.mEffectParamSize = params.size();
        // Sized from the map, so mEffectParamSize and the array length match the number of entries
        // the loop fills.
        tmpEffect.mEffectParam = new TVKMonetEffectParam[params.size()];

        // update new param
        int count = 0;
        for (Map.Entry<String, String> entry : params.entrySet())
        {
            TVKMonetEffectParam effectParam = new TVKMonetEffectParam();
            TVKMonetKeyFrame keyFrame = new TVKMonetKeyFrame();
            keyFrame.mStartTimeUs = 0;
            keyFrame.mEndTimeUs = Integer.MAX_VALUE;
            // Float.valueOf throws for a null or non-numeric value. The composition then stays
            // unchanged, because updateEffects has not run yet.
            keyFrame.mStartValue = Float.valueOf(entry.getValue());
            keyFrame.mEndValue = Float.valueOf(entry.getValue());

            effectParam.mParamKey = entry.getKey();
            effectParam.mKeyFrames = new TVKMonetKeyFrame[]{keyFrame};
            // Always 1 here, because each parameter carries exactly one key frame.
            effectParam.mKeyFrameSize = effectParam.mKeyFrames.length;
            effectParam.isKeyFrameValue = true;

            tmpEffect.mEffectParam[count] = effectParam;

            count++;
        }

        effectList.add(tmpEffect);
        // sort
        Collections.sort(effectList, comparator);
        // update full effects
        logEffects(effectList.toArray(new TVKMonetEffect[effectList.size()]));
        composition.updateEffects(
                cameraLayer.mLayerId,
                effectList.size(),
                effectList.toArray(new TVKMonetEffect[effectList.size()]));

        return 0;
    }

    /**
     * Picks the layer to edit. It returns null when there are no layers, and the first layer when
     * there are no assets. Otherwise it takes the id of the last type-13 asset and returns the
     * first layer whose mResId matches it, or null. Example: assets of type 2 (id 5) and type 13
     * (id 7), with layers for resource ids 5 and 7, give the second layer.
     */
    private TVKMonetLayer findCameraLayer(TVKMonetComposition composition)
    {
        TVKMonetAsset[] assets = composition.getAssetList();
        TVKMonetLayer[] layers = composition.getLayerList();

        if (layers == null || layers.length == 0)
        {
            Logger.w("MediaPlayerMgr|TVKMediaRecord|TVKRecordProcessor.java|",
                    "update camera layer , but no any layer");
            return null;
        }

        if (assets == null || assets.length == 0)
        {
            return layers[0];
        }

        // check asset
        int cameraId = -1;
        for (TVKMonetAsset asset : assets)
        {
            if (asset.mAssetType == 13)
            {
                cameraId = asset.mAssetId;
            }
        }

        if (cameraId == -1)
        {
            Logger.w("MediaPlayerMgr|TVKMediaRecord|TVKRecordProcessor.java|",
                    "update camera layer , but no camera asset");
            return null;
        }

        // check layer
        for (TVKMonetLayer layer : layers)
        {
            if (layer.mResId == cameraId)
            {
                // find
                return layer;
            }
        }

        return null;
    }

    /**
     * A type-1002 sticker whose single parameter holds an empty string value instead of key
     * frames. updateSticker adds it when neither a config nor a path is given.
     */
    private TVKMonetEffect buildStickerEffect()
    {

        TVKMonetEffect effect = new TVKMonetEffect();

        effect.mEffectName = "sens_time_sticker";
        effect.mEffectType = 1002;
        effect.mEffectParamSize = 1;
        effect.mEffectParam = new TVKMonetEffectParam[1];
        effect.mEffectParam[0] = new TVKMonetEffectParam();
        effect.mEffectParam[0].mKeyFrameSize = 0;
        effect.mEffectParam[0].isKeyFrameValue = false;
        effect.mEffectParam[0].mParamKey = "SenseTime_Sticker_Path";
        effect.mEffectParam[0].mKeyFrames = null;
        effect.mEffectParam[0].mStrValue = "";

        return effect;
    }

    /**
     * Logs one line per effect with its index and name, or the word empty for a null or empty
     * array. It does not change the composition.
     */
    private void logEffects(TVKMonetEffect[] effects)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("record inner event : update full effects ").append("\n");
        if (effects == null || effects.length == 0)
        {
            builder.append("empty");
            Logger.i("MediaPlayerMgr|TVKMediaRecord|TVKRecordProcessor.java|",
                    builder.toString());
            return;
        }

        int count = 0;
        for (TVKMonetEffect ef : effects)
        {
            builder.append("index :").append(count).append(" - > ").append(ef.mEffectName).append("\n");
            if (ef.mEffectParam == null)
            {
                builder.append("index :").append(count).append(" - > ").append(ef.mEffectName).append("\n");
            }
            count++;
        }
        Logger.i("MediaPlayerMgr|TVKMediaRecord|TVKRecordProcessor.java|",
                builder.toString());
    }

    /**
     * Orders effects only by type. When the types differ, a type-1001 left side sorts first and a
     * type-1002 left side sorts later. Every other pair compares equal, and because
     * Collections.sort is stable, equal effects keep their list order.
     */
    private static class EffectComparator implements Comparator
    {
        @Override
        public int compare(Object lhs, Object rhs)
        {
            // This raw Comparator casts both arguments, so a list sorted with it may hold only
            // TVKMonetEffect objects.
            return compareEffects((TVKMonetEffect)lhs, (TVKMonetEffect)rhs);
        }

        public int compareEffects(TVKMonetEffect lhs, TVKMonetEffect rhs)
        {
            // filter before sticker
            int ret = 0;
            if (lhs.mEffectType != rhs.mEffectType)
            {
                if (lhs.mEffectType == 1001)
                {
                    // filter
                    ret = -1;
                }
                else if (lhs.mEffectType == 1002)
                {
                    ret = 1;
                }
            }
            return ret;
        }
    }
}
