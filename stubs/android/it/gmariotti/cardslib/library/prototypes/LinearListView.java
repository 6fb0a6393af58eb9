/*
 * Stub: small replacement for cardslib's LinearListView as the app uses it: a vertical
 * LinearLayout that shows every row of a BaseAdapter (no scrolling, no recycling pool), for lists
 * nested inside a RecyclerView row. a(adapter, provider) binds the adapter; the provider (the
 * position of the outer row holding the list) is what the adapter's rows report with their clicks.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public class LinearListView extends LinearLayout {
    private BaseAdapter adapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillRows();
        }

        @Override
        public void onInvalidated() {
            removeAllViews();
            fillRows();
        }
    };

    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public LinearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Gives the adapter position of the outer row that holds this list, or -1 while it has none.
     */
    public interface a_2 {
        int a();
    }

    /**
     * Binds the adapter and shows its rows. The views already in the list are handed back to the
     * adapter for reuse row by row; rows beyond the adapter's count are removed.
     */
    public void a(BaseAdapter adapter, a_2 provider) {
        if (this.adapter != adapter) {
            if (this.adapter != null) {
                this.adapter.unregisterDataSetObserver(observer);
            }
            this.adapter = adapter;
            if (adapter != null) {
                adapter.registerDataSetObserver(observer);
            }
        }
        fillRows();
    }

    private void fillRows() {
        int count = adapter != null ? adapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            View row = adapter.getView(i, old, this);
            if (row != old) {
                if (old != null) {
                    removeViewAt(i);
                }
                addView(row, i);
            }
        }
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
    }
}
