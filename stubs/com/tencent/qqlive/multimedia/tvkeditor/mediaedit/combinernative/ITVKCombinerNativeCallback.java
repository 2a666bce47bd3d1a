/*
 * Stand-in for the native combiner's callback contract (no library here): the events the engine
 * sends from its own thread.
 */
package com.tencent.qqlive.multimedia.tvkeditor.mediaedit.combinernative;

public interface ITVKCombinerNativeCallback {
    void onEvent(int msgType, byte[] datas, long param1, long param2);
}
