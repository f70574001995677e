/*
 * Wraps one GL program that draws a quad into the bound framebuffer. init compiles and links the
 * shaders through OpenGlUtils.loadProgram and looks up the position, texture coordinate and
 * sampler locations; onDrawFrame binds them and draws a four-vertex triangle strip; destroy
 * deletes the program. Subclasses pass other shaders and hook onInit, onPreDrawFrame and onDestroy
 * to add their own uniforms. The uniform setters queue Runnables in mRunOnDraw, and onDrawFrame
 * drains them right after glUseProgram, so each value reaches this program on its next draw.
 */
package com.netease.cc.mlive.render.filter;

import android.opengl.GLES20;

import com.netease.cc.mlive.opengl.OpenGlUtils;
import com.netease.cc.mlive.opengl.Rotation;
import com.netease.cc.mlive.opengl.TextureRotationUtil;
import com.netease.cc.mlive.render.utils.RunnableQueue;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * One shader pass over a 2D texture. init, draws and destroy run on the GL thread; uniform
 * setters may be called from any thread and are queued until this filter's next draw.
 */
public class GPUImageFilter implements RunnableQueue {
    /**
     * Passes the positions through unchanged and hands the texture coordinates to the fragment
     * stage; the attribute names must match the lookups in onInit.
     */
    private static final String NO_FILTER_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";
    /**
     * Copies the input texture unchanged, so the base filter is a plain pass.
     */
    private static final String NO_FILTER_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    /**
     * Each filter keeps its own queue (hiding the interface's shared list), so a task sets its
     * uniform while this filter's program is in use and not another's.
     */
    private final LinkedList<Runnable> mRunOnDraw = new LinkedList<Runnable>();
    private final String mVertexShader;
    private final String mFragmentShader;
    /**
     * Holds 0 when loadProgram failed to compile or link the shaders.
     */
    private int mGLProgId;
    private int mGLAttribPosition;
    private int mGLUniformTexture;
    private int mGLAttribTextureCoordinate;
    /**
     * Draws go ahead only while this is true: it is false before init and after destroy.
     */
    private boolean mIsInitialized;
    /**
     * Set by onInputSizeChanged so that subclasses can read the input size.
     */
    protected int mInputWidth;
    protected int mInputHeight;
    // onDrawFrame(int) 使用的顶点与纹理坐标，由 setOutputFilterBuffer 建立
    private FloatBuffer mOutputCubeBuffer;
    private FloatBuffer mOutputTextureBuffer;

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    /**
     * onInit loads the program, so a subclass that overrides it calls super.onInit first; the flag
     * is set only after onInit returns.
     */
    public void init() {
        onInit();
        mIsInitialized = true;
    }

    protected void onInit() {
        mGLProgId = OpenGlUtils.loadProgram(mVertexShader, mFragmentShader);
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");
    }

    /**
     * Clears the flag first, so any draw afterwards stops before drawing; onDestroy runs after the
     * program has been deleted.
     */
    public void destroy() {
        mIsInitialized = false;
        GLES20.glDeleteProgram(mGLProgId);
        onDestroy();
    }

    protected void onDestroy() {
    }

    public int getProgram() {
        return mGLProgId;
    }

    public void onInputSizeChanged(int width, int height) {
        mInputWidth = width;
        mInputHeight = height;
    }

    /**
     * Lets onDrawFrame(int) draw an FBO texture into the bound FBO point for point.
     */
    protected void setOutputFilterBuffer() {
        // The same quad and point-for-point table that RenderMgr uses for FBO sources: NORMAL with
        // y flipped.
        mOutputCubeBuffer = toBuffer(TextureRotationUtil.CUBE);
        mOutputTextureBuffer = toBuffer(TextureRotationUtil.getRotation(Rotation.NORMAL, false, true));
    }

    /**
     * Needs setOutputFilterBuffer to have run first; until then both buffers are null.
     */
    public int onDrawFrame(int textureId) {
        return onDrawFrame(textureId, mOutputCubeBuffer, mOutputTextureBuffer);
    }

    /**
     * Draws the texture into the bound framebuffer; returns -1 before init.
     */
    public int onDrawFrame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // The program is made current before the queued tasks run, so their glUniform calls land
        // in this program.
        GLES20.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();
        // Queued tasks have already run by the time this check is made.
        if (!mIsInitialized) {
            return -1;
        }
        ((Buffer) cubeBuffer).position(0);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        ((Buffer) textureBuffer).position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        // A textureId of -1 draws without binding any texture.
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            // Points the sampler at texture unit 0, where the texture was just bound.
            GLES20.glUniform1i(mGLUniformTexture, 0);
        }
        // Lets subclasses set extra uniforms or textures while the program is in use and the input
        // is bound.
        onPreDrawFrame(textureId);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return 0;
    }

    /**
     * Runs with the program in use and the texture bound, just before the draw.
     */
    public void onPreDrawFrame(int textureId) {
    }

    /**
     * onDrawFrame drains the queue through this hook; by default it runs every queued task.
     */
    protected void runPendingOnDrawTasks() {
        runPendingOnTasks();
    }

    @Override
    public void runPendingOnTasks() {
        // Polls one task at a time under the lock and runs it outside the lock, so a task may
        // queue another; tasks added while draining also run in this pass.
        while (true) {
            Runnable task;
            synchronized (mRunOnDraw) {
                task = mRunOnDraw.poll();
            }
            if (task == null) {
                break;
            }
            task.run();
        }
    }

    @Override
    public void addTask(Runnable task) {
        // Tasks are appended, so they run in the order they were queued.
        synchronized (mRunOnDraw) {
            mRunOnDraw.addLast(task);
        }
    }

    /**
     * Captures the location and value when called; the uniform is set on the GL thread at this
     * filter's next draw, with its program in use.
     */
    protected void setInteger(final int location, final int intValue) {
        addTask(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1i(location, intValue);
            }
        });
    }

    protected void setFloatVec4(final int location, final float[] arrayValue) {
        addTask(new Runnable() {
            @Override
            public void run() {
                // FloatBuffer.wrap is a view of arrayValue, so changes to the array made before
                // the next draw are the values that get sent.
                GLES20.glUniform4fv(location, 1, FloatBuffer.wrap(arrayValue));
            }
        });
    }

    /**
     * Direct and in native byte order, because glVertexAttribPointer reads from native memory.
     */
    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(values);
        ((Buffer) buffer).position(0);
        return buffer;
    }
}
