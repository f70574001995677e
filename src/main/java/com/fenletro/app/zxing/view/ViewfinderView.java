/*
 * Paints the overlay on top of the camera preview. Each onDraw recomputes a centred square from
 * the view's current size, dims the four bands around it and strokes its edge in white.
 * drawViewfinder only asks for that redraw.
 */
package com.fenletro.app.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the camera preview: dims everything outside a centred square scan frame and outlines
 * the frame.
 */
public final class ViewfinderView extends View {

    /**
     * The alpha byte 0x60 is 96 of 255, so the black is about 38% opaque.
     */
    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = Color.WHITE;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mFrame = new Rect();

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void drawViewfinder() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The side is 60% of the shorter edge. For example, on 1080x1920 it gives side 648, left
        // 216, top 636.
        int side = Math.min(width, height) * 3 / 5;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        mFrame.set(left, top, left + side, top + side);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(MASK_COLOR);
        // Top and bottom bands span the full width and the side strips fill in beside the frame,
        // so only the frame itself stays undimmed.
        canvas.drawRect(0, 0, width, mFrame.top, mPaint);
        canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mPaint);
        canvas.drawRect(mFrame.right, mFrame.top, width, mFrame.bottom, mPaint);
        canvas.drawRect(0, mFrame.bottom, width, height, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        // 2 dp converted to pixels, so the outline has the same physical thickness on any screen
        // density.
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mPaint.setColor(FRAME_COLOR);
        canvas.drawRect(mFrame, mPaint);
    }
}
