/*
 * Draws a texture through a CCVImageRender and CCVProgram pair created on first use and kept
 * across calls until resetOpenGlData resets and drops both, so the next draw rebuilds them.
 */
package com.netease.cc.mlive.opengl;

import java.nio.FloatBuffer;

/**
 * 	用于将纹理句柄渲染到输出图像
 */
public class TextureRender {

 	private CCVImageRender ccRender =  null;
 	private CCVProgram ccProgram = null;
 	
 	/**
 	 * 	渲染纹理
 	 * @param textureId 纹理句柄
 	 * @param fbVertext	坐标位置
 	 * @param fbTexture 纹理坐标
 	 * @return 固定返回0
 	 */
 	public int renderToTexture(int textureId, FloatBuffer fbVertext, FloatBuffer fbTexture) {
 		
 		if (ccRender == null) {
 			ccRender = new CCVImageRender();
 		}
 		if (ccProgram == null) {
 			ccProgram = new CCVProgram();
 		}
		
 		// Passes null as the second argument and false as the last; the method returns 0 whatever
 		// happens here.
 		ccRender.Render(textureId, null, ccProgram , fbVertext, fbTexture,false);
 		return 0;
 	}

 	public void resetOpenGlData() {
 		if (ccProgram != null) {
 			ccProgram.Reset();
 			ccProgram = null;
 		}
 		if (ccRender != null) {
 			ccRender.Reset();
 			ccRender = null;
 		}
 	}
 	
 	public void release() {
 		resetOpenGlData();
 	}
}
