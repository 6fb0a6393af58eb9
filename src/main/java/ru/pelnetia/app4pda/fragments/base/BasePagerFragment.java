/*
 * Hosts a ViewPager of child fragments with a tab strip, plus a toolbar SearchView whose queries
 * and suggestions go to the current page when it is a BaseRecyclerFragment. onCreateView builds
 * the adapter with this fragment as its page source, sets the default page and gives each recycler
 * page one shared match filter. Pages are attached and detached in posted runnables after the view
 * is created or destroyed. Children report back through pagerCallback to refresh the tabs or
 * toggle swiping. The search widget is wired once, the first time the prepared menu holds a search
 * item with an action view; typing past two characters locks swiping until the search is reset.
 */
package ru.pelnetia.app4pda.fragments.base;

import android.app.SearchManager;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.SearchRecentSuggestions;
import android.support.v4.internal.view.SupportMenu;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;

import java.util.ArrayList;

import org.apache.http.util.TextUtils;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.adapters.SuggestionAdapter;
import ru.pelnetia.app4pda.adapters.TabPagerAdapter;
import ru.pelnetia.app4pda.collection.SortedFilterMap;
import ru.pelnetia.app4pda.items.ListItem;
import ru.pelnetia.app4pda.util.AppUtils;
import ru.pelnetia.app4pda.views.NonSwipeableViewPager;

public abstract class BasePagerFragment
        extends BaseFragment
        implements TabPagerAdapter.PageSource {
    private static String tag = "BasePagerFragment";
    /**
     * Set to the default in onCreateView and then updated only by the tab strip listener, so it
     * stays at the default while tabs are hidden.
     */
    protected int currentPosition;
    /**
     * Read only in onCreateView; when true the tab strip is removed from the layout and the field
     * set to null.
     */
    private boolean hideTabs;
    private TabPagerAdapter pagerAdapter;
    private NonSwipeableViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private SearchView searchView;
    private SuggestionAdapter suggestionsAdapter;
    /**
     * Shared by the cursor provider and SuggestionAdapter; created when the search view is wired
     * and emptied on every cursor request.
     */
    private ArrayList<ListItem> suggestions;
    /**
     * Handed to each child page in onFragmentInstantiated; onPagerChanged posts to the UI thread
     * so pages may call it from any thread.
     */
    private PagerFragmentCallback pagerCallback = new PagerFragmentCallback() {
        @Override
        public void onPagerChanged() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateTabStrip();
                }
            });
        }

        @Override
        public void onPagerVisibilityChanged(boolean isVisible) {
            setSwipeEnabled(isVisible);
        }
    };


    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Order: the current page searches, the suggestion list is cleared with a null cursor,
            // the keyboard hides, then the query is saved as a recent suggestion.
            submitQuery(query);
            suggestionsAdapter.changeCursor(null);
            hideKeyboard();
            // The authority and mode passed here must match how the suggestion provider is set up,
            // or the query is not saved.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getContext().getApplicationContext(),
                    "ru.pelnetia.app4pda.providers.SuggestionProvider", 1);
            suggestions.saveRecentQuery(query, null);
            return true;
        }
    };

    private SuggestionAdapter.CursorProvider suggestionCursorProvider = new SuggestionAdapter.CursorProvider() {
        @Override
        public MatrixCursor getCursor(String string) {
            // Cleared on each request so the adapter never shows items from an earlier query.
            suggestions.clear();
            // CursorAdapter needs the _id column; the text column is the one the framework
            // suggestion layout reads.
            MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1});
            // Examples: "" resets the search, "ab" returns an empty cursor and leaves swiping as
            // it was, and "abc" locks swiping and runs the hooks.
            if (!TextUtils.isEmpty(string) && string.length() > 2) {
                setSwipeEnabled(false);
                // Only the visible page contributes, and a page of any other type yields an empty
                // cursor.
                int id = viewPager.getCurrentItem();
                BaseFragment frag = pagerAdapter.getFragment(id);
                if (frag instanceof BaseRecyclerFragment) {
                    // The subclass adds items first, then the page filters its own, then the
                    // subclass appends more.
                    populateSuggestions(suggestions, cursor, string);
                    ((BaseRecyclerFragment)frag).filterSuggestions(suggestions, cursor, string);
                    addSuggestions(suggestions, cursor, string);
                }
            } else if (TextUtils.isEmpty(string)) {
                resetSearch();
            }
            return cursor;
        }
    };


    private SearchView.OnSuggestionListener suggestionListener = new SearchView.OnSuggestionListener() {
        @Override
        public boolean onSuggestionSelect(int position) {
            return true;
        }

        @Override
        public boolean onSuggestionClick(int position) {
            ListItem item;
            if (suggestionsAdapter != null && (item = suggestionsAdapter.getSuggestion(position)) != null) {
                // A suggestion of view type 31 only fills the box, while any other type submits at
                // once and runs onQueryTextSubmit.
                setSearchQuery(item, item.getViewType() != 31);
            }
            return true;
        }
    };
    private SearchView.OnCloseListener closeListener = new SearchView.OnCloseListener() {
        @Override
        public boolean onClose() {
            resetSearch();
            // Returning false lets the SearchView also carry out its own close handling.
            return false;
        }
    };
    /**
     * One instance shared by every page; it defers to the overridable matches so subclasses can
     * change the rule.
     */
    private SortedFilterMap.ItemFilter<ListItem> matchFilter = new SortedFilterMap.ItemFilter<ListItem>() {
        @Override
        public boolean matches(ListItem item, String query) {
            return BasePagerFragment.this.matches(item, query);
        }
    };

    private void detachPager() {
        if (pagerAdapter != null) {
            // Skipped while the activity is missing or finishing.
            if (getActivity() != null && !getActivity().isFinishing()) {
                pagerAdapter.detachAll(viewPager);
            }
        }
    }

    private void filterAllPages(SortedFilterMap.ItemFilter<? super ListItem> filter) {
        // A page not yet created fails the instanceof test and is skipped.
        for (int i = 0; i < getCount2(); i++) {
            BaseFragment bf = pagerAdapter.getFragment(i);
            if (bf instanceof BaseRecyclerFragment) {
                ((BaseRecyclerFragment)bf).setItemFilter(filter);
            }
        }
    }

    private void attachPager() {
        if (pagerAdapter != null) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                pagerAdapter.attachAll(viewPager);
            }
        }
    }

    public void setPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    protected void submitQuery(String string) {
        int id = viewPager.getCurrentItem();
        BaseFragment bf = pagerAdapter.getFragment(id);
        if (bf instanceof BaseRecyclerFragment) {
            ((BaseRecyclerFragment) bf).onSearch(string);
        }
        // Swiping stays locked so the user remains on the page that shows the results.
        setSwipeEnabled(false);
    }

    protected void populateSuggestions(ArrayList<ListItem> suggestions, MatrixCursor cursor, String query) {

    }

    @Override
    public void onFragmentInstantiated(BaseFragment bf) {
        bf.setPagerFragmentCallback(pagerCallback);
    }

    protected void setSearchQuery(ListItem item, boolean shouldSubmit) {
        searchView.setQuery(item.getDisplayText().toString(), shouldSubmit);
    }

    protected boolean matches(ListItem item, String query) {
        return item.highlight(query);
    }

    @Override
    public int getPositionOf(BaseFragment bf) {
        return -1;
    }

    @Override
    public void onPagesChanged() {
        updateTabStrip();
    }

    protected void addSuggestions(ArrayList<ListItem> suggestions, MatrixCursor cursor, String query) {

    }

    /**
     * Both views are null-checked because this can run before the view exists or after the tabs
     * were removed.
     */
    protected void setSwipeEnabled(boolean swipeEnabled) {
        if (viewPager != null) {
            viewPager.setPagingEnabled(swipeEnabled);
        }
        if (tabStrip != null) {
            tabStrip.setEnabled(swipeEnabled);
        }
    }

    protected int getDefaultPosition() {
        return 0;
    }

    protected void setCurrentPosition(int position) {
        currentPosition = position;
    }

    public void releasePages() {
        if (pagerAdapter != null) {
            pagerAdapter.invalidate();
        }
    }

    protected ViewPager getViewPager() {
        return viewPager;
    }

    protected TabPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    public void updateTabStrip() {
        if (tabStrip != null) {
            if (viewPager != null) {
                tabStrip.a();
            }
        }
    }

    public void refreshPages() {
        if (isAdded()) {
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }
            if (viewPager != null) {
                // Keeping as many offscreen pages as there are pages keeps every page alive, so
                // filters and searches reach all of them.
                viewPager.setOffscreenPageLimit(getCount2());
            }
        }
        updateTabStrip();
    }

    protected void resetSearch() {
        // Needs the view to exist, since viewPager and pagerAdapter are read without a null check.
        int id = viewPager.getCurrentItem();
        BaseFragment bf = pagerAdapter.getFragment(id);
        if (bf instanceof BaseRecyclerFragment) {
            ((BaseRecyclerFragment) bf).clearSuggestions();
        }
        setSwipeEnabled(true);
    }

    @Override
    protected void onBackStackChanged() {
        super.onBackStackChanged();
        if (pagerAdapter != null) {
            // Uses the adapter's count, and pages not yet created are skipped by the null check.
            for (int i = 0, count = pagerAdapter.getCount(); i < count; i++) {
                BaseFragment bf = pagerAdapter.getFragment(i);
                if (bf != null) {
                    bf.onBackStackChanged();
                }
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_pagerview, null);
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), this);
        viewPager = (NonSwipeableViewPager) view.findViewById(R.id.viewpager);
        viewPager.setPageMargin(AppUtils.dpToPx(getActivity(), 10));
        // Set before the adapter so every page is kept alive from the first layout.
        viewPager.setOffscreenPageLimit(getCount2());
        viewPager.setAdapter(pagerAdapter);
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.pager_indicator);
        tabStrip.setFragmentManager(getFragmentManager());
        if (!hideTabs) {
            tabStrip.setViewPager(viewPager);
            tabStrip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    currentPosition = position;
                    if (pageChangeListener != null) {
                        pageChangeListener.onPageSelected(position);
                    }
                }

            });
        } else {
            ViewGroup vg = (ViewGroup) tabStrip.getParent();
            if (vg != null) {
                vg.removeView(tabStrip);
            }
            tabStrip = null;
        }
        // Set after the adapter is in place so setCurrentItem has pages to select.
        currentPosition = getDefaultPosition();
        viewPager.setCurrentItem(currentPosition);
        filterAllPages(matchFilter);
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = super.onCreateView(inflater, container, bundle);
        Handler handler = new Handler();
        // The Handler binds to the main thread's looper, so attachPager runs only after this call
        // returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                attachPager();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pages are released before the adapter's primary item is cleared.
        releasePages();
        if (pagerAdapter != null) {
            pagerAdapter.clearPrimaryItem();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Deferred so the detach runs once the view teardown has finished.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                detachPager();
            }
        });
    }

    @Override
    public void onPrepareCustomOptionsMenu(SupportMenu menu) {
        super.onPrepareCustomOptionsMenu(menu);
        if (menu != null) {
            SupportMenuItem item = (SupportMenuItem) menu.findItem(R.id.menu_search);
            // The null check on searchView makes the wiring happen once per instance, although the
            // menu is prepared many times.
            if (item != null && searchView == null) {
                searchView = (SearchView) MenuItemCompat.getActionView(item);
                if (searchView != null) {
                    AutoCompleteTextView cursorTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
                    if (cursorTextView != null) {
                        // AutoCompleteTextView treats a threshold of zero or less as one, so the
                        // length check in the cursor provider still decides.
                        cursorTextView.setThreshold(0);
                    }

                    suggestions = new ArrayList<>();
                    searchView.setOnQueryTextListener(queryListener);
                    searchView.setOnSuggestionListener(suggestionListener);
                    searchView.setOnCloseListener(closeListener);
                    suggestionsAdapter = new SuggestionAdapter(getActivity(), suggestions, suggestionCursorProvider);
                    searchView.setSuggestionsAdapter(suggestionsAdapter);
                }
            }
        }
    }

    @Override
    protected void onThemeColorChanged(int newColor) {
        super.onThemeColorChanged(newColor);
        // The strip is recoloured only for theme index 6.
        boolean isLight = mSettings.getThemeIndex() == 6;
        if (isLight) {
            tabStrip.setBackgroundColor(newColor);
        }
    }
}
