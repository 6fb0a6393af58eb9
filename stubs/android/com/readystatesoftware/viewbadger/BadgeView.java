/*
 * Stub: small replacement for android-viewbadger's BadgeView, a TextView drawn as a round red
 * counter badge (white bold text on a rounded background). Only the XML-inflated form is used.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class BadgeView extends TextView {

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        // A layout's own background and text colour win over the badge look.
        if (getBackground() == null) {
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(8 * density);
            background.setColor(Color.parseColor("#CCFF0000"));
            setBackgroundDrawable(background);
        }
        if (!hasAttribute(attrs, "textColor")) {
            setTextColor(Color.WHITE);
        }
        if (!hasAttribute(attrs, "textSize")) {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        }
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        int padding = (int) (5 * density);
        setPadding(padding, 0, padding, 0);
        setMinWidth((int) (18 * density));
    }

    private static boolean hasAttribute(AttributeSet attrs, String name) {
        return attrs != null && attrs.getAttributeValue("http://schemas.android.com/apk/res/android", name) != null;
    }
}
