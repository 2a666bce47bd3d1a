/*
 * Draws a texture onto an encoder input surface through a native renderer, sized to the encode
 * request unless that size is zero.
 */
package com.tencent.qqlive.multimedia.tvkeditor.record.encode;

import android.annotation.TargetApi;
import android.view.Surface;

import com.tencent.qqlive.multimedia.tvkeditor.record.encode.HwVideoEncoder.EncodeRequest;

/**
 * 
 * encode frame render
 *
 */
@TargetApi(18)
public class TextureRenderer {

	private int     width;
	private int     height;

	private TVKTextureRenderNative nativeRender;
	public void init(Object context, Surface surface, EncodeRequest config){
		width = config.config.width;
		height = config.config.height;

		// The native renderer is made only when context is a Long; otherwise drawFrame does
		// nothing.
		if(context instanceof Long){
			nativeRender = new TVKTextureRenderNative();
			nativeRender.init((long)context, surface);
		}


	}

	public void release(){
		if(nativeRender != null){
			nativeRender.release();
		}
	}

	public void drawFrame(int textureId, int textureWidth, int textureHeight){
		if(textureId < 0 || nativeRender == null){
			return;
		}

	    if(height == 0 || width == 0){
		    nativeRender.drawFrame(textureId, textureWidth, textureHeight);
	    }else{
		    nativeRender.drawFrame(textureId, width, height);
	    }
	}

	public void stop(){
		nativeRender.stop();
	}

	public void setTimestamp(long t){
		// The value is scaled by 1000, so 40000 becomes 40000000.
		nativeRender.setTimestamp(t*1000);
	}

}
