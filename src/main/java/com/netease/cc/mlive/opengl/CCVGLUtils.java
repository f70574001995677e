package com.netease.cc.mlive.opengl;

import android.opengl.GLES20;

/**
 * Reads GL state for CCVImageRender's attribute stack; needs a current GL context.
 */
public class CCVGLUtils {

    public static int GetGLIntergerVal(int pname) {
        int[] val = new int[1];
        GLES20.glGetIntegerv(pname, val, 0);
        return val[0];
    }

    /**
     * Four values, enough for the viewport, scissor box and colour mask.
     */
    public static int[] GetGLIntergerArrayVal(int pname) {
        int[] val = new int[4];
        GLES20.glGetIntegerv(pname, val, 0);
        return val;
    }
}
