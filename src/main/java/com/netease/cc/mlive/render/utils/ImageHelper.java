/*
 * Makes a bitmap cropped around its centre to the target aspect ratio and scaled to the target
 * size. A null source, or any exception while building it, yields null.
 */
package com.netease.cc.mlive.render.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageHelper {
    public static Bitmap createCaptureBitmap(Bitmap sourceBitmap, int targetWidth, int targetHeight) {
        Bitmap outputBitmap = null;
        if (sourceBitmap == null) {
            return null;
        } else {
            try {
                Matrix m = new Matrix();
                int sourceBitmapWidth = sourceBitmap.getWidth();
                int sourceBitmapHeight = sourceBitmap.getHeight();
                // If either target dimension is not positive, the whole bitmap is taken with an
                // identity matrix, so it is neither cropped nor scaled.
                if (targetWidth > 0 && targetHeight > 0) {
                    float sourceRatio = (float) sourceBitmapWidth / (float) sourceBitmapHeight;
                    float targetRatio = (float) targetWidth / (float) targetHeight;
                    float scale;
                    int gap;
                    // The source is wider than the target, so its width is cropped and gap is the
                    // kept width. For 1920x1080 to 720x1280, gap = (int)(1080*0.5625) = 607 and
                    // xOffset = 656; scaling by 1280/1080 gives about 719x1280.
                    if (sourceRatio > targetRatio) {
                        scale = (float) targetHeight / (float) sourceBitmapHeight;
                        m.postScale(scale, scale);
                        gap = (int) ((float) sourceBitmapHeight * targetRatio);
                        int xOffset = (sourceBitmapWidth - gap) / 2;
                        outputBitmap = Bitmap.createBitmap(sourceBitmap, xOffset, 0, gap, sourceBitmapHeight, m, false);
                    } else {
                        scale = (float) targetWidth / (float) sourceBitmapWidth;
                        m.postScale(scale, scale);
                        gap = (int) ((float) sourceBitmapWidth / targetRatio);
                        int yOffset = (sourceBitmapHeight - gap) / 2;
                        outputBitmap = Bitmap.createBitmap(sourceBitmap, 0, yOffset, sourceBitmapWidth, gap, m, false);
                    }
                } else {
                    outputBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmapWidth, sourceBitmapHeight, m, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return outputBitmap;
        }
    }

}
