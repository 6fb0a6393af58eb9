/*
 * Shows a paged list of items fetched as JSON from a remote script, with a subclass supplying the
 * request setup and the parser for each row. All rows live in one SectionedInfoList that is
 * filtered and sorted in place and is handed to the recycler adapter. onActivityCreated schedules
 * the first loadNextPage, which asks for page + 1. onResponse reads the "meta" paging values,
 * appends the parsed rows, drops a trailing placeholder row and refreshes the list.
 * onScrolledToEnd keeps loading while the server reports more rows. Moderators can hide or show an
 * app through moderators.php, after which startSelection takes the row out of the list.
 */
package ru.pelnetia.app4pda.fragments.base;

import android.os.Bundle;
import android.support.v4.internal.view.SupportMenu;
import android.support.v7.internal.view.SupportMenuInflater;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.adapters.AppInfoRecyclerAdapter;
import ru.pelnetia.app4pda.backup.HttpHelper;
import ru.pelnetia.app4pda.dialog.MessageDialog;
import ru.pelnetia.app4pda.fragments.DescriptionPagerFragment;
import ru.pelnetia.app4pda.items.DigestErrorItem;
import ru.pelnetia.app4pda.items.DigestItem;
import ru.pelnetia.app4pda.items.ItemSource;
import ru.pelnetia.app4pda.items.ListItem;
import ru.pelnetia.app4pda.items.PackageItem;
import ru.pelnetia.app4pda.items.SectionedInfoList;
import ru.pelnetia.app4pda.collection.SortedFilterMap;

public abstract class BaseRemoteAppFragment extends BaseRecyclerFragment implements HttpHelper.JsonResponseListener {
    private static String TAG = "BaseRemoteAppFragment";

    /**
     * Single backing store for the list, keyed by each item's describe() string; createAdapter
     * hands this same object to the adapter, so every change here shows after refreshAdapter.
     */
    private SectionedInfoList<ListItem> items
            = new SectionedInfoList<>();
    /**
     * limitRows and foundRows come only from the response's "meta" object and stay 0 until a page
     * with those keys arrives.
     */
    private int limitRows;
    private int foundRows;
    /**
     * -1 means no page has loaded yet, so the first request asks for page 0.
     */
    private int page = -1;
    /**
     * Set by loadNextPage and cleared by onResponse or onErrors; onScrolledToEnd checks it so only
     * one page request is in flight at a time.
     */
    private boolean loading = false;
    protected HttpHelper requester;
    private AppInfoRecyclerAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requester = HttpHelper.getInstance(mAppContext);
    }

    @Override
    public boolean runOnCallerThread() {
        return false;
    }


    @Override
    protected boolean isSelectable(ListItem item) {
        boolean selectable = super.isSelectable(item);
        if (item instanceof PackageItem) {
            // The compound |= always evaluates setSelected2, so the filter-based selection is
            // applied even when the base class already returned true.
            selectable |= ((PackageItem) item).setSelected2(mSettings.getSelectFilter());
        }
        return selectable;
    }


    @Override
    protected void onSearch(String query) {

        items.applyFilter(query);
        refreshAdapter();

    }

    /**
     * Only a DigestItem or DigestErrorItem at the index is removed; a real row at that position
     * stays.
     */
    private void removePlaceholder(int index) {
        ListItem item = null;
        if (items.size() > 0) {
            item = items.getItem(index);
            if (item instanceof DigestItem || item instanceof DigestErrorItem) {
                items.removeAt(index);
            }
        }
    }

    /**
     * Called by loadNextPage before the "page" parameter is added, so an implementation must not
     * set "page" itself.
     */
    public abstract void configureRequest(HttpHelper.HttpRequest request);


    /**
     * The next loadNextPage then asks for page 0, and a response reporting page 0 clears the old
     * rows.
     */
    public void resetPage() {
        page = -1;
    }

    public int getPage() {
        return page;
    }

    public int getFoundRows() {
        return foundRows;
    }

    @Override
    protected boolean canRemoveItem(ListItem item) {
        boolean toReturn = super.canRemoveItem(item);
        if (item != null) {
            // ORs in the result of items.tryFilter on the item's describe() key, so either check
            // can allow removal.
            toReturn |= items.tryFilter(item.describe(), false);
        }
        return toReturn;
    }

    @Override
    protected ListItem getItemAt(int position) {
        if (position >= 0 && position < items.size()) {
            return items.getItem(position);
        }
        return null;
    }

    @Override
    protected int getItemCount() {
        return items.size();
    }

    @Override
    protected void prepareContextMenu(Menu menu, final ListItem item, int countContains) {
        // The mask 6 tests bits with values 2 and 4, and either one is enough; the casts below
        // expect item to be a PackageItem whenever one of these bits is set.
        if ((countContains & 6) != 0 && mSettings.isFullVersionActive()) {
            // With link types 512 only, both Unhide and Hide are offered; with 1024, only Unhide;
            // with neither, only Hide.
            if (((PackageItem) item).hasLinkType(1024) || ((PackageItem) item).hasLinkType(512)) {
                menu.add(getString(R.string.menu_app_unhide)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        String message = getString(R.string.menu_app_unhide_message);
                        MessageDialog dialog = MessageDialog.newInstance(menuItem.getTitle(), message);
                        dialog.setListener(new MessageDialog.NoOpDialogListener() {
                            @Override
                            public void onPositiveClick(Bundle params) {
                                // The request is sent only after the user confirms in the dialog.
                                setHidden((PackageItem) item, false);
                            }
                        });
                        dialog.show(getFragmentManager(), "ModeratorLinkDialog");
                        return true;
                    }

                });
            }
            if (!((PackageItem) item).hasLinkType(1024)) {
                menu.add(getString(R.string.menu_app_hide)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {


                        String message = getString(R.string.menu_app_hide_message);
                        MessageDialog dialog = MessageDialog.newInstance(menuItem.getTitle(), message);
                        dialog.setListener(new MessageDialog.NoOpDialogListener() {
                            @Override
                            public void onPositiveClick(Bundle params) {
                                setHidden((PackageItem) item, true);
                            }
                        });
                        dialog.show(getFragmentManager(), "ModeratorLinkDialog");
                        return true;
                    }
                });
            }


        }
    }

    @Override
    protected void onItemClick(View view, ListItem item) {
        // An error row works as a retry button instead of opening anything.
        if (item instanceof DigestErrorItem) {
            onRetry();
        } else
            openItem(view, item);
    }


    protected void sortItems(Comparator<ListItem> comparator) {
        items.setComparator(comparator);
    }

    /**
     * The list is rebuilt on the UI thread; isSelectable is called only for its effect on each
     * item's selection state, and its return value is dropped.
     */
    protected void replaceItems(final List<ListItem> newItems) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                items.clear();
                for (int i = 0; i < newItems.size(); i++) {
                    ListItem item = newItems.get(i);
                    isSelectable(item);
                    items.addItem(item.describe(), item);
                }

                refreshAdapter();
            }
        });
    }

    @Override
    public void onErrors(JSONArray errors) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNetworkError();
            }
        });
        // Cleared right away, not inside the posted runnable, so a scroll can request again before
        // the error shows.
        loading = false;
    }

    @Override
    public void onNotices(JSONArray notices) {
    }

    protected void onPageStart() {

    }

    @Override
    public void onResponse(JSONObject json) {
        if (json != null) {

            if (json.has("meta")) {
                // "meta" is one object, as HttpHelper.requestJson reads it for the licence flags.
                JSONObject meta = json.optJSONObject("meta");
                if (meta != null) {
                    readPagination(meta);
                }
            }

            if (json.has(getDataKey())) {
                // Index of the last row before this page is added; it is -1 for an empty list, so
                // no placeholder is removed then.
                int remove = items.size() - 1;
                JSONArray data = json.optJSONArray(getDataKey());
                if (data != null) {
                    onPageStart();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject dataJson = data.optJSONObject(i);
                        if (dataJson != null) {
                            ListItem item = parseItem(dataJson);
                            if (item != null) {
                                // Run for its selection side effect; the boolean is not used.
                                isSelectable(item);
                            }
                            if (item != null)
                                items.addItem(item.describe(), item);
                        }
                    }

                    // Receives the total row count after appending, not the number of rows in this
                    // page.
                    onPageLoaded(items.size());


                }
                if (remove >= 0)
                    removePlaceholder(remove);

                refreshAdapter();
            }
        }
        // Runs for a null response too, so the refresh spinner always stops.
        setRefreshing(false);
        loading = false;
    }

    @Override
    protected void setItemFilter(SortedFilterMap.ItemFilter<? super ListItem> itemFilter) {
        this.items.setFilter(itemFilter);
    }

    /**
     * Subclasses can override this to read the row array from another key.
     */
    protected String getDataKey() {
        return "data";
    }

    public void onPageLoaded(int count) {

    }

    public abstract ListItem parseItem(JSONObject dataJson);

    /**
     * Runs before the rows are parsed, so a page-0 response first clears the list and then fills
     * it, replacing old rows instead of appending.
     */
    public void readPagination(JSONObject data) {
        if (data.has("found_rows"))
            foundRows = data.optInt("found_rows");

        if (data.has("page")) {
            page = data.optInt("page");
            if (page == 0) {
                items.clear();
            }
        }

        if (data.has("limit_rows"))
            limitRows = data.optInt("limit_rows");
    }

    protected void openItem(View view, ListItem item) {
        // Items that are not a PackageItem are ignored on click.
        if (item instanceof PackageItem) {
            setFragmentToActivity(
                    DescriptionPagerFragment.newInstance(null, (PackageItem) item, item.getCount()),
                    TAG);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // A list that already has rows is not fetched again.
        if (items.size() == 0) {
            runOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNextPage();
                }
            }, DELAY_ACTION_DEFAULT);
        }
    }

    private void loadNextPage() {
        loading = true;
        setRefreshing(true);

        HttpHelper.HttpRequest request = new HttpHelper.HttpRequest(getActivity());


        configureRequest(request);

        // For example, page -1 gives a request for page 0, and after the server reported page 2
        // the request is for page 3.
        request.addParam("page", page + 1);


        requester.requestJson(request, this);
    }

    protected void setHidden(final PackageItem item, final boolean hidden) {
        // The row is disabled and the progress indicator shown until one of the listener callbacks
        // below restores them.
        setSupportProgressBarIndeterminateVisibility(true);
        item.setEnabled(false);
        refreshAdapter();
        HttpHelper.HttpRequest request = new HttpHelper.HttpRequest(getActivity());
        request.setScriptName("moderators.php");

        request.addParam("action", hidden ? "hide" : "show");
        // The app_url parameter takes the value of item.getCount().
        request.addParam("app_url", item.getCount());
        request.addParam("email", mSettings.getGoogleAccountEmail());

        requester.requestJson(request, new HttpHelper.EmptyJsonListener() {
            @Override
            public void onErrors(JSONArray jsonArray) {
                // On errors the row is re-enabled unchanged and no link type is altered.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setSupportProgressBarIndeterminateVisibility(false);
                        item.setEnabled(true);
                        refreshAdapter();
                    }
                });
            }

            @Override
            public void onResponse(final JSONObject json) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (json != null) {


                            // startSelection drops the row from the list; if it reports no
                            // structural change, the row is only re-enabled and redrawn.
                            if (startSelection(item)) {
                                refreshAdapter();
                            } else {
                                item.setEnabled(true);
                                refreshItem(item);
                            }

                            if (hidden) {
                                // 0x400 is 1024, the same link-type bit that decides which menu
                                // entries prepareContextMenu shows.
                                item.addLinkType(1024);

                            } else {
                                item.setLinkTypes(item.getLinkTypes() & ~0x400);

                            }
                        }

                        // Reached for a null response as well, so the row never stays disabled.
                        item.setEnabled(true);
                        refreshAdapter();
                        setSupportProgressBarIndeterminateVisibility(false);
                    }
                });

            }

        });
    }

    @Override
    public boolean onCreateCustomOptionsMenu(SupportMenu menu, SupportMenuInflater menuInflater) {
        return true;
    }

    @Override
    public boolean onCreateCustomSplitActionMenu(SupportMenu menu, SupportMenuInflater menuInflater) {
        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // Clears the adapter's rows when the fragment is destroyed.
            adapter.clearItems();
        }
    }

    /**
     * Deselects the item and removes it from the list, also when it sits inside a grouped
     * ItemSource entry under the same key. It returns false only when a group keeps two or more
     * members and the removed member was not at index 0, because then the group row is just
     * redrawn.
     */
    protected boolean startSelection(ListItem item) {
        boolean result = true;

        String key = item.describe();
        toggleSelection(item, false);
        ListItem foundItem = items.findItem(key);
        if (foundItem instanceof ItemSource) {
            ItemSource source = (ItemSource) foundItem;
            int index = source.removeItem(item.getDescription());
            // Tells the list that the group under this key changed after its member was removed.
            this.items.onItemAdded(key, foundItem);

            if (source.count() == 1) {
                // A group left with one member is replaced under the same key by that member. For
                // example, a group of two becomes a plain row.
                items.addItem(key, source.get(0));
            } else if (source.count() == 0) {
                result = items.remove(key) != null;
            } else {
                if (index != 0) {
                    refreshItem(foundItem);
                    result = false;
                } else {
                    // When the first member was removed and two or more remain, the group entry is
                    // removed under the key from its current describe().
                    items.remove(foundItem.describe());
                }
            }
        } else {
            result = items.remove(key) != null;
        }
        return result;
    }

    protected ListItem findItem(String itemKey) {
        return items.findItem(itemKey);
    }


    @Override
    protected void clearSuggestions() {
        items.clearFilter();
        refreshAdapter();
    }

    // Loads the next page while the server reports more rows than already requested.
    @Override
    protected void onScrolledToEnd() {
        // For example, with limitRows 20 and page 1, 40 rows have been asked for; a foundRows of
        // 45 triggers page 2, while 40 does not.
        if (!loading && foundRows > (page + 1) * limitRows) {
            loadNextPage();
        }
    }


    @Override
    public RecyclerView.Adapter createAdapter() {
        if (adapter == null) {
            // The list mode and the adapter are set up only once, and later calls return the same
            // adapter.
            items.setMode(getSelectionFlags());
            adapter = new AppInfoRecyclerAdapter(getActivity(),
                    items,
                    getTitle(),
                    getSelectionFlags());
        }
        return adapter;
    }

    @Override
    public void onRetry() {
        // If no page has loaded, leftover placeholder rows are cleared first; otherwise the loaded
        // rows stay and the next page is requested again.
        if (page < 0) {
            items.clear();
            refreshAdapter();
        }
        loadNextPage();
    }


    @Override
    protected void selectAll() {
        for (ListItem item : items.values()) {
            // Grouped entries are selected member by member, not as one group row.
            if (item instanceof ItemSource) {
                for (int j = 0; j < ((ItemSource) item).count(); j++) {

                    toggleSelection(((ItemSource) item).get(j), true);
                }
            } else {
                toggleSelection(item, true);
            }
        }
    }
}
