/*
 * Draws a square badge with a number over a round white background. The constructor converts the
 * 28 dp size and 16 dp text size to pixels once. setCount stores the number and invalidates so the
 * host redraws. draw builds a fresh paint each time, black for zero and the available color
 * otherwise, and centres the text in the square.
 */
package ru.pelnetia.app4pda.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.util.AppUtils;

public class BadgeDrawable extends Drawable {

    private final Context context;
    private int count;
    private int size;
    private Drawable background;
    private int availableColor;
    private int textSize;

    public BadgeDrawable(final Context context, int number) {
        this.context = context;
        Resources res = context.getResources();
        background = res.getDrawable(R.drawable.round_background_white);
        availableColor = res.getColor(R.color.available_color);
        count = number;
        // Returned as both intrinsic width and height, so hosts lay the badge out as a square.
        size = AppUtils.dpToPx(context, 28);
        textSize = AppUtils.dpToPx(context, 16);
    }

    public void setCount(int number) {
        count = number;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        String countText = String.valueOf(count);
        TextPaint txtPaint = new TextPaint();
        txtPaint.setAntiAlias(true);

        txtPaint.setColor(count == 0 ? Color.BLACK : availableColor);
        txtPaint.setTextSize(textSize);
        // The measured text width centres it horizontally: a 56 px badge with 20 px of text starts
        // at x = 18.
        int xPos = (int) (txtPaint.measureText(countText));
        background.setBounds(0, 0, size, size);
        background.draw(canvas);
        // The baseline is (size - textSize) / 2, raised 2 dp, minus ascent, which is negative; at
        // 56 px size, 32 px text, 4 px for 2 dp and an ascent of -30 this gives 12 - 4 + 30 = 38.
        canvas.drawText(countText, (size - xPos) / 2, (size - txtPaint.getTextSize()) / 2 - AppUtils.dpToPx(context, 2) - txtPaint.ascent(), txtPaint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        // Translucent because the round background and the text leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }
}
