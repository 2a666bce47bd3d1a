package com.tencent.qqlive.multimedia.tvkplayer.vr.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The VR settings the renderer draws by: the view type, and the app's settings kept by name.
 */
public class VrConfig {
    private int viewType = 0;
    private final Map<String, String> configs = new HashMap<>();

    public void setConfig(Map<String, String> vrConfigs) {
        if (vrConfigs != null) {
            // Merges: names that are kept and absent from the new map stay; a null map changes
            // nothing.
            configs.putAll(vrConfigs);
        }
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
