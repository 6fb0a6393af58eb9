/*
 * A ScrollView that ignores focus requests coming from a WebView, so a WebView taking focus does
 * not make the ScrollView scroll it into view; all other focus requests pass through normally.
 */
package ru.pelnetia.app4pda.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;

public class fixScrollView extends ScrollView {
    public fixScrollView(Context context) {
        super(context);
    }

    public fixScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public fixScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        if (focused instanceof WebView)
            return;

        super.requestChildFocus(child, focused);
    }
}
