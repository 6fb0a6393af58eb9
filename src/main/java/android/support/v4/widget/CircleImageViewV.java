package android.support.v4.widget;

import android.content.Context;

/**
 * The support library's circular, shadowed image view (the one SwipeRefreshLayout puts its
 * spinner on), opened for use outside this package.
 */
public class CircleImageViewV extends CircleImageView {

    public CircleImageViewV(Context context, int color, float radius) {
        super(context, color, radius);
    }
}
