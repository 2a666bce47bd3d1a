/*
 * Creates DRM controllers for the fixed scheme in DrmConstants.DRM_UUID, either the
 * MediaDrm-backed license manager or a DummyDrm, and reports whether the device can use that
 * scheme.
 */
package com.tencent.qqlive.multimedia.tvkplayer.drm;

import android.media.MediaDrm;
import android.os.Build;

import com.tencent.qqlive.multimedia.tvkplayer.drm.drm.UnsupportedDrmException;

public class DrmFactory {

    public static boolean isSupported() {
        // MediaDrm exists only from API 18, so older devices report false without touching that
        // class.
        return Build.VERSION.SDK_INT >= 18?
                MediaDrm.isCryptoSchemeSupported(DrmConstants.DRM_UUID) : false;
    }

    public synchronized static DrmController createDrm() throws UnsupportedDrmException {
        return new DrmLicenseManager(DrmConstants.DRM_UUID);
    }

    public synchronized static DrmController createDummyDrm() throws UnsupportedDrmException {
        return new DummyDrm();
    }
}
