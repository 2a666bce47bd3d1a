package com.tencent.qqlive.multimedia.tvkeditor.record.api;

import java.util.Map;

/**
 * The recorder's vision effects (filter, sticker, beauty), as VisionWidgetProcessor implements
 * them on the effects engine.
 */
public interface ITVKVisionWidget {

    /** Widget events from the effects engine: 1 camera opened, 2 render changed, 3 faces, 4 AI face. */
    interface IEventCallback {
        /**
         * What arg1, arg2 and data hold depends on the event code.
         */
        void onEvent(int event, int arg1, int arg2, Object data);
    }

    int prepareVision(Map<String, String> options);

    int setBeauty(int id, Map<String, String> beautyMap);

    /** Type 1: filter, type 2: sticker. */
    int setWidgetParam(int widgetType, String config, String modelPath);

    int setOnEventCallBack(IEventCallback callback);
}
