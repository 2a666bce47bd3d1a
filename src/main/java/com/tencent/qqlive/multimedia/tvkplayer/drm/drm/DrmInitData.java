package com.tencent.qqlive.multimedia.tvkplayer.drm.drm;

import java.util.UUID;

/**
 * The DRM init data of a stream: one SchemeData for each DRM scheme it can be opened with.
 */
public class DrmInitData {
    private final SchemeData[] schemeDatas;

    /**
     * The array is kept as passed, not copied.
     */
    public DrmInitData(SchemeData... schemeDatas) {
        this.schemeDatas = schemeDatas;
    }

    /** The data for the scheme, or null when the stream carries none for it. */
    public SchemeData get(UUID uuid) {
        // uuid must not be null. When several entries share a scheme, the first wins.
        for (SchemeData schemeData : schemeDatas) {
            if (uuid.equals(schemeData.uuid)) {
                return schemeData;
            }
        }
        return null;
    }

    /** The init data of one scheme: its id, the stream's MIME type and the opaque data. */
    public static final class SchemeData {
        public final UUID uuid;
        public final String mimeType;
        public final byte[] data;

        public SchemeData(UUID uuid, String mimeType, byte[] data) {
            this.uuid = uuid;
            this.mimeType = mimeType;
            this.data = data;
        }
    }
}
