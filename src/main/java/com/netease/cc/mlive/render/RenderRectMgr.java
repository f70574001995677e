/*
 * Keeps two weight-ordered lists of RenderRect and draws them with one shared TextureRender: one
 * list goes to whatever target is bound for the preview, the other into an off-screen framebuffer
 * for the stream. A rect is placed in a list either as the passed object or as a fresh copy tagged
 * for that list. Sizes set through setVideoSize and setPreviewSurfaceSize are pushed to rects
 * already listed and given to rects added later. Apart from isMultiRects and release, all list
 * reads and writes run under mLocker, so adds, removes, resizes and updates from other threads
 * cannot interleave with a draw loop. The stream draw needs a positive video size first.
 */
package com.netease.cc.mlive.render;

import android.graphics.Bitmap;

import com.netease.cc.mlive.RenderRect;
import com.netease.cc.mlive.opengl.OpenGlUtils;
import com.netease.cc.mlive.opengl.TextureRender;
import com.netease.cc.mlive.utils.LogUtil;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

public class RenderRectMgr implements RenderRectListener {
    private final String TAG = "RenderRectMgr";

    /**
     * Guards both lists and the lazy creation of textureRender and mStreamFBO; each draw loop
     * holds it for the whole frame.
     */
    private final Object mLocker = new Object();

    // 视频相关大小
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    private int mPreviewSurfaceWidth = 0;
    private int mPreviewSurfaceHeight = 0;

    /**
     * Created lazily inside a draw call, so it is built on the thread that draws.
     */
    private TextureRender textureRender = null;
    private OffScreenFBO mStreamFBO = null;
    // 用于绘制的渲染矩形列表
    private List<RenderRect> mStreamRenderRects = null;
    private List<RenderRect> mPreviewRenderRects = null;

    /**
     * The main camera rect goes into the stream list as the same object, not a copy; the
     * two-argument addRenderRect ignores main-type rects, so this is where it enters.
     */
    public RenderRectMgr(RenderRect mainCameraRenderRect) {
        mStreamRenderRects = new ArrayList<>();
        mPreviewRenderRects = new ArrayList<>();
        addRenderRect(mainCameraRenderRect, false, false);
    }

    /**
     * The fields are written outside the lock and then pushed to every stream rect inside it. An
     * existing FBO is resized here; otherwise drawStreamRenderRect sizes it when it creates it.
     */
    public void setVideoSize(int w, int h) {
        mVideoWidth = w;
        mVideoHeight = h;
        synchronized (mLocker) {
            for (RenderRect rect : mStreamRenderRects) {
                rect.setVideoSize(mVideoWidth, mVideoHeight);
            }
        }
        if (mStreamFBO != null) {
            mStreamFBO.setOutputSize(mVideoWidth, mVideoHeight);
        }
    }

    /**
     * Preview rects take the surface size as their video size, so their coordinates map onto the
     * surface and not onto the stream frame.
     */
    public void setPreviewSurfaceSize(int w, int h) {
        mPreviewSurfaceWidth = w;
        mPreviewSurfaceHeight = h;
        synchronized (mLocker) {
            for (RenderRect rect : mPreviewRenderRects) {
                rect.setVideoSize(mPreviewSurfaceWidth, mPreviewSurfaceHeight);
            }
        }
    }

    /**
     * Only RTMP-bridge rects, in either list, get the new input size; all other rects keep theirs.
     */
    public void setRtmpBridgeInputSize(int w, int h) {
        synchronized (mLocker) {
            for (RenderRect rect : mPreviewRenderRects) {
                if (rect.getType() == RenderRect.RECT_TYPE_RTMP_BRIDGE)
                    rect.setInputSize(w, h);
            }

            for (RenderRect rect : mStreamRenderRects) {
                if (rect.getType() == RenderRect.RECT_TYPE_RTMP_BRIDGE)
                    rect.setInputSize(w, h);
            }
        }
    }

    /**
     * Null and main-type rects are ignored. The rect goes into the preview list first, then the
     * stream list. With copy false, both lists hold the same object, so the second setVideoSize
     * call wins and the rect ends up with the stream size.
     */
    public void addRenderRect(RenderRect renderRectSrc, boolean copy) {
        if (renderRectSrc == null || renderRectSrc.getType() == RenderRect.RECT_TYPE_MAIN)
            return;

        addRenderRect(renderRectSrc, copy, true);
        addRenderRect(renderRectSrc, copy, false);
    }

    public void addRenderRect(RenderRect renderRectSrc, boolean copy, boolean ispreview) {
        synchronized (mLocker) {
            List<RenderRect> renderRects = null;
            if (ispreview) {
                renderRects = mPreviewRenderRects;
            } else {
                renderRects = mStreamRenderRects;
            }
            RenderRect renderRect = renderRectSrc;
            // The copy is a new rect of the same type, tagged preview or stream, then filled from
            // the source, so each list can change its own rect without touching the other.
            if (copy) {
                renderRect = new RenderRect.Builder().withType(renderRectSrc.getType()).build();
                renderRect.setRenderType(ispreview ? RenderRect.RENDER_TYPE_PREVIEW : RenderRect.RENDER_TYPE_STREAM);
                renderRect.copy(renderRectSrc);
            }

            // The rect takes the size of the list it joins; that size is 0x0 if it has not been
            // set yet.
            renderRect.setVideoSize(ispreview ? mPreviewSurfaceWidth : mVideoWidth, ispreview ? mPreviewSurfaceHeight : mVideoHeight);

            // One pass finds both the insert slot and any entry with the same id. addPos ends one
            // past the last entry whose weight is <= the new weight, so a rect goes after rects of
            // equal weight. Example: weights [1,3,3,5] and new weight 3 give addPos 3, after both
            // 3s.
            int removePos = -1;
            int addPos = 0;
            for (int i = 0; i < renderRects.size(); i++) {
                RenderRect rect = renderRects.get(i);
                if (renderRect.getWeight() >= rect.getWeight())
                    addPos = i + 1;

                // 删除已存在的
                if (rect.getId() == renderRect.getId()) {
                    removePos = i;
                }
            }

            // 插入新的
            if (removePos == -1) {
                renderRects.add(addPos, renderRect);
            }
            else {
                // Removing first shifts later slots down by one. Example: removePos 1 and addPos 4
                // means the old slot 4 is now 3, so the insert uses addPos-1.
                renderRects.remove(removePos);
                if (addPos > removePos)
                    renderRects.add(addPos - 1, renderRect);
                else
                    renderRects.add(addPos, renderRect);
            }

            LogUtil.LOGI(TAG, "add " + renderRect.getId() + " type:" + renderRect.getType());
        }
    }

    /**
     * Removes from both lists and returns 0 whatever was found.
     */
    public int removeRenderRect(RenderRect renderRect) {
        removeRenderRect(renderRect, true);
        removeRenderRect(renderRect, false);
        return 0;
    }

    /**
     * A match needs both the same id and the same type. It returns the removed id, or 0 when
     * nothing matched.
     */
    public int removeRenderRect(RenderRect renderRect, boolean isPreview) {
        synchronized (mLocker) {
            List<RenderRect> renderRects = null;
            if (isPreview)
                renderRects = mPreviewRenderRects;
            else
                renderRects = mStreamRenderRects;

            int id = 0;
            RenderRect curRect = null;
            for (int i = 0; i < renderRects.size(); i++) {
                curRect = renderRects.get(i);
                // curRect is set back to null on every non-matching pass, so after the loop it is
                // non-null only if the loop broke on a match.
                if (curRect.getId() == renderRect.getId() && curRect.getType() == renderRect.getType())
                    break;

                curRect = null;
            }

            if (curRect != null) {
                // When one object sits in both lists, the second removal finds its bitmap already
                // recycled, and the isRecycled check skips a second recycle.
                if (curRect.getBitmap() != null && !curRect.getBitmap().isRecycled()) {
                    curRect.getBitmap().recycle();
                }
                renderRects.remove(curRect);
                id = curRect.getId();

                LogUtil.LOGI(TAG, "remove " + curRect.getId() + " type:" + curRect.getType());
            }

            return id;
        }
    }

    /**
     * renderType is a bit mask; a value with both bits set updates the preview list first, then
     * the stream list.
     */
    public void updateRect(RenderRect rect, int renderType) {
        if ((renderType & RenderRect.RENDER_TYPE_PREVIEW) != 0) {
            updateRect(rect, true);
        }
        if ((renderType & RenderRect.RENDER_TYPE_STREAM) != 0) {
            updateRect(rect, false);
        }
    }

    public void updateRect(RenderRect rect, boolean isPreview) {
        boolean bfound = false;

        List<RenderRect> renderRects = null;
        if (isPreview)
            renderRects = mPreviewRenderRects;
        else
            renderRects = mStreamRenderRects;

        // Matches on id alone, unlike removal, and only the first match is updated. Under mLocker,
        // so the rect does not change mid-draw nor the list mid-loop.
        synchronized (mLocker) {
            for (RenderRect mRect : renderRects) {
                if (rect.getId() == mRect.getId()) {
                    mRect.copy(rect);
                    bfound = true;
                    mRect.updateRenderRect();
                    break;
                }
            }
        }

        // Only logs; an id that is not found is not added.
        if (!bfound) {
            LogUtil.LOGE(TAG, "not foued update rect id:" + rect.getId() + " type:" + rect.getType());
        }
    }

    /**
     * Draws into whatever framebuffer the caller has bound, in list order, so lower-weight rects
     * are drawn first. Disabled rects are skipped, and so are rects whose texture id is still -1
     * after updateFB.
     */
    @Override
    public void drawPreviewRenderRect() {
        synchronized (mLocker) {
            if (textureRender == null) {
                textureRender = new TextureRender();
            }

            for (RenderRect renderRect : mPreviewRenderRects) {
                if (renderRect.isEnable() == true) {
                    renderRect.updateFB();
                    if (renderRect.getTextureId() == -1) {
                        continue;
                    }

                    // The renderer gets both buffers at position 0.
                    ((Buffer) renderRect.getFBVertex()).position(0);
                    ((Buffer) renderRect.getFBTexture()).position(0);

                    textureRender.renderToTexture(renderRect.getTextureId(), renderRect.getFBVertex(), renderRect.getFBTexture());
                }
            }
        }
    }

    /**
     * Returns -1 without drawing if either video dimension is not positive; otherwise returns the
     * stream FBO's texture id. The FBO is created on first use at the current video size. Each
     * enabled rect with a texture is drawn into it in weight order. Framebuffer 0 is bound again
     * afterwards, so later GL draws do not land in the FBO.
     */
    public int drawStreamRenderRect() {
        if (mVideoHeight <= 0 || mVideoWidth <= 0)
            return -1;
        synchronized (mLocker) {
            if (textureRender == null) {
                textureRender = new TextureRender();
            }
            if (mStreamFBO == null) {
                mStreamFBO = new OffScreenFBO();
                mStreamFBO.setOutputSize(mVideoWidth, mVideoHeight);
            }
            mStreamFBO.bindFrameBuffer(true);

            for (RenderRect renderRect : mStreamRenderRects) {
                if (renderRect.isEnable() == false) {
                    continue;
                }

                renderRect.updateFB();
                if (renderRect.getTextureId() == -1) {
                    continue;
                }

                ((Buffer) renderRect.getFBVertex()).position(0);
                ((Buffer) renderRect.getFBTexture()).position(0);

                textureRender.renderToTexture(renderRect.getTextureId(), renderRect.getFBVertex(), renderRect.getFBTexture());
            }
            OpenGlUtils.BindFrameBuffer0();
        }
        return mStreamFBO.getTextureId();
    }

    /**
     * Draws with the caller's renderer into whatever framebuffer is bound. This variant filters
     * only on texture id, read before updateFB. It does not check isEnable and does not rewind the
     * buffers.
     */
    public void drawStreamRenderRect(TextureRender textureRender) {
        synchronized (mLocker) {
            for (RenderRect renderRect : mStreamRenderRects) {
                if (renderRect.getTextureId() == -1) {
                    continue;
                }
                renderRect.updateFB();
                textureRender.renderToTexture(renderRect.getTextureId(), renderRect.getFBVertex(), renderRect.getFBTexture());
            }
        }
    }

    /**
     * Zeroing the video size also zeroes every stream rect and the FBO output size, so
     * drawStreamRenderRect returns -1 until a positive size is set again.
     */
    public void resetStreamRect() {
        setVideoSize(0, 0);
        if (mStreamFBO != null)
            mStreamFBO.resetOpenGLData();

    }

    /**
     * Returns null until the first stream draw has created the FBO.
     */
    public Bitmap captureFrame() {
        Bitmap bitmap = null;
        if (mStreamFBO != null) {
            bitmap = mStreamFBO.captureFrame();
        }
        return bitmap;
    }

    public boolean isMultiRects() {
        // The stream list always holds the main rect, so more than one means added rects.
        if (mStreamRenderRects != null && mStreamRenderRects.size() > 1) {
            return true;
        }

        return false;
    }

    /**
     * Drops the stream list and frees the renderer and the stream FBO; the preview list is left in
     * place.
     */
    public void release() {
        if (mStreamRenderRects != null) {
            mStreamRenderRects.clear();
            mStreamRenderRects = null;
        }

        if (textureRender != null) {
            textureRender.release();
            textureRender = null;
        }

        if (mStreamFBO != null) {
            mStreamFBO.release();
            mStreamFBO = null;
        }
    }
}
