package com.tencent.qqlive.multimedia.tvkeditor.composition.api;

/** Set on a video composition by an app that wants the composition info while it renders. */
public interface ITVKCompositionListener {
}
