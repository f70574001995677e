/*
 * Draws named image overlays, each an ImageRenderInfo holding its own texture and coordinates,
 * through one shared program and renderer. Each overlay's coordinates are computed from the output
 * size when it is added and again on every updateOutPutSize, so the size can be set before or
 * after adding. Before each render call, an overlay's vertex and texture arrays are copied through
 * two shared direct buffers into the arrays the program exposes. Names are compared with equals:
 * enableRenderImg toggles every overlay with that name, while lookups by name use the first.
 */
package com.netease.cc.mlive.render.filter;

import com.netease.cc.mlive.opengl.CCVImageRender;
import com.netease.cc.mlive.opengl.CCVProgram;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Vector;

public class ImageRenderHelper {

    private int mOutputWidth = 0;
    private int mOutputHeight = 0;

    private Vector<ImageRenderInfo> mRenderImgs = new Vector<>();
    private CCVProgram mRenderProgram = null;
    private CCVImageRender mRender = null;

    private FloatBuffer mFbVertex = null;
    private FloatBuffer mFbTexture = null;

    public ImageRenderHelper() {
        mRenderProgram = new CCVProgram();
        mRender = new CCVImageRender();
    }

    /**
     * Coordinates use the current output size, which is 0x0 until updateOutPutSize has run.
     */
    public void addRenderImage(ImageRenderInfo info) {
        info.updateCoord(mOutputWidth, mOutputHeight);
        mRenderImgs.add(info);
    }

    public void enableRenderImg(String name, boolean enable) {
        for (ImageRenderInfo info : mRenderImgs) {
            if (info.getName().equals(name)) {
                info.enableRender(enable);
            }
        }
    }

    public void updateOutPutSize(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;

        for (ImageRenderInfo info : mRenderImgs) {
            info.updateCoord(mOutputWidth, mOutputHeight);
        }
    }

    /**
     * Draws only overlays whose canRender is true, in the order they were added.
     */
    public void renderImages() {
        for (ImageRenderInfo info : mRenderImgs) {
            if (info.canRender()) {
                updateCordFB(info.getVertexArr(), info.getTextureArr());
                mRender.Render(info.getTextureId(), null, mRenderProgram);
            }
        }
    }

    /**
     * Draws the first overlay with that name whether or not canRender is true.
     */
    public void renderImage(String name) {
        ImageRenderInfo info = getImageRender(name);
        if (info != null) {
            if (info.getName().equals(name)) {
                updateCordFB(info.getVertexArr(), info.getTextureArr());
                mRender.Render(info.getTextureId(), null, mRenderProgram);
            }
        }
    }

    public boolean isRender(String name) {
        ImageRenderInfo info = getImageRender(name);
        if (info != null) {
            return info.canRender();
        }
        return false;
    }

    private ImageRenderInfo getImageRender(String name) {
        ImageRenderInfo info = null;
        for (ImageRenderInfo r : mRenderImgs) {
            if (r.getName().equals(name)) {
                info = r;
                break;
            }
        }
        return info;
    }

    /**
     * Both buffers are sized once, from the first arrays seen, at 4 bytes per float in native
     * order; an 8-float quad takes 32 bytes. A longer array later would overflow put. Each get
     * fills the program's whole array, so that array must not be longer than the buffer.
     */
    private void updateCordFB(float[] vertex, float[] texture) {
        if (mFbVertex == null) {
            mFbVertex = ByteBuffer.allocateDirect(vertex.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        if (mFbTexture == null) {
            mFbTexture = ByteBuffer.allocateDirect(texture.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }

        ((Buffer) mFbVertex.put(vertex)).position(0);
        ((Buffer) mFbTexture.put(texture)).position(0);
        ((Buffer) mFbVertex.get(mRenderProgram.GetVerTexData())).position(0);
        ((Buffer) mFbTexture.get(mRenderProgram.GetTextureCordLocation())).position(0);
    }

    /**
     * Resets the program and renderer and drops the overlay list, so the helper cannot be used
     * after this.
     */
    public void release() {
        if (mRenderImgs != null) {
            mRenderImgs.clear();
            mRenderImgs = null;
        }

        if (mRenderProgram != null) {
            mRenderProgram.Reset();
            mRenderProgram = null;
        }

        if (mRender != null) {
            mRender.Reset();
            mRender = null;
        }

        if (mFbVertex != null) {
            ((Buffer) mFbVertex).clear();
            mFbVertex = null;
        }

        if (mFbTexture != null) {
            ((Buffer) mFbTexture).clear();
            mFbTexture = null;
        }
    }
}
