/*
 * Cross-fades an ImageView from the picture it shows to a new one. A bitmap is wrapped in a
 * BitmapDrawable and handed to the drawable method, which stacks the current and new drawables in
 * a TransitionDrawable and runs a 300 ms cross-fade; with no current drawable, or one equal to the
 * new drawable, the new one is set at once.
 */
package ru.pelnetia.app4pda.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AnimatedImageView extends ImageView {

    public AnimatedImageView(Context context) {
        super(context);
    }

    public AnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void setImageBitmapWithFade(Bitmap bitmap) {
        Resources resources = getResources();
        Drawable newDrawable = new BitmapDrawable(resources, bitmap);
        setImageDrawableWithFade(newDrawable);
    }

    public void setImageDrawableWithFade(Drawable newDrawable) {
        if (getDrawable() != null && !getDrawable().equals(newDrawable)) {
            Drawable[] layers = new Drawable[2];
            Drawable current = getDrawable();
            // After an earlier fade the view holds a TransitionDrawable, so its top layer is
            // unwrapped; each new fade therefore has two plain layers and never nests transitions
            // inside transitions.
            if (current instanceof TransitionDrawable) {
                TransitionDrawable previous = (TransitionDrawable) current;
                // The last layer is the image the previous fade was heading to, so a call made
                // mid-fade starts from that target.
                current = previous.getDrawable(previous.getNumberOfLayers() - 1);
            }
            layers[0] = current;
            layers[1] = newDrawable;
            TransitionDrawable drawable = new TransitionDrawable(layers);
            // With cross-fade on, the old layer fades out while the new one fades in, so
            // transparent parts of the new image do not show the old one.
            drawable.setCrossFadeEnabled(true);

            super.setImageDrawable(drawable);

            int duration = 300;
            drawable.startTransition(duration);
        } else {
            super.setImageDrawable(newDrawable);
        }
    }

}
