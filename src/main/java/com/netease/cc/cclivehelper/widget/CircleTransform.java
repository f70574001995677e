/*
 * Picasso transformation that yields a circular ARGB_8888 bitmap whose diameter is the source's
 * shorter edge.
 */
package com.netease.cc.cclivehelper.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Crops the middle square of the image into a circle.
 */
public class CircleTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // The crop is centred. For a 400x300 source, size is 300 and the crop starts at x 50, y 0.
        Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                (source.getHeight() - size) / 2, size, size);
        // createBitmap may return the source itself when the crop covers it whole. Recycling only
        // a different bitmap avoids freeing the one still in use.
        if (squared != source) {
            source.recycle();
        }

        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // The CLAMP shader maps the square's pixels onto a circle drawn at its centre, with radius
        // half the side.
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        float radius = size / 2f;
        new Canvas(result).drawCircle(radius, radius, radius, paint);
        squared.recycle();
        return result;
    }

    @Override
    public String key() {
        // Picasso includes this key in its cache key, so a circled image is cached apart from the
        // plain one.
        return "circle";
    }
}
