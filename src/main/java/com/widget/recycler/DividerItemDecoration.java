package com.widget.recycler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import ru.pelnetia.app4pda.AppResourceIds;
import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.items.ListItem;

/**
 * Draws dividers on top of the children and reserves half the divider size around each item
 * through the item offsets.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable horizontalDivider;
    private final Drawable verticalDivider;
    private final int dividerSize;

    public DividerItemDecoration(Context context, AttributeSet attrs) {
        // All three values must be read before recycle() below, because the array cannot be used
        // after that.
        TypedArray array = context.obtainStyledAttributes(attrs, AppResourceIds.MenuItemStyleables.ExtRecyclerView, 0, 0);

        horizontalDivider = array.getDrawable(R.styleable.ExtRecyclerView_dividerHorizontal);
        verticalDivider = array.getDrawable(R.styleable.ExtRecyclerView_dividerVertical);
        // With the attribute unset this is 0, so no offsets are reserved and the dividers have
        // zero thickness.
        dividerSize = array.getDimensionPixelSize(R.styleable.ExtRecyclerView_dividerSize, 0);

        array.recycle();
    }

    public void drawHorizontalDividers(Canvas canvas, RecyclerView parent) {
        int left, right, top, bottom;

        final int childCount = parent.getChildCount();
        for (int childViewIndex = 0; childViewIndex < childCount; childViewIndex++) {
            final View child = parent.getChildAt(childViewIndex);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            left = child.getLeft() + params.leftMargin;
            right = child.getRight() + params.rightMargin;
            // The divider starts below the child's bottom margin and is dividerSize thick, e.g.
            // bottom 200, margin 4, size 10 gives 204 to 214.
            top = child.getBottom() + params.bottomMargin;
            bottom = top + dividerSize;

            horizontalDivider.setBounds(left, top, right, bottom);
            horizontalDivider.draw(canvas);
        }
    }

    public void drawVerticalDividers(Canvas canvas, RecyclerView parent) {
        int left, right, top, bottom;

        final int childCount = parent.getChildCount();
        for (int childViewIndex = 0; childViewIndex < childCount; childViewIndex++) {
            final View child = parent.getChildAt(childViewIndex);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            top = child.getTop() + params.topMargin;
            bottom = child.getBottom() + params.bottomMargin;
            left = child.getRight() + params.rightMargin;
            right = left + dividerSize;

            verticalDivider.setBounds(left, top, right, bottom);
            verticalDivider.draw(canvas);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof ListItem.ItemHolder) {
            // the holder's index decides which edges get spacing
            switch (((ListItem.ItemHolder) holder).getIndex()) {
                // Index 1 gets top but no bottom spacing, 2 gets neither and 3 gets bottom but no
                // top, so items in one run sit flush vertically.
                case 1:
                    // Integer division drops odd remainders: a size of 5 gives 2 per side, so two
                    // neighbours are 4 pixels apart.
                    outRect.set(dividerSize / 2, dividerSize / 2, dividerSize / 2, 0);
                    return;
                case 2:
                    outRect.set(dividerSize / 2, 0, dividerSize / 2, 0);
                    return;
                case 3:
                    outRect.set(dividerSize / 2, 0, dividerSize / 2, dividerSize / 2);
                    return;
                default:
                    break;
            }
        }
        // Other holders and any other index get half the size on all four sides.
        outRect.set(dividerSize / 2, dividerSize / 2, dividerSize / 2, dividerSize / 2);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Each drawable is optional, and a null one skips only its own pass.
        if (horizontalDivider != null)
            drawHorizontalDividers(canvas, parent);

        if (verticalDivider != null)
            drawVerticalDividers(canvas, parent);
    }

}
