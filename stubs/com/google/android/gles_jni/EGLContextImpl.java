/*
 * Stand-in for the framework's EGL context handle, which loads the native GL binding (not in
 * Robolectric) as it is made; see EGLImpl. Its GL is null: the renderer stand-in makes no GL calls.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long context) {
        mEGLContext = context;
    }

    @Override
    public GL getGL() {
        // getGL gives null in this stub, unlike Android, which returns a GL object.
        return null;
    }
}
