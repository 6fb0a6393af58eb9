/*
 * Fills a search suggestion list from cursors that a CursorProvider builds for each query, showing
 * each row's first suggestion text column in a one-line list item. The constructor keeps a
 * reference to the caller's list rather than a copy, so getSuggestion sees later changes made to
 * that list.
 */
package ru.pelnetia.app4pda.adapters;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import ru.pelnetia.app4pda.items.ListItem;

/**
 * Suggestion list of a SearchView. The cursor comes from the CursorProvider on a background
 * thread; row n of the cursor stands for item n of the shared items list.
 */
public class SuggestionAdapter extends CursorAdapter {
    private final ArrayList<ListItem> items;
    private final CursorProvider cursorProvider;

    public SuggestionAdapter(Context context, ArrayList<ListItem> items, CursorProvider cursorProvider) {
        // Starts with no cursor and flag 0, so no content observer is registered.
        super(context, null, 0);
        this.items = items;
        this.cursorProvider = cursorProvider;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A null constraint is passed on as null, not as text, and the provider is called on the
        // filter's worker thread rather than the UI thread.
        return cursorProvider.getCursor(constraint != null ? constraint.toString() : null);
    }

    public ListItem getSuggestion(int position) {
        // Out-of-range positions, -1 included, give null instead of throwing.
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        // Each cursor is expected to carry the SUGGEST_COLUMN_TEXT_1 column.
        textView.setText(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
    }

    public interface CursorProvider {
        MatrixCursor getCursor(String query);
    }
}
