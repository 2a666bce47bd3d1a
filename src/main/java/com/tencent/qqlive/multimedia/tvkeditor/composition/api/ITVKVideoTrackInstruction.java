package com.tencent.qqlive.multimedia.tvkeditor.composition.api;

/** The effects of one video track within an instruction. */
public interface ITVKVideoTrackInstruction {

    /**
     * Ties these effects to the track with the same id, as ITVKMediaTrack.getTrackId gives it.
     */
    int getTrackID();
}
