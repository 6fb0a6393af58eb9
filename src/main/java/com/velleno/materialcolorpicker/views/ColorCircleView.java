/*
 * Draws a circle in one colour with a rim a little darker than the fill. setColor derives both
 * paints and requests a redraw, and onDraw centres the circle and sizes it to the shorter side of
 * the view.
 */
package com.velleno.materialcolorpicker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A palette cell: a filled circle of one colour with a thin darker rim, so light colours stay
 * visible on a light dialog.
 */
public class ColorCircleView extends View {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color;

    public ColorCircleView(Context context) {
        super(context);
        rimPaint.setStyle(Paint.Style.STROKE);
        // One density unit, so the rim is 1dp wide on any screen.
        rimPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        setColor(Color.WHITE);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        fillPaint.setColor(color);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Keeps hue, saturation and alpha and takes 80% of the brightness: white, value 1, gets a
        // grey rim of value 0.8.
        hsv[2] *= 0.8f;
        rimPaint.setColor(Color.HSVToColor(Color.alpha(color), hsv));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Subtracting the stroke width keeps the centred stroke inside the view: a 100x80 view at
        // density 2 gets radius 40 - 2 = 38.
        float radius = Math.min(cx, cy) - rimPaint.getStrokeWidth();
        canvas.drawCircle(cx, cy, radius, fillPaint);
        // The rim is drawn last so it lies over the edge of the fill.
        canvas.drawCircle(cx, cy, radius, rimPaint);
    }
}
