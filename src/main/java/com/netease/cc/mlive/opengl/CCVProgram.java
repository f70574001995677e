/*
 * Wraps a pass-through GLES 2.0 program that draws a 2D texture onto a quad given as four corners
 * in triangle-strip order. LoadProgram compiles and links the shaders from GetVerTexShader and
 * GetFragmentShader on first use. It then makes the program current and points the position and
 * texture-coordinate attributes at either caller buffers or direct copies of this instance's
 * arrays. The program handle is shared state: zero means not yet built, and Reset deletes it so
 * the next LoadProgram builds it again. Every GL call here needs a current GL context on the
 * calling thread.
 */
package com.netease.cc.mlive.opengl;

import android.opengl.GLES20;
import android.util.Log;

import com.netease.cc.mlive.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * shader的封装模块
 */
public class CCVProgram {
    /**
     * Full clip-space quad as x y pairs in the order bottom-left, bottom-right, top-left,
     * top-right, so four vertices drawn as a triangle strip cover the whole viewport.
     */
    public static float[] CCVideo_Basic_VerticesLocation =     //Gl坐标
            {
                    -1.0f, -1.0f,
                    1.0f, -1.0f,
                    -1.0f, 1.0f,
                    1.0f, 1.0f,
            };

    /**
     * One texture coordinate per vertex above, mapping texture corner (0,0) to the bottom-left
     * vertex and (1,1) to the top-right.
     */
    public static float[] CCVideo_Basic_TextureCords =        //默认纹理坐标
            {
                    0.0f, 0.0f,
                    1.0f, 0.0f,
                    0.0f, 1.0f,
                    1.0f, 1.0f,
            };

    // 反转
    public static float[] CCVideo_VerticalFlip_TextureCords = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    protected int mVertexLocation;                   //顶点坐标句柄
    protected int mGLProgram;                         //程序句柄
    protected int mTextureCordLocation;             //纹理坐标句柄
    protected int mGLUniformTexture;             //纹理采样器句柄

    private final String CCVideo_Basic_glVertexShader =
            " attribute vec4 vertexPosition;\n" +
                    " attribute vec2 vertexTextureCord;\n" +
                    " varying vec2 textureCord;\n" +
                    " void main()\n" +
                    " {\n" +
                    "     gl_Position = vertexPosition;\n" +
                    "     textureCord = vertexTextureCord;\n" +
                    " }\n";

    private final String CCVideo_Basic_glFragmentShader =
            " precision mediump float;\n" +
                    " uniform sampler2D sampleTexture;\n" +
                    " varying vec2 textureCord;\n" +
                    " void main()\n" +
                    " {\n" +
                    "     gl_FragColor = texture2D(sampleTexture, textureCord);\n" +
                    " }\n";

    /**
     * Per-instance copies so callers can change them without touching the shared static defaults;
     * SetVerTexData may replace the vertex array with one the caller keeps.
     */
    private float mVertexBuffer[];                      //用于绘制的顶点坐标
    private float mTextureBuffer[];                     //用于显示的纹理坐标

    /**
     * Direct buffers reused across LoadProgram calls when no buffer is passed in; null until first
     * needed.
     */
    private FloatBuffer mFbVertex = null;
    private FloatBuffer mFbTexture = null;

    /**
     * Copies the eight default floats element by element instead of sharing the static arrays, and
     * leaves the program unbuilt so the first LoadProgram compiles it.
     */
    public CCVProgram() {
        mVertexBuffer = new float[8];
        for (int i = 0; i < 8; i++) {
            mVertexBuffer[i] = CCVideo_Basic_VerticesLocation[i];
        }
        mTextureBuffer = new float[8];
        for (int i = 0; i < 8; i++) {
            mTextureBuffer[i] = CCVideo_Basic_TextureCords[i];
        }
        mGLProgram = 0;
    }

    /**
     * Deleting the program also frees its flagged shaders; zeroing the handle makes the next
     * LoadProgram relink, and a second call does nothing.
     */
    public void Reset() {
        if (mGLProgram != 0)
            GLES20.glDeleteProgram(mGLProgram);
        mGLProgram = 0;
    }

    /**
     * Blends as src*1 + dst*(1 - srcAlpha), the form used for premultiplied-alpha colour: a texel
     * with alpha 0.25 keeps 75% of what is already in the target.
     */
    public void SetDrawAttrib() {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Returns the live array, not a copy, so writes to it change what the next LoadProgram without
     * a vertex buffer uploads.
     */
    public float[] GetVerTexData() {
        return mVertexBuffer;
    }

    /**
     * Keeps the reference; the fallback vertex buffer is rebuilt from this array on each
     * LoadProgram call that gets no vertex buffer.
     */
    public void SetVerTexData(float[] verTexData) {
        mVertexBuffer = verTexData;
    }

    public float[] GetTextureCordLocation() {
        return mTextureBuffer;
    }

    /**
     * Subclasses can override this and GetFragmentShader to change the program, as long as they
     * keep the attribute and uniform names InitProgram looks up.
     */
    public String GetVerTexShader() {
        return " attribute vec4 vertexPosition;\n" +
                        " attribute vec2 vertexTextureCord;\n" +
                        " varying vec2 textureCord;\n" +
                        " void main()\n" +
                        " {\n" +
                        "     gl_Position = vertexPosition;\n" +
                        "     textureCord = vertexTextureCord;\n" +
                        " }\n";
    }

    /**
     * Samples the bound 2D texture at the interpolated coordinate with no colour change.
     */
    public String GetFragmentShader() {
        return " precision mediump float;\n" +
                        " uniform sampler2D sampleTexture;\n" +
                        " varying vec2 textureCord;\n" +
                        " void main()\n" +
                        " {\n" +
                        "     gl_FragColor = texture2D(sampleTexture, textureCord);\n" +

                        " }\n";
    }

    /**
     * Builds the program lazily, then binds it and sets both attribute pointers; it does not draw.
     * Stride 8 is two floats of four bytes, so each vertex is a tightly packed x y pair. A null
     * buffer argument falls back to this instance's arrays, copied into a direct buffer on every
     * call.
     */
    public void LoadProgram(FloatBuffer verTexBuffer, FloatBuffer textureBuffer) {
        if (mGLProgram == 0) {
            String vertexShader = GetVerTexShader();
            String fragmentShader = GetFragmentShader();

            InitProgram(vertexShader, fragmentShader);
        }
        GLES20.glUseProgram(mGLProgram);

        GLES20.glVertexAttribPointer(
                mVertexLocation,
                2, GLES20.GL_FLOAT,
                false,
                8,
                verTexBuffer != null ? verTexBuffer : getFbVertex(GetVerTexData()));
        GLES20.glEnableVertexAttribArray(mVertexLocation);

        GLES20.glVertexAttribPointer(
                mTextureCordLocation,
                2, GLES20.GL_FLOAT,
                false,
                8,
                textureBuffer != null ? textureBuffer : getFbTexture(GetTextureCordLocation()));
        GLES20.glEnableVertexAttribArray(mTextureCordLocation);
    }


    /**
     * Compiles both shaders, links them and caches the attribute and uniform locations; in the log
     * a link status of 1 means success and 0 failure.
     */
    private void InitProgram(String vertexShader, String fragmenShader) {
        int vertexShaderHandle = LoadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fragmentShaderHandle = LoadShader(GLES20.GL_FRAGMENT_SHADER, fragmenShader);

        mGLProgram = GLES20.glCreateProgram();
        if (mGLProgram != 0) {
            // attach vertex_shader and fragment_shader to program
            GLES20.glAttachShader(mGLProgram, vertexShaderHandle);
            GLES20.glAttachShader(mGLProgram, fragmentShaderHandle);

            // link program
            GLES20.glLinkProgram(mGLProgram);
            // A heap IntBuffer is used so its backing array can be read for the log line.
            IntBuffer intbuf = IntBuffer.allocate(1);
            GLES20.glGetProgramiv(mGLProgram, GLES20.GL_LINK_STATUS, intbuf);
            Log.i("CCVideo", "Link" + intbuf.array()[0]);
        }
        // Attached shaders are only flagged here; they go with the program when Reset deletes it.
        GLES20.glDeleteShader(vertexShaderHandle);
        GLES20.glDeleteShader(fragmentShaderHandle);

        //Get Attribute Handle
        mVertexLocation = GLES20.glGetAttribLocation(mGLProgram, "vertexPosition");
        mTextureCordLocation = GLES20.glGetAttribLocation(mGLProgram, "vertexTextureCord");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgram, "sampleTexture");
    }

    /**
     * Returns the shader handle, or 0 if glCreateShader failed.
     */
    private int LoadShader(int type, String shaderCode) {
        // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
        // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
        int shader = GLES20.glCreateShader(type);
        if (shader != 0) {
            GLES20.glShaderSource(shader, shaderCode);
            GLES20.glCompileShader(shader);

            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        }
        return shader;
    }

    /**
     * Reallocates only when the float count changes: 8 floats need 8 * 4 = 32 bytes in native byte
     * order, since GL reads the memory directly. Otherwise the same buffer is cleared, refilled
     * and rewound to position 0 so GL starts at the first float.
     */
    private FloatBuffer getFbVertex(float[] vertexs) {
        if (mFbVertex == null || mFbVertex.capacity() != vertexs.length) {
            mFbVertex = ByteBuffer.allocateDirect(vertexs.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            LogUtil.LOGI("mFbVertex " + mFbVertex.toString());
        }
        mFbVertex.clear();

        mFbVertex.put(vertexs).position(0);
        return mFbVertex;
    }

    /**
     * Same reuse rule as getFbVertex, kept in its own buffer so vertex and texture data never
     * overwrite each other before drawing.
     */
    private FloatBuffer getFbTexture(float[] textures) {
        if (mFbTexture == null || mFbTexture.capacity() != textures.length) {
            mFbTexture = ByteBuffer.allocateDirect(textures.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            LogUtil.LOGI("mFbTexture " + mFbTexture.toString());
        }
        mFbTexture.clear();
        mFbTexture.put(textures).position(0);
        return mFbTexture;
    }
}
