package android.support.v4.widget;

import android.content.Context;
import android.view.View;

/**
 * The support library's spinning material progress drawable (SwipeRefreshLayout's spinner),
 * opened for use outside this package.
 */
public class MaterialProgressDrawableV extends MaterialProgressDrawable {

    public MaterialProgressDrawableV(Context context, View parent) {
        super(context, parent);
    }
}
