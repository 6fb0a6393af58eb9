/*
 * A CardView that paints a status colour inside its padded area. Construction loads a map from
 * status codes to colours, some from PrefHelper and some from resources, and reads the background
 * padding. setAppStatus picks the colour; onDraw fills the padded area, or only a left bar
 * barWidth wide when the mark-colour preference is set. A status change takes effect at the next
 * draw.
 */
package ru.pelnetia.app4pda.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import ru.pelnetia.app4pda.AppResourceIds;
import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.PrefHelper;

public class ColorLayout extends CardView {
    /**
     * SparseIntArray.get returns 0 for a missing key, so unmapped codes get a fully transparent
     * colour.
     */
    private SparseIntArray colorMap = new SparseIntArray();
    private final Paint paint = new Paint();
    private int currentColor;
    private boolean highlighted;
    private Rect drawArea = new Rect();
    private Rect padding = new Rect();
    /**
     * Stays 0 when the single-argument constructor is used, since only the attribute constructors
     * read it.
     */
    private int barWidth;
    private boolean fixedWidth;

    public ColorLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AppResourceIds.MenuItemStyleables.ExtRecyclerView, 0, 0);
        try {
            // The styleable's barWidth; falls back to 10 px when unset, and the cast
            // truncates, e.g. 10.7 becomes 10.
            barWidth = (int) a.getDimension(R.styleable.ExtRecyclerView_barWidth, 10);
        } finally {
            a.recycle();
        }
        loadColors();
    }

    public ColorLayout(final Context context) {
        super(context);
        loadColors();
    }

    public ColorLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AppResourceIds.MenuItemStyleables.ExtRecyclerView, 0, 0);
        try {
            barWidth = (int) a.getDimension(R.styleable.ExtRecyclerView_barWidth, 10);
        } finally {
            a.recycle();
        }
        loadColors();
    }

    /**
     * Shrinks the rect inward by the background padding: a 0,0,200,100 rect with 4 px padding on
     * each side becomes 4,4,196,96.
     */
    private void setPaddingDraw(Rect rect) {
        rect.left += padding.left;
        rect.top += padding.top;
        rect.right -= padding.right;
        rect.bottom -= padding.bottom;
    }

    public void loadColors() {
        // In layout preview the preferences are not read, but the padding below still is.
        if (!isInEditMode()) {
            // status code -> highlight color
            PrefHelper helper = PrefHelper.getInstance(getContext());
            colorMap.put(2, helper.getColor(0));
            colorMap.put(1, helper.getColor(1));
            colorMap.put(3, helper.getColor(2));

            colorMap.put(10, helper.getColor(3));
            colorMap.put(11, helper.getColor(4));
            colorMap.put(12, helper.getColor(5));
            colorMap.put(13, helper.getColor(6));
            colorMap.put(14, helper.getColor(7));

            colorMap.put(20, getResources().getInteger(R.integer.COLOR_RED));
            colorMap.put(21, getResources().getInteger(R.integer.COLOR_GREEN));
            colorMap.put(30, getResources().getColor(R.color.userinfo_background_light));
            // A nonzero mark colour switches drawing to the narrow bar.
            fixedWidth = helper.getMarkColor() != 0;
        }
        // The background padding covers the card's insets, so the highlight stays inside the
        // visible card.
        getBackground().getPadding(padding);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // onDraw runs before children are drawn, so child views appear over the highlight.
        super.onDraw(canvas);
        Rect cR = drawArea;
        this.getDrawingRect(cR);
        setPaddingDraw(cR);
        if (highlighted) {
            paint.setColor(currentColor);
            if (fixedWidth) {
                cR = drawArea;
                this.getDrawingRect(cR);
                setPaddingDraw(cR);
                // The bar starts at the padded left edge: with left 4 and barWidth 10 it spans 4
                // to 14.
                cR.right = cR.left + barWidth;
            }
            canvas.drawRect(cR, paint);
        }
    }

    public void setAppStatus(final int status) {
        // Status 0 turns the highlight off; a nonzero status missing from the map is still
        // highlighted, but in colour 0.
        highlighted = status != 0;
        currentColor = colorMap.get(status);
    }


}
