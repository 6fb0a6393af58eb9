/*
 * Shows a list of ListItem objects in an ExtRecyclerView and adds multi-selection through a
 * support action mode, a SearchView with suggestions, a swipe-refresh indicator and item menus.
 * Subclasses supply the adapter, item access (getItemAt, getItemCount), the filter hookup and
 * search handling. onCreateView(inflater, savedInstanceState) picks the layout manager from the
 * list mode setting and routes click, long-click, more-click and scroll events into these hooks.
 * Selection state lives in selectedItems and selectionMode: toggleSelection keeps each item's flag
 * and the keyed list in step, and updateActionMode finishes the action mode once the list empties,
 * whose destroy callback then resets everything. populateMenu builds the context menu, the popup
 * menu and the action-mode menu from one flag set, and adapter notifications are posted through
 * runOnUiThread.
 */
package ru.pelnetia.app4pda.fragments.base;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.support.design.widget.Snackbar;
import android.support.v4.internal.view.SupportMenu;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;

import org.apache.http.util.TextUtils;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.adapters.AppInfoRecyclerAdapter;
import ru.pelnetia.app4pda.adapters.SuggestionAdapter;
import ru.pelnetia.app4pda.animation.FadeItemAnimator;
import ru.pelnetia.app4pda.collection.SortedFilterMap;
import ru.pelnetia.app4pda.dialog.MessageDialog;
import ru.pelnetia.app4pda.fragments.ModeratorLinkFragment;
import ru.pelnetia.app4pda.items.AppInfo2;
import ru.pelnetia.app4pda.items.ListItem;
import ru.pelnetia.app4pda.items.PackageItem;
import ru.pelnetia.app4pda.items.PackageOwner;
import ru.pelnetia.app4pda.items.SectionedInfoList;
import ru.pelnetia.app4pda.services.IWorkService;
import ru.pelnetia.app4pda.ui.MainActivity;
import ru.pelnetia.app4pda.widget.ExtRecyclerView;
import ru.pelnetia.app4pda.widget.ItemPopupMenu;

public abstract class BaseRecyclerFragment extends BaseFragment {
    /**
     * Passed as the fragment tag when a ModeratorLinkFragment is pushed through
     * setFragmentToActivity from the moderation menu entries.
     */
    private static String tag = "BaseRecyclerFragment";
    /**
     * Holds a refreshing request that setRefreshing received while swipeRefresh did not exist yet;
     * onCreateView applies it right after inflating the layout.
     */
    private boolean refreshPending;

    private ExtRecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Kept only while recyclerView is null, because setContextMenuListener sets the listener on
     * the view directly once it exists; onCreateView installs a stored value.
     */
    private View.OnCreateContextMenuListener contextMenuListener;
    private RecyclerView.Adapter adapter;
    /**
     * Selected items keyed by ListItem.getDescription; its size becomes the action mode title and
     * an empty list finishes the mode. It is set to null in onDestroy, so no selection method may
     * run after that.
     */
    private SectionedInfoList<ListItem> selectedItems = new SectionedInfoList<>();
    /**
     * True from a successful onCreateActionMode until onDestroyActionMode; while it is set, a tap
     * toggles selection instead of opening the item.
     */
    private boolean selectionMode;
    private android.support.v7.view.ActionMode actionMode;
    private SearchView searchView;
    /**
     * Backing list for the current suggestion rows, created together with the SearchView and
     * shared with suggestionAdapter; the cursor provider clears it on every query.
     */
    private ArrayList<ListItem> suggestions;
    private SuggestionAdapter suggestionAdapter;

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // When createActionMenu reports no visible entries, the mode is finished at once
            // instead of entered, so selectionMode stays false and the selection hooks never run.
            boolean result = createActionMenu(mode.getMenuInflater(), menu);
            if (result) {
                selectionMode = true;
                setDefaultStatusBar();
                onSelectionStarted();
            } else {
                finishActionMode();
            }
            return result;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // No view or menu info is passed here; the base canShowMenu only checks that the menu
            // has visible items.
            return canShowMenu(menu, null, null);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return onContextItemSelected(item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // actionMode is cleared before clearSelection, so the updateActionMode that
            // clearSelection posts finds no mode and does not try to finish it a second time.
            actionMode = null;
            selectionMode = false;
            setThemeStatusBar();
            onSelectionEnded();
            // Runs after onSelectionEnded, so items are deselected and rebound while selectionMode
            // is already false.
            clearSelection();
        }
    };

    private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            onSearch(query);
            // Replacing the cursor with null empties the suggestion dropdown once a search is
            // submitted.
            suggestionAdapter.changeCursor(null);

            MainActivity mainActivity = getSupportActivity();
            if (mainActivity != null) {
                mainActivity.hideKeyboard();
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false leaves text changes to the SearchView's default handling;
            // onSearchTextChanged is not called from here.
            return false;
        }
    };

    /**
     * Builds the suggestion cursor with the _ID and SUGGEST_COLUMN_TEXT_1 columns that SearchView
     * suggestions display.
     */
    private SuggestionAdapter.CursorProvider suggestionCursorProvider = new SuggestionAdapter.CursorProvider() {
        @Override
        public MatrixCursor getCursor(String query) {
            suggestions.clear();
            MatrixCursor suggestedInfo = new MatrixCursor(new String[]{
                    BaseColumns._ID,
                    SearchManager.SUGGEST_COLUMN_TEXT_1
            });
            // Only queries of two or more characters are filtered. A one-character query such as
            // "a" yields an empty cursor without clearing; an empty or null query yields an empty
            // cursor and also calls clearSuggestions.
            if (!TextUtils.isEmpty(query) && query.length() > 1) {
                filterSuggestions(suggestions, suggestedInfo, query);
            } else if (TextUtils.isEmpty(query)) {
                clearSuggestions();
            }
            return suggestedInfo;
        }
    };

    private SearchView.OnSuggestionListener suggestionListener = new SearchView.OnSuggestionListener() {
        @Override
        public boolean onSuggestionSelect(int position) {
            // Returning true marks selection moves as handled, so SearchView does not rewrite the
            // query text while the user moves through suggestions.
            return true;
        }

        @Override
        public boolean onSuggestionClick(int position) {
            if (suggestionAdapter != null) {
                ListItem item = suggestionAdapter.getSuggestion(position);
                if (item != null) {
                    boolean submit;
                    // Items of view type 31 only fill the query text; every other type also
                    // submits it, which reaches onSearch through queryTextListener.
                    switch (item.getViewType()) {
                        case 31:
                            submit = false;
                            break;
                        default:
                            submit = true;
                    }
                    setSearchQuery(item, submit);
                }
            }
            // Returning true marks the click as handled, so SearchView does its own suggestion
            // processing for none of them.
            return true;
        }
    };

    private SearchView.OnCloseListener closeListener = new SearchView.OnCloseListener() {
        @Override
        public boolean onClose() {
            clearSuggestions();
            // Returning false lets the SearchView carry on with its default close behavior after
            // the suggestions are cleared.
            return false;
        }
    };

    /**
     * Handed to subclasses through setItemFilter at the end of onCreateView; it delegates to
     * matchesQuery, so overriding matchesQuery changes list filtering and suggestions alike.
     */
    private SortedFilterMap.ItemFilter<ListItem> itemFilter = new SortedFilterMap.ItemFilter<ListItem>() {
        @Override
        public boolean matches(ListItem item, String query) {
            return matchesQuery(item, query);
        }
    };

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Backs the select-all menu entry; updateActionMode then sets the title to the new count.
     */
    private void selectAllItems() {
        selectAll();
        updateActionMode();
    }

    public abstract RecyclerView.Adapter createAdapter();

    @Override
    public abstract String getTitle();

    /**
     * Each notify method posts to the UI thread and does nothing while no adapter is set;
     * positions are adapter positions.
     */
    public void notifyItemRemoved(final int position) {
        if (adapter != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyItemRemoved(position);
                }
            });
        }
    }

    public void notifyRangeRemoved(final int positionStart, final int itemCount) {
        if (adapter != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyItemRangeRemoved(positionStart, itemCount);

                }
            });
        }
    }

    public void notifyRangeInserted(final int positionStart, final int itemCount) {
        if (adapter != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyItemRangeInserted(positionStart, itemCount);
                    // Rows inserted at the very top scroll the list back to position 0 so they
                    // come into view.
                    if (positionStart == 0) {
                        recyclerView.scrollToPosition(0);
                    }
                }
            });
        }
    }

    /**
     * Hook that runs first in onCreateView, before the layout is inflated.
     */
    public void onPrepareView() {
    }

    @Override
    public CharSequence getSubtitle() {
        return null;
    }

    @Override
    protected void onThemeColorChanged(int colorId) {
        super.onThemeColorChanged(colorId);
        // Only theme indices 5 and 6 recolor the refresh spinner here; onActivityCreated sets the
        // color once for every theme.
        int themeId = mSettings.getThemeIndex();
        switch (themeId) {
            case 6:
            case 5:
                if (swipeRefresh != null) {
                    swipeRefresh.setColorSchemeColors(new int[]{getActionBarColor()});
                }
                break;
        }
    }

    /**
     * Toggles the item first, then opens an action mode if none is open or invalidates the open
     * one. If the toggle leaves selectedItems empty nothing more happens here, and the
     * updateActionMode posted by toggleSelectedItem finishes the mode.
     */
    private void startSelection(ListItem item) {
        toggleSelectedItem(item);
        if (selectedItems.size() > 0) {
            if (actionMode != null) {
                actionMode.invalidate();
            } else {
                // startSupportActionMode calls actionModeCallback.onCreateActionMode, which sets
                // selectionMode and calls onSelectionStarted.
                actionMode = getSupportActivity().startSupportActionMode(actionModeCallback);
            }
            updateActionMode();
        }
    }

    /**
     * These getters return the listeners installed on recyclerView, or null before onCreateView
     * and after onDestroy.
     */
    protected ExtRecyclerView.ItemClickListener getItemClickListener() {
        return (recyclerView != null) ? recyclerView.getOnItemClickListener() : null;
    }

    protected ExtRecyclerView.ItemLongClickListener getItemLongClickListener() {
        return (recyclerView != null) ? recyclerView.getOnItemLongClickListener() : null;
    }

    protected ExtRecyclerView.ItemSelectListener getMoreClickListener() {
        return (recyclerView != null) ? recyclerView.getOnMoreClickListener() : null;
    }

    /**
     * Only stores the adapter; recyclerView receives it in onCreateView, so a call after the view
     * exists does not attach it to the list.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    protected abstract void setItemFilter(SortedFilterMap.ItemFilter<? super ListItem> filter);

    protected abstract ListItem getItemAt(int position);

    protected abstract int getItemCount();

    protected abstract void clearSuggestions();

    /**
     * updateActionMode runs only when setSelected reports an actual state change.
     */
    protected void toggleSelectedItem(ListItem item) {
        if (toggleSelection(item, !item.isSelected())) {
            updateActionMode();
        }
    }

    /**
     * Flags passed to ListItem.rebindHolder on every selection change; the base value is 0.
     */
    protected int getSelectionFlags() {
        return 0;
    }

    /**
     * Rebinds every selectable item with the selection flags. Items whose rebindHolder returns
     * false are offered to canRemoveItem, and one refreshAdapter call follows the loop if any of
     * them returns true. With the base canRemoveItem, which always returns false, no refresh
     * happens.
     */
    protected void updateSelectionState() {
        boolean removedFavorites = false;
        ListItem item;
        for (int i = 0; i < getItemCount(); i++) {
            item = getItemAt(i);
            if (isSelectable(item) && !item.rebindHolder(getSelectionFlags())) {
                // Using |= still calls canRemoveItem for every qualifying item instead of stopping
                // at the first true.
                removedFavorites |= canRemoveItem(item);
            }
        }
        if (removedFavorites) {
            refreshAdapter();
        }
    }

    protected boolean isSelectable(ListItem item) {
        // Null items are never selectable; otherwise the item decides based on whether selection
        // mode is on.
        return item != null && item.isSelectable(isSelectionMode());
    }

    protected boolean canRemoveItem(ListItem item) {
        return false;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu info comes from ExtRecyclerView; its position indexes getItemAt.
        ExtRecyclerView.RecyclerContextMenuInfo callback = (ExtRecyclerView.RecyclerContextMenuInfo) menuInfo;
        if (callback == null) {
            return;
        }
        ListItem info = getItemAt(callback.position);
        if (info == null) {
            return;
        }
        // Checkable items get no context menu, since long-press starts selection for them in
        // showItemContextMenu. Flag 0x4 marks a context menu, which lets populateMenu set the
        // header for a PackageOwner.
        if (!info.isCheckable()) {
            populateMenu(menu, info, 0x4);
        }
    }

    protected void onScrolledToEnd() {
    }

    /**
     * Only consulted for list mode 0, where true turns the linear list into a staggered grid.
     */
    protected boolean useGridLayout() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Updates the span count of an existing layout manager before the base class builds the
        // view; on the first creation layoutManager is still null and nothing changes.
        updateSpanCount();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    protected int getMinSpanCount() {
        return 1;
    }

    /**
     * Resources.getDimension returns the column width in pixels, matching the pixel display width
     * used in calculateSpanCount.
     */
    protected float getColumnWidth() {
        return getResources().getDimension(R.dimen.span_size);
    }

    /**
     * Divides the display width by the column width, truncates, and raises the result to
     * getMinSpanCount. Example: a width of 1080 px and a column of 300 px gives 3.6, so 3 columns;
     * a 250 px width gives 0, raised to the minimum 1. With no activity or a non-positive column
     * width the minimum is returned.
     */
    protected int calculateSpanCount() {
        int minSpanCount = getMinSpanCount();
        int numColumns = 0;
        if (getActivity() != null) {
            float spanSize = getColumnWidth();
            if (spanSize > 0) {
                Display display = ((WindowManager) getActivity()
                        .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                int width;
                // Display.getSize exists from API 13 (HONEYCOMB_MR2); older versions fall back to
                // getWidth.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    Point size = new Point();
                    display.getSize(size);
                    width = size.x;
                } else {
                    width = display.getWidth();
                }
                // The width is the whole display, not the fragment's own view.
                numColumns = (int) (width / spanSize);
            }
        }
        return (numColumns < minSpanCount) ? minSpanCount : numColumns;
    }

    private void updateSpanCount() {
        // GridLayoutManager and StaggeredGridLayoutManager are unrelated classes, so at most one
        // branch applies; a LinearLayoutManager matches neither and keeps its single column.
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) layoutManager).setSpanCount(calculateSpanCount());
        }
        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setSpanCount(calculateSpanCount());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation changes the display width, so the column count is recomputed for the existing
        // layout manager.
        updateSpanCount();
    }

    @Override
    public void onDestroy() {
        // Child views are removed from the layout manager before the base teardown runs.
        if (recyclerView != null && layoutManager != null) {
            layoutManager.removeAllViews();
        }
        super.onDestroy();
        selectedItems.clear();
        selectedItems = null;
        if (recyclerView != null) {
            recyclerView.release();
        }
        recyclerView = null;
        // After this the fragment cannot start a new action mode, since startSelection passes this
        // callback.
        actionModeCallback = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // While recyclerView is still set this clears the listener on the view rather than the
        // stored field.
        setContextMenuListener(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers the fragment itself, so long presses shown through showContextMenuForChild end
        // in onCreateContextMenu.
        setContextMenuListener(this);
        if (swipeRefresh != null) {
            swipeRefresh.setColorSchemeColors(new int[]{getActionBarColor()});
        }
    }

    protected int getLayoutRes() {
        return R.layout.fragment_animated_recycler;
    }

    /**
     * Runs onPrepareView, inflates, sets up refresh, creates the adapter once, builds the layout
     * manager, wires listeners, and calls setItemFilter last, when the adapter is already
     * attached.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        onPrepareView();
        // The layout is inflated without a parent view.
        View contentView = inflater.inflate(getLayoutRes(), null);

        swipeRefresh = (SwipeRefreshLayout) contentView.findViewById(R.id.refresh);
        if (swipeRefresh != null) {
            // The swipe gesture is turned off; the spinner is driven only through setRefreshing
            // and showNetworkError.
            swipeRefresh.setEnabled(false);
            if (refreshPending) {
                swipeRefresh.setRefreshing(refreshPending);
            }
        }
        recyclerView = (ExtRecyclerView) contentView.findViewById(android.R.id.list);

        // The adapter is created only once and reused when the view is rebuilt, because
        // onDestroyView does not clear it.
        if (adapter == null) {
            setAdapter(createAdapter());
        }

        // List mode 0 gives a linear list unless useGridLayout returns true. Mode 1 gives
        // a grid. Every other case, including mode 0 with useGridLayout true, gives a
        // staggered grid.
        if (mSettings.getListMode() == 0 && !useGridLayout()) {
            layoutManager = new LinearLayoutManager(getActivity());
        } else if (mSettings.getListMode() == 1) {
            int columns = calculateSpanCount();
            layoutManager = new GridLayoutManager(getActivity(), columns);
            ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int spanSize;
                    switch (createAdapter().getItemViewType(position)) {
                        // these view types span the whole row
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13: {
                            // Using the manager's current span count keeps full rows full after
                            // updateSpanCount changes the column count.
                            spanSize = ((GridLayoutManager) layoutManager).getSpanCount();
                            break;
                        }
                        default: {
                            spanSize = 1;
                            break;
                        }
                    }
                    return spanSize;
                }
            });
        } else {
            int columns = calculateSpanCount();
            layoutManager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically with direction 1 is false once the list cannot move further
                // down, so onScrolledToEnd fires on each scroll event that reaches the bottom and
                // can fire more than once.
                if (!ViewCompat.canScrollVertically(recyclerView, 1)) {
                    BaseRecyclerFragment.this.onScrolledToEnd();
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLongClickable(true);
        // The animation setting picks between no item animator and FadeItemAnimator.
        if (!mSettings.isAnimationEnabled()) {
            recyclerView.setItemAnimator(null);
        } else {
            recyclerView.setItemAnimator(new FadeItemAnimator());
        }
        recyclerView.setAdapter(adapter);
        recyclerView.setOnItemClickListener(new ExtRecyclerView.ItemClickListener() {
            @Override
            public void onItemClick(final View itemView, final int position, long id) {
                // The click is handled after DELAY_ACTION_DEFAULT; the view state and the item at
                // the position are read when the runnable runs, not at tap time.
                runOnUiThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (itemView != null && itemView.isEnabled()) {
                            ListItem item = getItemAt(position);
                            if (item != null) {
                                if (isSelectionMode()) {
                                    startSelection(item);
                                } else {
                                    BaseRecyclerFragment.this.onItemClick(itemView, item);
                                }
                            }
                        }
                    }
                }, DELAY_ACTION_DEFAULT);
            }
        });
        recyclerView.setOnItemLongClickListener(new ExtRecyclerView.ItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View itemView, int position, long id) {
                if (itemView != null && itemView.isEnabled()) {
                    ListItem item = getItemAt(position);
                    // The long-click counts as consumed only for a long-clickable item whose
                    // context menu was shown or whose selection started.
                    return item != null && item.isLongClickable() && showItemContextMenu(itemView, item);
                }
                return false;
            }
        });
        recyclerView.setOnMoreClickListener(new ExtRecyclerView.ItemSelectListener() {
            @Override
            public void onMoreClick(View v, int position) {
                ListItem item = getItemAt(position);
                // Flag 0x2 makes populateMenu show item actions as action-bar icons with their
                // theme-dependent images.
                ItemPopupMenu popupMenu = new ItemPopupMenu(getSupportActivity(), v);
                populateMenu(popupMenu.getMenu(), item, 0x2);
                popupMenu.show();
            }
        });
        if (contextMenuListener != null) {
            recyclerView.setOnCreateContextMenuListener(contextMenuListener);
        }
        setItemFilter(itemFilter);
        return contentView;
    }

    protected boolean showItemContextMenu(View view, ListItem item) {
        boolean result;
        // Checkable items start or extend selection; other items show the context menu through
        // recyclerView, which ends in onCreateContextMenu.
        if (item != null && item.isCheckable()) {
            startSelection(item);
            result = true;
        } else {
            result = recyclerView.showContextMenuForChild(view);
        }
        return result;
    }

    protected void onSearchTextChanged(String newText) {
    }

    @Override
    protected void onBackStackChanged() {
        super.onBackStackChanged();
        // Any back stack change triggers a refresh of the list contents.
        refreshAdapter();
    }

    @Override
    public void onPrepareCustomOptionsMenu(SupportMenu menu) {
        super.onPrepareCustomOptionsMenu(menu);
        if (menu != null) {
            SupportMenuItem commonMenuItem = (SupportMenuItem) menu
                    .findItem(R.id.menu_search);
            // The searchView null check makes this setup run once per fragment; later menu
            // preparations reuse the same SearchView and suggestion adapter.
            if (commonMenuItem != null && searchView == null) {
                searchView = (SearchView) MenuItemCompat
                        .getActionView(commonMenuItem);
                if (searchView != null) {
                    AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView
                            .findViewById(R.id.search_src_text);
                    if (searchTextView != null) {
                        // A threshold of 0 lets the dropdown query the adapter with no typed text,
                        // although the cursor provider returns rows only from two characters on.
                        searchTextView.setThreshold(0);
                    }
                    suggestions = new ArrayList<>();

                    searchView.setOnQueryTextListener(queryTextListener);
                    searchView.setOnSuggestionListener(suggestionListener);
                    searchView.setOnCloseListener(closeListener);
                    suggestionAdapter = new SuggestionAdapter(getActivity(), suggestions, suggestionCursorProvider);
                    searchView.setSuggestionsAdapter(suggestionAdapter);
                }
            }
        }
    }

    /**
     * Adds each matching item only if no earlier suggestion has the same title, and writes its
     * adapter index as the row id. Example: items 0 "Maps", 3 "Maps" and 5 "Mail" all matching
     * "ma" give the rows ("0", "Maps") and ("5", "Mail"). Each match is compared against every
     * earlier suggestion.
     */
    protected void filterSuggestions(ArrayList<ListItem> suggestions, MatrixCursor suggestedInfo, String query) {
        boolean duplicate;
        ListItem item;
        int j;
        for (int i = 0; i < getItemCount(); i++) {
            item = getItemAt(i);
            if (matchesQuery(item, query)) {
                duplicate = false;
                for (j = 0; j < suggestions.size(); j++) {
                    // TextUtils.equals also treats two null titles as equal, so at most one
                    // untitled item is suggested.
                    if (android.text.TextUtils.equals(suggestions.get(j).getTitleText(), item.getTitleText())) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    suggestions.add(item);
                    suggestedInfo.addRow(new Object[]{String.valueOf(i), item.getTitleText()});
                }
            }
        }
    }

    protected boolean matchesQuery(ListItem item, String query) {
        // Matching is left to ListItem.highlight; its result decides both list filtering and
        // suggestions.
        return item.highlight(query);
    }

    protected abstract void onSearch(String query);

    protected void selectAll() {
        // Items already selected report no change from toggleSelection, so they are neither
        // rebound nor added again.
        for (int i = 0; i < getItemCount(); i++) {
            toggleSelection(getItemAt(i), true);
        }
    }

    protected void clearSelection() {
        for (int i = 0; i < selectedItems.size(); i++) {
            // a deselected item leaves the list, so the same index is checked again
            if (toggleSelection(selectedItems.getItem(i), false)) {
                i--;
            }
        }
        // Posts the action mode update once after all items are deselected; with an empty list it
        // finishes the mode.
        updateActionMode();
    }

    protected boolean toggleSelection(ListItem item, boolean flag) {
        boolean result = false;
        // setSelected reports whether the state changed. Only then is the item rebound and added
        // to or removed from selectedItems, keyed by getDescription.
        if (item.setSelected(flag)) {
            item.rebindHolder(getSelectionFlags());
            if (item.isSelected()) {
                selectedItems.addItem(item.getDescription(), item);
            } else {
                selectedItems.remove(item.getDescription());
            }
            result = true;
        }
        return result;
    }

    /**
     * With animations on, the adapter refreshes only when canRemoveItem approves the item; with
     * animations off every call refreshes it.
     */
    public void refreshItem(final ListItem item) {
        if (item != null && mSettings != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mSettings.isAnimationEnabled() || canRemoveItem(item)) {
                        refreshAdapter();
                    }
                }
            });
        }
    }

    public void refreshAdapter() {
        if (adapter != null & mSettings != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Animated AppInfoRecyclerAdapter instances dispatch a diff; any other case
                    // falls back to notifyDataSetChanged.
                    if (mSettings.isAnimationEnabled() && adapter instanceof AppInfoRecyclerAdapter) {
                        ((AppInfoRecyclerAdapter) adapter).dispatchDiff();
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    public void onRetry() {
    }

    /**
     * Stops the spinner, then shows an indefinite snackbar whose retry action calls onRetry, but
     * only while the list is attached to a window and has a parent.
     */
    public void showNetworkError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
                if (recyclerView != null && recyclerView.isAttachedToWindow() && recyclerView.getParent() != null) {
                    showSnackbar(R.string.network_error, Snackbar.LENGTH_INDEFINITE,
                            R.string.action_retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    onRetry();
                                }
                            });
                }
            }
        });
    }

    /**
     * Before the layout exists the request is kept in refreshPending; afterwards a change is
     * posted only when it differs from the spinner's current state.
     */
    public void setRefreshing(final boolean refreshing) {
        if (swipeRefresh != null) {
            if (swipeRefresh.isRefreshing() != refreshing) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(refreshing);
                    }
                });
            }
        } else {
            refreshPending = refreshing;
        }
    }

    protected boolean createActionMenu(MenuInflater inflater, Menu menu) {
        // The action menu gets flag 0x1 and no item, so in the base class only prepareContextMenu
        // can add entries. Without such entries the menu stays empty, no select entries are added,
        // and onCreateActionMode finishes the mode at once.
        return populateMenu(menu, null, 0x1);
    }

    protected void setSearchQuery(ListItem item, boolean submit) {
        // Submitting through setQuery reaches onQueryTextSubmit, which runs onSearch and hides the
        // keyboard.
        searchView.setQuery(item.getTitleText(), submit);
    }

    public boolean canShowMenu(Menu menu, View view, ExtRecyclerView.RecyclerContextMenuInfo actionCallback) {
        return menu.hasVisibleItems();
    }

    // menuFlags flags: 0x1 adds the selection items, 0x2 shows item actions as icons, 0x4 is a context menu
    protected boolean populateMenu(final Menu menu, final ListItem item, int menuFlags) {
        // A header with the package icon and title is set only on real context menus for
        // PackageOwner items.
        if (menu instanceof ContextMenu && item != null && item instanceof PackageOwner) {
            ((ContextMenu) menu).setHeaderIcon(mImageLoader.getIcon(((PackageOwner) item).getPackageName()));
            ((ContextMenu) menu).setHeaderTitle(item.getTitleText());
        }
        // 0x6 covers both the popup (0x2) and the context menu (0x4); a plain action mode menu
        // (0x1) skips these item actions.
        if ((menuFlags & 0x6) != 0) {
            if (item != null && item.hasCount()) {
                // An icon is set only with flag 0x2, and 0 means no icon; the same flag decides
                // whether the item is always shown as an action or never.
                MenuItem menuItem = menu.add(Menu.NONE, R.id.menu_forum, Menu.NONE, R.string.menu_open_forum)
                        .setIcon(((menuFlags & 0x2) != 0) ? isLightTheme() ?
                                R.drawable.ic_menu_4pda_dark : R.drawable.ic_menu_4pda : 0)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                openForumTopic(item);
                                return true;
                            }
                        });
                MenuItemCompat.setShowAsAction(menuItem,
                        ((menuFlags & 0x2) != 0) ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
            }
            if (item != null && item instanceof PackageOwner && ((PackageOwner) item).hasPackageName()) {
                MenuItem menuItem = menu.add(Menu.NONE, R.id.menu_market, Menu.NONE, R.string.menu_app_market)
                        .setIcon(((menuFlags & 0x2) != 0) ? isLightTheme() ?
                                R.drawable.ic_menu_google_play_dark : R.drawable.ic_menu_google_play : 0)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                openMarket(item);
                                return true;
                            }
                        });
                MenuItemCompat.setShowAsAction(menuItem,
                        ((menuFlags & 0x2) != 0) ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
            }
            if (item != null && item.hasCount() && (item instanceof PackageItem)) {
                // The checked state mirrors isFavorite2, and a click passes the opposite of the
                // current checked state to toggleFavorite.
                MenuItem menuItem = menu.add(Menu.NONE, R.id.menu_fav_out, Menu.NONE, R.string.favorites)
                        .setCheckable(true)
                        .setChecked(((PackageItem) item).isFavorite2())
                        .setIcon(((menuFlags & 0x2) != 0) ? ((PackageItem) item).isFavorite2() ?
                                R.drawable.ic_star_filled : isLightTheme() ?
                                R.drawable.ic_star_empty_dark : R.drawable.ic_star_empty : 0)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                toggleFavorite((PackageItem) item, !menuItem.isChecked());
                                return true;
                            }
                        });
                MenuItemCompat.setShowAsAction(menuItem,
                        ((menuFlags & 0x2) != 0) ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
        // The subclass hook runs between the item actions and the moderation and info entries, so
        // its items fall between them in insertion order.
        prepareContextMenu(menu, item, menuFlags);
        if ((menuFlags & 0x6) != 0) {
            // Moderation link entries are added only when the full version is active and the item
            // is a PackageItem.
            if (mSettings.isFullVersionActive()) {
                if (item != null && item instanceof PackageItem && item.hasCount()) {
                    menu.add(Menu.NONE, R.id.menu_moderate_links_by_app_id, Menu.NONE, R.string.menu_links_by_app_id)
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    ModeratorLinkFragment fragment = ModeratorLinkFragment.newInstance(((PackageItem) item).toCard());
                                    setFragmentToActivity(fragment, tag);
                                    return true;
                                }
                            });
                }
                if (item != null && item instanceof PackageItem && ((PackageItem) item).hasPackageName()) {
                    menu.add(Menu.NONE, R.id.menu_moderate_links_by_package, Menu.NONE, R.string.menu_links_by_package_name)
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    ModeratorLinkFragment fragment = ModeratorLinkFragment.newInstance(((PackageItem) item).toCardWithMarket());
                                    setFragmentToActivity(fragment, tag);
                                    return true;
                                }
                            });
                }
            }
            if (item != null) {
                // The info entry appears only when the item has a label, which the dialog then
                // shows.
                final CharSequence info = item.getLabel();
                if (info != null) {
                    menu.add(Menu.NONE, R.id.menu_info, Menu.NONE, R.string.menu_info)
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    MessageDialog dialog = MessageDialog.newInstance(menuItem.getTitle(), info);
                                    dialog.setMessageTextSize(14);
                                    dialog.show(getFragmentManager(), "info");
                                    return true;
                                }
                            });
                }
            }
        }
        // The select entries are added only when the menu already holds a visible item, so they
        // never form a menu on their own.
        if ((menuFlags & 0x1) != 0 && menu.hasVisibleItems()) {
            MenuItem menuItem = menu.add(Menu.NONE, R.id.menu_select_all, Menu.NONE, R.string.menu_select_all)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            selectAllItems();
                            return true;
                        }
                    });
            MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_NEVER);
            menuItem = menu.add(Menu.NONE, R.id.menu_select_none, Menu.NONE, R.string.menu_select_none)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            clearSelection();
                            return true;
                        }
                    });
            MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return menu.hasVisibleItems();
    }

    protected void prepareContextMenu(Menu menu, ListItem item, int menuFlags) {
    }

    protected void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Posts the update: an empty selection finishes the mode, otherwise the title becomes the
     * count, such as "3" for three items, and the menu is re-prepared.
     */
    protected void updateActionMode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (selectedItems.size() == 0) {
                    finishActionMode();
                } else if (actionMode != null) {
                    actionMode.setTitle(String.valueOf(selectedItems.size()));
                    actionMode.invalidate();
                }
            }
        });
    }

    protected void openMarket(ListItem info) {
        if (info instanceof PackageOwner) {
            startActivity(mSettings.getPlayStoreIntent(((PackageOwner) info).getPackageName()));
        }
    }

    /**
     * Builds a forum topic address with the item's count as the topic number and appends a
     * new-post view parameter when isForumNewPost is set.
     */
    protected void openForumTopic(ListItem info) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://4pda.ru/forum/index.php?showtopic=" +
                        info.getCount() + (mSettings.isForumNewPost() ? "&view=getnewpost" : ""))));
    }

    /**
     * Does nothing without a work service. When the service has no page for item.describe(), the
     * id switches to the one from AppInfo2.fromItem, and that info is registered for results only
     * when adding a favorite. The local flag changes only if the service's isEnabled returns true,
     * and refreshItem runs only if setFavorite reports a change; a RemoteException is printed and
     * changes nothing.
     */
    protected void toggleFavorite(PackageItem item, boolean isFavorite) {
        IWorkService workService = mAppContext.getWorkService();
        if (workService != null) {
            try {
                String tabId = item.describe();
                if (workService.findPage(tabId) == null) {
                    AppInfo2 info = AppInfo2.fromItem(item);
                    tabId = info.describe();
                    if (isFavorite) {
                        workService.registerResultCallback(info);
                    }
                }
                if (workService.isEnabled(tabId, isFavorite)) {
                    if (item.setFavorite(isFavorite)) {
                        refreshItem(item);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String toString() {
        // Appends the title in quotes to the default description.
        return super.toString() + " '" + getTitle() + "'";
    }

    /**
     * selectionMode is already true here, so updateSelectionState rebinds items for selection
     * after the pager is hidden.
     */
    protected void onSelectionStarted() {
        if (getPagerFragmentCallback() != null) {
            getPagerFragmentCallback().onPagerVisibilityChanged(false);
        }
        updateSelectionState();
    }

    /**
     * selectionMode is already false here, so items are rebound for normal display after the pager
     * is shown again.
     */
    protected void onSelectionEnded() {
        if (getPagerFragmentCallback() != null) {
            getPagerFragmentCallback().onPagerVisibilityChanged(true);
        }
        updateSelectionState();
    }

    public void setContextMenuListener(View.OnCreateContextMenuListener contextMenuListener) {
        if (recyclerView != null) {
            recyclerView.setOnCreateContextMenuListener(contextMenuListener);
        } else {
            this.contextMenuListener = contextMenuListener;
        }
    }

    protected boolean isSelectionMode() {
        return selectionMode;
    }

    protected SectionedInfoList<ListItem> getSelectedItems() {
        return selectedItems;
    }

    protected abstract void onItemClick(View view, ListItem item);
}
