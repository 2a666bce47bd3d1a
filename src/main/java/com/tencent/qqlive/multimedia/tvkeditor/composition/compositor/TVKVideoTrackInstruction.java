/*
 * Stores one video track's effect settings as five separate type-and-parameters pairs, tied to a
 * track id fixed at construction. Each setter writes its pair together and the matching getters
 * read it back, so the pairs never affect one another. Nothing is validated here: a pair never set
 * reads as type -1 with null parameters, and the maps are kept as the references the callers
 * passed.
 */
package com.tencent.qqlive.multimedia.tvkeditor.composition.compositor;

import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKVideoTrackInstruction;

import java.util.Map;

/**
 * The effects of one video track: filter, beauty, face beauty, body beauty and sticker, each a
 * type (-1: none) and its parameters.
 */
public class TVKVideoTrackInstruction implements ITVKVideoTrackInstruction {
    /**
     * Returned by getTrackID; final, so an instruction cannot be moved to another track.
     */
    private final int mTrackId;
    private int mFilterType = -1;
    /**
     * Null until setFilter is called, so a reader must check it before use.
     */
    private Map<String, String> mFilterParams;
    private int mBeautyType = -1;
    private Map<String, String> mBeautyParams;
    private int mFaceBeautyType = -1;
    private Map<String, String> mFaceBeautyParams;
    private int mBodyBeautyType = -1;
    private Map<String, String> mBodyBeautyParams;
    private int mStickerType = -1;
    private Map<String, String> mStickerParams;

    public TVKVideoTrackInstruction(int trackId) {
        mTrackId = trackId;
    }

    @Override
    public int getTrackID() {
        return mTrackId;
    }

    /**
     * Type and map are written together so the pair stays consistent; a type of -1 with a non-null
     * map is stored as given.
     */
    public void setFilter(int type, Map<String, String> params) {
        mFilterType = type;
        mFilterParams = params;
    }

    public void setBeauty(int type, Map<String, String> params) {
        mBeautyType = type;
        mBeautyParams = params;
    }

    public void setFaceBeauty(int type, Map<String, String> params) {
        mFaceBeautyType = type;
        mFaceBeautyParams = params;
    }

    public void setBodyBeauty(int type, Map<String, String> params) {
        mBodyBeautyType = type;
        mBodyBeautyParams = params;
    }

    public void setSticker(int type, Map<String, String> params) {
        mStickerType = type;
        mStickerParams = params;
    }

    public int getFilterType() {
        return mFilterType;
    }

    public Map<String, String> getFilterParams() {
        return mFilterParams;
    }

    public int getBeautyType() {
        return mBeautyType;
    }

    public Map<String, String> getBeautyParams() {
        return mBeautyParams;
    }

    public int getFaceBeautyType() {
        return mFaceBeautyType;
    }

    public Map<String, String> getFaceBeautyParams() {
        return mFaceBeautyParams;
    }

    public int getBodyBeautyType() {
        return mBodyBeautyType;
    }

    public Map<String, String> getBodyBeautyParams() {
        return mBodyBeautyParams;
    }

    public int getStickerType() {
        return mStickerType;
    }

    /**
     * Like the other parameter getters, this returns the map the setter got, or null, so later
     * changes to that map show here.
     */
    public Map<String, String> getStickerParams() {
        return mStickerParams;
    }
}
