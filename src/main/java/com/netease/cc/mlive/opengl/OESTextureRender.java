/*
 * Draws an external OES texture onto a quad, optionally shrunk so the input keeps its aspect ratio
 * inside the output. init builds the program and the direct vertex and texture buffers once.
 * updateRenderRect stores a pending vertex set, which the two-argument renderToTexture copies into
 * the vertex buffer on its next call. The three-argument renderToTexture does the actual draw with
 * an identity texture transform. resetOpenGLData deletes the program and drops the buffers so a
 * later init starts over.
 */
package com.netease.cc.mlive.opengl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class OESTextureRender {
	private static final String TAG = "OESTextureRender";

	//坐标系内的输出画布坐标
	private static final float FULL_RECTANGLE_COORDS[] = {
			-1.0f, -1.0f,   // 0 bottom left
			1.0f, -1.0f,   // 1 bottom right
			-1.0f, 1.0f,   // 2 top left
			1.0f, 1.0f,   // 3 top right
	};

	// 纹理坐标系内的坐标
	private static final float FULL_RECTANGLE_TEX_COORDS[] = {
			0.0f, 1.0f,     // 0 bottom left
			1.0f, 1.0f,     // 1 bottom right
			0.0f, 0.0f,     // 2 top left
			1.0f, 0.0f      // 3 top right
	};

	private final String mVertexShader =
			"attribute vec4 position;\n" +
			"attribute vec4 inputTextureCoordinate;\n" +
			"uniform mat4 textureTransform;\n" +
			"varying vec2 textureCoordinate;\n" +
			"void main()\n" +
			"{\n"+
			"    gl_Position = position;\n" +
			"\t   textureCoordinate = (textureTransform * inputTextureCoordinate).xy;\n" +
			"}";
	private final String mFragmentShader =
			"#extension GL_OES_EGL_image_external : require\n" +
			"varying highp vec2 textureCoordinate;\n" +
			"uniform samplerExternalOES inputImageTexture;\n" +
			"void main()\n" +
			"{\n"+
			"\tgl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
			"}";
	protected FloatBuffer mFBVertex = null;
	protected FloatBuffer mFBTexture = null;
	private boolean mIsInitialized = false;
	private int mGLProgId = 0;

	protected int maPositionHandle;
	protected int maTextureHandle;
	private float[] mTextureTransformMatrix = new float[16];
	private int mTextureTransformMatrixLocation;
	private float[] mVertexArr = null;

	/**
	 * If the input is wider than the output, the quad keeps full width and its height shrinks by
	 * displayScale/originScale; otherwise it keeps full height and its width shrinks. Example:
	 * 1920x1080 into 1080x1920 gives 1.778 against 0.5625, factor 0.316, so y spans -0.316 to
	 * 0.316. Any zero size leaves earlier vertices untouched.
	 */
	public void updateRenderRect(int inputWidth, int inputHeight, int outputWidth, int outputHeight){
		Log.i(TAG, "mInputWidth=" + inputWidth + " mInputHeight="+inputHeight+" mOutputWidth="+outputWidth+" mOutputHeight="+outputHeight);
		if (inputWidth != 0 && inputHeight !=0
				&& outputWidth!=0 && outputHeight!=0){
			float originScale = (float)inputWidth/(float)inputHeight;
			float displayScale = (float)outputWidth/(float)outputHeight;
			mVertexArr = new float[8];
			if ( originScale > displayScale){
				float factor = displayScale/originScale;
				mVertexArr[0] = -1.0f;
				mVertexArr[1] = -factor;
				mVertexArr[2] = 1.0f;
				mVertexArr[3] = -factor;
				mVertexArr[4] = -1.0f;
				mVertexArr[5] = factor;
				mVertexArr[6] = 1.0f;
				mVertexArr[7] = factor;
			} else{
				float factor = originScale/displayScale;
				mVertexArr[0] = -factor;
				mVertexArr[1] = -1.0f;
				mVertexArr[2] = factor;
				mVertexArr[3] = -1.0f;
				mVertexArr[4] = -factor;
				mVertexArr[5] = 1.0f;
				mVertexArr[6] = factor;
				mVertexArr[7] = 1.0f;
			}
			String vertex = "vertex:\n";
			for (int i = 0; i < mVertexArr.length; i+=2 ){
				vertex += ( mVertexArr[i] + " " + mVertexArr[i+1] + "\n") ;
			}
			Log.i(TAG, vertex);

		}
	}

	public OESTextureRender() {
	}

	/**
	 * Runs once until resetOpenGLData clears the flag, and needs a current GL context because it
	 * links the program.
	 */
	public void init(boolean isFbo) {
		if (!mIsInitialized) {
			mFBVertex = ByteBuffer.allocateDirect(TextureRotationUtil.CUBE.length * 4)
					.order(ByteOrder.nativeOrder())
					.asFloatBuffer();
			mFBVertex.put(TextureRotationUtil.CUBE)
					.position(0);

			mFBTexture = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
					.order(ByteOrder.nativeOrder())
					.asFloatBuffer();
			mFBTexture.put(TextureRotationUtil.getRotation(Rotation.NORMAL, false, isFbo))
					.position(0);

			mGLProgId = OpenGlUtils.loadProgram(mVertexShader, mFragmentShader);
			maPositionHandle = GLES20.glGetAttribLocation(mGLProgId, "position");
			maTextureHandle = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
			// Matrix applied to texture coordinates in the vertex shader; each draw sets it to
			// identity.
			mTextureTransformMatrixLocation = GLES20.glGetUniformLocation(mGLProgId, "textureTransform");

			mIsInitialized = true;
		}
	}


	/**
	 * Applies a pending vertex set from updateRenderRect once, then clears it so later frames
	 * reuse the buffer unchanged. If init has not run, mFBVertex is null, the pending set waits,
	 * and the draw below returns early.
	 */
	public void renderToTexture(int pValidTexId,  boolean isFBO){
		if (mVertexArr != null && mFBVertex != null){
			mFBVertex.clear();
			mFBVertex.put(mVertexArr).position(0);
			mVertexArr = null;
		}
		renderToTexture(pValidTexId,mFBVertex,mFBTexture);
	}

	/**
	 * Returns without drawing if either buffer is null, and draws only after init. Zero stride
	 * means tightly packed x y pairs. A texture id of -1 draws with whatever external texture is
	 * already bound to the active unit.
	 */
	public void renderToTexture(int pValidTexId, FloatBuffer pVertex, FloatBuffer pTexture) {
		if (null == pVertex ||  null == pTexture){
			return ;
		}

		GLES20.glUseProgram(mGLProgId);
		if (mIsInitialized) {
			mFBVertex.position(0);
			GLES20.glVertexAttribPointer(maPositionHandle, 2, GLES20.GL_FLOAT, false, 0, pVertex);
			GLES20.glEnableVertexAttribArray(maPositionHandle);

			mFBTexture.position(0);
			GLES20.glVertexAttribPointer(maTextureHandle, 2, GLES20.GL_FLOAT, false, 0, pTexture);
			GLES20.glEnableVertexAttribArray(maTextureHandle);

			// Identity means texture coordinates reach the fragment shader unchanged.
			Matrix.setIdentityM(mTextureTransformMatrix, 0);
			GLES20.glUniformMatrix4fv(mTextureTransformMatrixLocation, 1, false, mTextureTransformMatrix, 0);

			if (pValidTexId != -1) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, pValidTexId);
			}
			// Four vertices as a triangle strip fill the quad with two triangles.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

			//unbind
			GLES20.glDisableVertexAttribArray(maPositionHandle);
			GLES20.glDisableVertexAttribArray(maTextureHandle);
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		}
	}

	/**
	 * Clearing a buffer only resets its position and limit; dropping the reference lets it be
	 * collected, and a later init rebuilds everything.
	 */
	public void resetOpenGLData()
	{
		if (mGLProgId != 0) {
			GLES20.glDeleteProgram(mGLProgId);
			mGLProgId = 0;
		}
		if (mFBTexture!=null) {
			mFBTexture.clear();
			mFBTexture = null;
		}
		if (mFBVertex!=null) {
			mFBVertex.clear();
			mFBVertex = null;
		}
		mIsInitialized = false;
	}

	public void release()
	{
		resetOpenGLData();
	}
}
