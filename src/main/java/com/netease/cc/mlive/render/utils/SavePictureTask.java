/*
 * Writes a bitmap to a JPEG file off the main thread. doInBackground rotates, scales and
 * optionally centre-crops the first bitmap passed to execute, saves it at quality 100 and returns
 * the path. onPostExecute then hands that path to the listener on the main thread. Rotation, scale
 * factors and target size must be set before execute. A null path, from a missing file or an I/O
 * error, produces no callback.
 */
package com.netease.cc.mlive.render.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 *         截屏时保存图像任务
 */

public class SavePictureTask extends AsyncTask<Bitmap, Integer, String> {
    private File file;
    /**旋转角度*/
    private int rotate;
    /**纵向缩放*/
    private float vScale = 1;
    /**横向缩放*/
    private float hScale = 1;

    private OnPictureSaveListener onPictureSaveListener;
    /**在等比变化时，根据目标图像尺寸保存目的图像*/
    private int targetWidth = 0;
    /**
     * Both sizes must be positive for the crop; leaving either at 0, the default, saves the full
     * transformed image.
     */
    private int targetHeight = 0;

    public SavePictureTask(File file, int rotate, OnPictureSaveListener l) {
        this.file = file;
        this.rotate = rotate;
        this.onPictureSaveListener = l;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public int getRotate() {
        return this.rotate;
    }

    public void setRotate(int rotate) {
        this.rotate = rotate;
    }

    public float getvScale() {
        return this.vScale;
    }

    public void setvScale(float vScale) {
        this.vScale = vScale;
    }

    public float gethScale() {
        return this.hScale;
    }

    public void sethScale(float hScale) {
        this.hScale = hScale;
    }

    public void setTargetImageSize(int width, int height){
        targetWidth  = width;
        targetHeight = height;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null && this.onPictureSaveListener != null) {
            this.onPictureSaveListener.onSaved(result);
        }
    }

    @Override
    protected String doInBackground(Bitmap... params) {
        return this.file == null ? null : this.saveBitmap(params[0]);
    }

    private String saveBitmap(Bitmap bitmap) {
        // Any existing file is removed first, so the output replaces it entirely.
        if (this.file.exists()) {
            this.file.delete();
        }

        try {
            // The matrix applies the rotation, then the hScale/vScale factors, then any uniform
            // crop scale. The crop rectangle itself is measured on the unrotated source width and
            // height.
            Matrix m = new Matrix();
            m.postRotate((float)this.rotate);
            m.postScale(this.hScale, this.vScale);

            int sourceBitmapWidth  = bitmap.getWidth();
            int sourceBitmapHeight = bitmap.getHeight();

            Bitmap outputBitmap;
            if (targetWidth>0 && targetHeight>0) {

                float sourceRatio = (float)sourceBitmapWidth/(float)sourceBitmapHeight;
                float targetRatio = (float)targetWidth/(float)targetHeight;

                float scale;
                int gap;

                // The crop starts at half the excess gap, so it keeps the centre. For 1920x1080 to
                // 720x720, gap = 840 and the crop is x 420..1500.
                if (sourceRatio > targetRatio) {

                    scale = (float)targetHeight/(float)sourceBitmapHeight;
                    m.postScale(scale, scale);
                    gap = (int) (sourceBitmapWidth - sourceBitmapHeight * targetRatio);
                    outputBitmap = Bitmap.createBitmap(bitmap, gap / 2, 0,
                            (int) (sourceBitmapHeight * targetRatio), sourceBitmapHeight, m, false);

                }else {

                    scale = (float)targetWidth/(float)sourceBitmapWidth;
                    m.postScale(scale, scale);

                    gap = (int) (sourceBitmapHeight - sourceBitmapWidth / targetRatio);
                    outputBitmap = Bitmap.createBitmap(bitmap, 0, gap / 2,
                            sourceBitmapWidth, (int) (sourceBitmapWidth / targetRatio), m, false);

                }

            }else {
                outputBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
            }

            // The input bitmap is recycled here, so the caller must not use the bitmap it passed
            // to execute afterwards.
            bitmap.recycle();
            FileOutputStream out = new FileOutputStream(this.file);
            // close runs in finally, so the file handle is released even if compress or flush
            // throws.
            try {
                outputBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                out.close();
            }
            outputBitmap.recycle();
            return this.file.toString();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return null;
    }

    public interface OnPictureSaveListener {
        void onSaved(String path);
    }
}
