/*
 * Loads a remote URL or a drawable resource into an ImageView through Picasso. One colour
 * drawable, picked at random from a fixed palette, serves as both the placeholder and the error
 * image. Each call picks its colour once, so the same colour shows while loading and if loading
 * fails. Every request is tagged with the Context passed in, so requests can be grouped per
 * screen.
 */
package com.netease.cc.cclivehelper.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.netease.cc.cclivehelper.R;
import com.netease.cc.cclivehelper.widget.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.Random;

public class ImageLoadUtil {

    /**
     * Built once when the class is first loaded, through ResUtil, so App.getApplication() must
     * already return the application by then; it holds eleven entries.
     */
    private static final Drawable[] DEFAULT_COVERS = new Drawable[]{
            ResUtil.getDrawable(R.color.default_cover_1), ResUtil.getDrawable(R.color.default_cover_2),
            ResUtil.getDrawable(R.color.default_cover_3), ResUtil.getDrawable(R.color.default_cover_4),
            ResUtil.getDrawable(R.color.default_cover_5), ResUtil.getDrawable(R.color.default_cover_6),
            ResUtil.getDrawable(R.color.default_cover_7), ResUtil.getDrawable(R.color.default_cover_8),
            ResUtil.getDrawable(R.color.default_cover_9), ResUtil.getDrawable(R.color.default_cover_10),
            ResUtil.getDrawable(R.color.default_cover_11)
    };

    private static Random mRandom = new Random();

    private static Drawable getDefaultCoverDrawable() {

        // The bound is the array length, so idx is always 0 to 10 and stays in range if colours
        // are added or removed.
        int idx = mRandom.nextInt(DEFAULT_COVERS.length);
        return DEFAULT_COVERS[idx];
    }

    public static void display(Context context, String imgUrl, ImageView imageView) {
        Drawable defaultCover = getDefaultCoverDrawable();
        // fit() scales the image to the ImageView's measured size, and tag(context) groups this
        // request under the given Context.
        Picasso.with(context).load(imgUrl).placeholder(defaultCover).error(defaultCover).fit().tag(context).into
                (imageView);
    }

    public static void displayCircleImage(Context context, String imgUrl, ImageView imageView) {
        Drawable defaultCover = getDefaultCoverDrawable();
        // Same request as display, with a CircleTransform step added after fit().
        Picasso.with(context).load(imgUrl).placeholder(defaultCover).error(defaultCover).fit().transform(new CircleTransform()).tag(context).into
                (imageView);
    }

    public static void display(Context context, int drawableResId, ImageView imageView) {
        Drawable defaultCover = getDefaultCoverDrawable();
        // Resource-id overload with the same placeholder, error image, fit and tag as the URL
        // version.
        Picasso.with(context).load(drawableResId).placeholder(defaultCover).error(defaultCover).fit().tag(context)
                .into(imageView);
    }
}
