/*
 * Shows a list of debug items received through arguments and lets the user open them: a removable
 * item opens its regex with the input HTML in a browser, and any other item opens its detail text
 * in a dialog. A menu action shows the full debug HTML in a dialog. setArguments fills the shared
 * items list and the HTML strings, createAdapter wraps that list, and onSaveInstanceState and
 * onRestoreInstanceState carry every field across recreation under the same keys.
 */
package ru.pelnetia.app4pda.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.internal.view.SupportMenu;
import android.support.v7.internal.view.SupportMenuInflater;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.adapters.AbsInfoRecyclerAdapter;
import ru.pelnetia.app4pda.collection.SortedFilterMap.ItemFilter;
import ru.pelnetia.app4pda.fragments.base.BaseRecyclerFragment;
import ru.pelnetia.app4pda.items.DebugItem;
import ru.pelnetia.app4pda.items.ListItem;

public class HtmlDebugFragment extends BaseRecyclerFragment {

    /**
     * Serves both as this fragment's tag and as the tag for every dialog it shows.
     */
    private final String tag = "DescriptionForumDebugFragment";
    private String title;
    private String inputHtml;
    private String htmlDebug;
    private String appName;
    private AbsInfoRecyclerAdapter adapter;
    /**
     * Backing list handed to the adapter; setArguments adds to it in place, so an adapter that
     * already exists sees the new items after notifyDataSetChanged.
     */
    private List<ListItem> items = new ArrayList<ListItem>();

    @Override
    protected void setItemFilter(ItemFilter<? super ListItem> itemFilter) {
    }

    @Override
    protected void onSearch(String query) {
    }

    @Override
    protected void clearSuggestions() {
    }

    @Override
    protected ListItem getItemAt(int position) {
        // Out-of-range positions such as -1 or items.size() return null rather than throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    protected int getItemCount() {
        return items.size();
    }

    @Override
    protected void onItemClick(View view, ListItem item) {
        if (item instanceof DebugItem) {
            if (((DebugItem) item).isRemovable() && inputHtml != null) {

                // Open the regex together with the input HTML on regex101 for testing
                Uri baseUri = Uri.parse("https://regex101.com");

                // appendQueryParameter percent-encodes the regex and the HTML, so characters such
                // as & or # in either cannot split the query.
                String url = baseUri.buildUpon()
                        .appendQueryParameter("flags", "s")
                        .appendQueryParameter("regex", ((DebugItem) item).getText())
                        .appendQueryParameter("testString", inputHtml)
                        .build().toString();

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            // Items whose isRemovable is false show their detail text instead; an empty or null
            // detail does nothing.
            if (!((DebugItem) item).isRemovable() && !TextUtils.isEmpty(((DebugItem) item).getDetail())) {
                DescriptionOnlyFragment descriptionDialog = DescriptionOnlyFragment.newInstance(((DebugItem) item).getDetail(), appName);
                this.getSupportActivity().showFragment(descriptionDialog, tag);
            }
        }
    }

    @Override
    public String getLocalTag() {
        return tag;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        // Built once and reused, so repeated calls return the same adapter over the same list.
        if (adapter == null)
            adapter = new AbsInfoRecyclerAdapter(getActivity(), items, getSelectionFlags());
        return adapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title reflects appName only if setArguments ran before onCreate;
        // onRestoreInstanceState later overwrites it with the saved title.
        title = getString(R.string.debug, appName);
    }

    @Override
    public boolean onCreateCustomOptionsMenu(SupportMenu menu, SupportMenuInflater inflater) {
        inflater.inflate(R.menu.menu_html_debug, menu);
        return true;
    }

    @Override
    public boolean onCreateCustomSplitActionMenu(SupportMenu menu, SupportMenuInflater inflater) {
        // Returns true without inflating anything, so the split action menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;
        switch (menuItem.getItemId()) {
            case R.id.menu_html:
                // htmlDebug may be null or empty here only if the menu item was left enabled;
                // onPrepareCustomOptionsMenu disables it in that case.
                DescriptionOnlyFragment descriptionDialog = DescriptionOnlyFragment.newInstance(htmlDebug, appName);
                this.getSupportActivity().showFragment(descriptionDialog, tag);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(menuItem);
                break;
        }
        return result;
    }

    @Override
    public void onPrepareCustomOptionsMenu(SupportMenu menu) {
        super.onPrepareCustomOptionsMenu(menu);

        MenuItem htmlItem = menu.findItem(R.id.menu_html);
        // findItem gives null when the menu was not inflated from menu_html_debug; the item is
        // enabled only for non-null, non-empty htmlDebug.
        if (htmlItem != null)
            htmlItem.setEnabled(!TextUtils.isEmpty(htmlDebug));
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Assumes a non-null bundle; a null one would throw on the first getString.
        title = savedInstanceState.getString("title");
        inputHtml = savedInstanceState.getString("input_html");
        htmlDebug = savedInstanceState.getString("html_debug");
        appName = savedInstanceState.getString("app_name");
        // Replaces the list reference instead of filling the existing list.
        items = savedInstanceState.getParcelableArrayList("list");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("input_html", inputHtml);
        outState.putString("html_debug", htmlDebug);
        outState.putString("app_name", appName);
        // The cast holds because items is only ever assigned an ArrayList, by its initialiser or
        // by getParcelableArrayList.
        outState.putParcelableArrayList("list", (ArrayList<? extends Parcelable>) items);
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        if (bundle != null) {

            // Items are appended, not replaced, so calling setArguments twice with lists of 3 and
            // 2 leaves 5 items.
            ArrayList<ListItem> list = bundle.getParcelableArrayList("list");
            if (list != null) {
                items.addAll(list);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            inputHtml = bundle.getString("input_html");
            htmlDebug = bundle.getString("html_debug");
            appName = bundle.getString("app_name");
            // The same bundle was stored by super.setArguments, so clearing it leaves getArguments
            // empty; the fields and the saved instance state become the only copies.
            bundle.clear();
        }
    }
}
