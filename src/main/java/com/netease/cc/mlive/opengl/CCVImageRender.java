/*
 * Draws a textured quad with a CCVProgram into a CCVImageFBO, or into whatever framebuffer is
 * bound, and can save and restore a set of GL state around that drawing. Each Render overload
 * calls SetDrawAttrib, optionally binds the output, sets nearest filtering and edge clamping on
 * the bound texture, and draws four vertices as a triangle strip. PushAttrib records enable flags,
 * stencil, blend, depth, colour mask, scissor, bindings and viewport into mGLAttrib, and PopAttrib
 * writes them back. Reset pops only when a snapshot is pending, then marks it consumed.
 */
package com.netease.cc.mlive.opengl;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class CCVImageRender
{
    /**
     * PushAttrib fills the fields and PopAttrib reads them back; m_bind_framebuffer doubles as a
     * flag, where -1 means no snapshot is pending.
     */
    class GLAttrib
    {
        public int m_blend_eq_rgb;
        public int m_blend_eq_alpha;
        public int m_blend_src_factor_rgb;
        public int m_blend_dest_factor_rgb;
        public int m_blend_src_factor_alpha;
        public int m_blend_dest_factor_alpha;
        public int[] m_scissor = new int[4];
        public int[] m_stencil_op = new int[4];
        public int m_stencil_func;
        public int m_stencil_ref;
        public int m_stencil_mask;
        public int m_bind_framebuffer;
        public int m_bind_renderbuffer;
        public int m_bind_texture;
        public int m_bind_vbo;
        public int m_bind_eabo;
        public int m_bind_vao;
        /**
         * Bit flags for enabled capabilities: 1 stencil, 2 blend, 4 scissor, 8 cull face, 16 depth
         * test, 32 polygon offset fill; blending plus depth test gives 18.
         */
        public int m_render_state;
        boolean m_depth_mask;
        public int m_depth_func;
        public int m_programe;
        public int[] m_color_mask = new int[4];
        public int[] m_blend_color = new int[4];
        public int[] m_viewport = new int[4];

        public GLAttrib()
        {
        }
    }

    private GLAttrib mGLAttrib = new GLAttrib();

    /**
     * Starts at -1 so that a Reset before any PushAttrib restores nothing.
     */
    public CCVImageRender() {
        this.mGLAttrib.m_bind_framebuffer = -1;
    }

    public void Reset() {
        // The default framebuffer is 0, which passes this test, so a snapshot taken while it was
        // bound is still restored.
        if (this.mGLAttrib.m_bind_framebuffer >= 0) {
            PopAttrib();
            this.mGLAttrib.m_bind_framebuffer = -1;
        }
    }

    /**
     * Texture unit 0 is activated before the source is bound, so the program samples it there. A
     * null output draws into the current framebuffer with the current viewport.
     */
    public void Render(CCVImageFBO frame, CCVImageFBO output, CCVProgram program, FloatBuffer positon, FloatBuffer textcoord)
    {
        program.SetDrawAttrib();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        if (output != null) {
            output.Bind();
        }
        frame.BindTexture();
        // These parameters persist on the source texture object, replacing the linear filtering
        // CCVImageFBO.Init set on it.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        program.LoadProgram(positon, textcoord);
        // Both buffers must describe four vertices; as a strip these form one quad of two
        // triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public void Render(int frame, CCVImageFBO output, CCVProgram program, FloatBuffer positon, FloatBuffer textcoord) {
        Render(frame, output, program, positon, textcoord, true);
    }

    /**
     * Takes a raw texture name. A frame of -1 draws with whatever texture is already bound on the
     * active unit, and bClear first clears the target to opaque black.
     */
    public void Render(int frame, CCVImageFBO output, CCVProgram program, FloatBuffer positon, FloatBuffer textcoord, boolean bClear)
    {
        program.SetDrawAttrib();

        if (output != null){
            output.Bind();
        }
        if (bClear){
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        program.LoadProgram(positon, textcoord);

        if (frame != -1){
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frame);
        }
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Unbinds afterwards so that later calls do not change this texture's parameters by
        // accident.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Passes null buffers to LoadProgram and binds frame on whichever unit is active, without
     * first selecting unit 0.
     */
    public void Render(int frame, CCVImageFBO output, CCVProgram program)
    {
        program.SetDrawAttrib();

        if (output != null) {
            output.Bind();
        }

        program.LoadProgram(null, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frame);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Must be called before the state is changed, since Reset and PopAttrib restore exactly what
     * was recorded here.
     */
    public void PushAttrib()
    {
        this.mGLAttrib.m_render_state = 0;
        if (GLES20.glIsEnabled(GLES20.GL_STENCIL_TEST))
            this.mGLAttrib.m_render_state |= 1;
        // Stencil settings are recorded even when the stencil test is off, so they are restored
        // unconditionally.
        this.mGLAttrib.m_stencil_op[0] = CCVGLUtils.GetGLIntergerVal(GLES20.GL_STENCIL_FAIL);
        this.mGLAttrib.m_stencil_op[1] = CCVGLUtils.GetGLIntergerVal(GLES20.GL_STENCIL_PASS_DEPTH_FAIL);
        this.mGLAttrib.m_stencil_op[2] = CCVGLUtils.GetGLIntergerVal(GLES20.GL_STENCIL_PASS_DEPTH_PASS);
        this.mGLAttrib.m_stencil_func = CCVGLUtils.GetGLIntergerVal(GLES20.GL_STENCIL_FUNC);
        this.mGLAttrib.m_stencil_ref = CCVGLUtils.GetGLIntergerVal(GLES20.GL_STENCIL_REF);
        this.mGLAttrib.m_stencil_mask = CCVGLUtils.GetGLIntergerVal(GLES20.GL_STENCIL_VALUE_MASK);

        if (GLES20.glIsEnabled(GLES20.GL_BLEND)) {
            this.mGLAttrib.m_render_state |= 2;
            // Recorded only while blending is on; otherwise the earlier values stay, and PopAttrib
            // ignores them because bit 2 is clear.
            this.mGLAttrib.m_blend_src_factor_alpha = CCVGLUtils.GetGLIntergerVal(GLES20.GL_BLEND_SRC_ALPHA);
            this.mGLAttrib.m_blend_dest_factor_alpha = CCVGLUtils.GetGLIntergerVal(GLES20.GL_BLEND_DST_ALPHA);

        }
        if (GLES20.glIsEnabled(GLES20.GL_SCISSOR_TEST)) {
            this.mGLAttrib.m_render_state |= 4;
        }
        this.mGLAttrib.m_scissor = CCVGLUtils.GetGLIntergerArrayVal(GLES20.GL_SCISSOR_BOX);

        if (GLES20.glIsEnabled(GLES20.GL_CULL_FACE)) {
            this.mGLAttrib.m_render_state |= 8;
        }
        if (GLES20.glIsEnabled(GLES20.GL_DEPTH_TEST)) {
            this.mGLAttrib.m_render_state |= 16;
        }
        if (GLES20.glIsEnabled(GLES20.GL_POLYGON_OFFSET_FILL)) {
            this.mGLAttrib.m_render_state |= 32;
        }
        this.mGLAttrib.m_depth_func = CCVGLUtils.GetGLIntergerVal(GLES20.GL_DEPTH_FUNC);
        // The integer write mask is turned into the boolean that glDepthMask expects.
        this.mGLAttrib.m_depth_mask = (CCVGLUtils.GetGLIntergerVal(GLES20.GL_DEPTH_WRITEMASK) > 0);
        this.mGLAttrib.m_color_mask = CCVGLUtils.GetGLIntergerArrayVal(GLES20.GL_COLOR_WRITEMASK);

        this.mGLAttrib.m_bind_texture = CCVGLUtils.GetGLIntergerVal(GLES20.GL_TEXTURE_BINDING_2D);
        this.mGLAttrib.m_bind_framebuffer = CCVGLUtils.GetGLIntergerVal(GLES20.GL_FRAMEBUFFER_BINDING);
        this.mGLAttrib.m_bind_renderbuffer = CCVGLUtils.GetGLIntergerVal(GLES20.GL_RENDERBUFFER_BINDING);
        this.mGLAttrib.m_programe = CCVGLUtils.GetGLIntergerVal(GLES20.GL_CURRENT_PROGRAM);
        this.mGLAttrib.m_bind_vbo = CCVGLUtils.GetGLIntergerVal(GLES20.GL_ARRAY_BUFFER_BINDING);
        this.mGLAttrib.m_bind_eabo = CCVGLUtils.GetGLIntergerVal(GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING);
        this.mGLAttrib.m_viewport = CCVGLUtils.GetGLIntergerArrayVal(GLES20.GL_VIEWPORT);
    }

    /**
     * The snapshot is left in place, so it can be popped more than once; only Reset marks it
     * consumed.
     */
    public void PopAttrib()
    {
        if ((this.mGLAttrib.m_render_state & 0x1) > 0)
            GLES20.glEnable(GLES20.GL_STENCIL_TEST);
        else {
            GLES20.glDisable(GLES20.GL_STENCIL_TEST);
        }

        if ((this.mGLAttrib.m_render_state & 0x2) > 0) {
            GLES20.glEnable(GLES20.GL_BLEND);
            // glBlendFunc applies the saved alpha pair to the RGB and alpha factors together.
            GLES20.glBlendFunc(this.mGLAttrib.m_blend_src_factor_alpha, this.mGLAttrib.m_blend_dest_factor_alpha);
        }
        else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        if ((this.mGLAttrib.m_render_state & 0x4) > 0) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        }
        else {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        }

        if ((this.mGLAttrib.m_render_state & 0x8) > 0)
            GLES20.glEnable(GLES20.GL_CULL_FACE);
        else {
            GLES20.glDisable(GLES20.GL_CULL_FACE);
        }

        if ((this.mGLAttrib.m_render_state & 0x10) > 0)
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        else {
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        }

        if ((this.mGLAttrib.m_render_state & 0x20) > 0)
            GLES20.glEnable(GLES20.GL_POLYGON_OFFSET_FILL);
        else {
            GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL);
        }
        GLES20.glDepthFunc(this.mGLAttrib.m_depth_func);
        GLES20.glDepthMask(this.mGLAttrib.m_depth_mask);

        // Non-zero entries are converted back to the booleans glColorMask takes.
        GLES20.glColorMask(this.mGLAttrib.m_color_mask[0] > 0, this.mGLAttrib.m_color_mask[1] > 0, this.mGLAttrib.m_color_mask[2] > 0, this.mGLAttrib.m_color_mask[3] > 0);
        GLES20.glScissor(this.mGLAttrib.m_scissor[0], this.mGLAttrib.m_scissor[1], this.mGLAttrib.m_scissor[2], this.mGLAttrib.m_scissor[3]);
        GLES20.glStencilOp(this.mGLAttrib.m_stencil_op[0], this.mGLAttrib.m_stencil_op[1], this.mGLAttrib.m_stencil_op[2]);
        GLES20.glStencilFunc(this.mGLAttrib.m_stencil_func, this.mGLAttrib.m_stencil_ref, this.mGLAttrib.m_stencil_mask);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.mGLAttrib.m_bind_framebuffer);
        // Skipped when the saved name is not a renderbuffer, such as 0 when none was bound.
        if (GLES20.glIsRenderbuffer(this.mGLAttrib.m_bind_renderbuffer)) {
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, this.mGLAttrib.m_bind_renderbuffer);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.mGLAttrib.m_bind_texture);
        GLES20.glUseProgram(this.mGLAttrib.m_programe);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.mGLAttrib.m_bind_vbo);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.mGLAttrib.m_bind_eabo);
        GLES20.glViewport(this.mGLAttrib.m_viewport[0], this.mGLAttrib.m_viewport[1], this.mGLAttrib.m_viewport[2], this.mGLAttrib.m_viewport[3]);
    }
}
