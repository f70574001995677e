/*
 * Static helpers that choose camera picture and preview sizes from the lists a Camera reports,
 * switch the torch, and map front or back camera plus live orientation to a rotation in degrees.
 * findPreviewSize uses previewSizeSupported and falls back to getLargePreviewSize, while
 * findBestPreviewSize scores every supported size. No state is kept between calls.
 */
package com.netease.cc.mlive.camera;

import android.hardware.Camera;
import android.hardware.Camera.Size;

import com.netease.cc.mlive.CCLiveConstants;

import java.util.List;

/**
 * camera 工具类
 */

public class CameraUtils {
	private static final String TAG = CameraUtils.class.getSimpleName();

	/**
	 * Starts from the list's first entry whatever its ratio, then moves to any wider size whose
	 * height/width lies strictly between 0.5 and 0.6; e.g. 1920x1080 (0.5625) qualifies, 1600x1200
	 * (0.75) does not. A null camera gives null.
	 */
	public static Size getLargePictureSize(Camera camera) {
		Size cameraSize = null;
		if (camera != null) {
			List<Size> pictureSizes = camera.getParameters().getSupportedPictureSizes();
			cameraSize = pictureSizes.get(0);
			for (int i = 1; i < pictureSizes.size(); i++) {
				float ratio = (float) pictureSizes.get(i).height / pictureSizes.get(i).width;
				if (cameraSize.width < pictureSizes.get(i).width && ratio < 0.6f && ratio > 0.5f) {
					cameraSize = pictureSizes.get(i);
				}
			}
		}
		return cameraSize;
	}

	/**
	 * Keeps the widest supported preview size; with equal widths the earlier entry stays because
	 * the comparison is strict. A null camera gives null.
	 */
	public static Size getLargePreviewSize(Camera camera) {
		Size cameraSize = null;
		if (camera != null) {
			List<Size> previewSizes = camera.getParameters().getSupportedPreviewSizes();
			cameraSize = previewSizes.get(0);
			for (int i = 1; i < previewSizes.size(); i++) {
				if (cameraSize.width < previewSizes.get(i).width) {
					cameraSize = previewSizes.get(i);
				}
			}
		}
		return cameraSize;
	}

	//找出合适的预览分辨率，如果不支持输入的预览分辨率 就返回支持的最大分辨率
	public static Size findPreviewSize(Camera camera, int previewWidth, int previewHeight) {
		Size cameraSize = null;
		// A null camera or a non-positive width or height counts as unsupported, so the widest
		// size is used, which is itself null for a null camera.
		if (!previewSizeSupported(camera, previewWidth, previewHeight)) {
			cameraSize = getLargePreviewSize(camera);
		} else {
			if (null != camera) {
				cameraSize = camera.new Size(previewWidth, previewHeight);
			}
		}
		return cameraSize;
	}

	/**
	 * An exact match wins at once; otherwise the size with the nearest width/height ratio wins,
	 * with ties going to the nearest height. E.g. asking 1024x576 among 1920x1080 and 1280x720
	 * (both ratio diff 0) picks 1280x720, height diff 144 against 504.
	 */
	public static Size findBestPreviewSize(Camera camera, int width, int height) {
		Size bestSize = null;
		float ratioDiff = 0f;
		float minDiff = 100f;

		float ratio = (float) width / height;
		List<Size> supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
		int heightDiff = Integer.MAX_VALUE;
		for (Size s : supportedPreviewSizes) {
			if (s.width == width && s.height == height) {
				bestSize = s;
				break;
			}
			ratioDiff = Math.abs(((float) s.width / s.height) - ratio);
			int curHeightDiff = Math.abs(s.height - height);
			if (ratioDiff < minDiff || (ratioDiff == minDiff && curHeightDiff < heightDiff)) {
				minDiff = ratioDiff;
				bestSize = s;
				heightDiff = curHeightDiff;
			}
		}
		// Reached when no entry was chosen, e.g. an empty list; the requested dimensions are
		// wrapped as they are.
		if(bestSize == null && camera != null){
			bestSize = camera.new Size(width, height);
		}
		return bestSize;
	}

	private static boolean previewSizeSupported(Camera camera, int previewWidth, int previewHeight) {
		if (null != camera && previewWidth > 0 && previewHeight > 0) {
			List<Size> previewSizes = camera.getParameters().getSupportedPreviewSizes();
			for (Size size : previewSizes) {
				if (size.width == previewWidth && size.height == previewHeight) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Same check as previewSizeSupported, but against the picture size list, though the parameters
	 * carry preview names.
	 */
	public static boolean pictureSizeSupported(Camera camera, int previewWidth, int previewHeight) {
		if (null != camera && previewWidth > 0 && previewHeight > 0) {
			List<Size> picSizes = camera.getParameters().getSupportedPictureSizes();
			for (Size size : picSizes) {
				if (size.width == previewWidth && size.height == previewHeight) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public static void enableFlashLight(Camera camera,boolean onOff){

		if(null ==  camera) {
			return;
		}

		// getParameters returns a snapshot; a change takes effect only through setParameters,
		// which is called only when the mode actually changes.
		Camera.Parameters params = camera.getParameters();
		if(null == params){
			return;
		}
		List<String> flashModes = params.getSupportedFlashModes();
		if (flashModes == null || flashModes.size() <= 0) {
			return;
		}

		// true turns the torch on and false turns it off; a flash already in that mode is left as it is.
		if(onOff && !params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH) && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(params);
		} else if(!onOff && !params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF) && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)){
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(params);
		}
	}

	/**
	 * The front camera defaults to 270 and the back to 90, which portrait keeps; landscape gives
	 * 180 front and 0 back, and any other orientation value keeps the default.
	 */
	public static int getRotate(boolean isCameraFront, int orientation){
		int rotation = 90;
		if(isCameraFront){
			rotation = 270;
		}else {
			rotation = 90;
		}

		if(isCameraFront){
			if(orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_PORTRAIT){
				rotation = 270;
			}else if(orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE){
				rotation = 180;
			}
		}else {
			if(orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_PORTRAIT){
				rotation = 90;
			}else if(orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE){
				rotation = 0;
			}
		}
		return rotation;
	}
}
