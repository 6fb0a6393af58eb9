/*
 * Searches the catalog for apps that resemble a given package. configureRequest builds one query
 * string from the package's title, its forum name (for AppInfo2), its second description and an
 * optional short description, and sends it with the sorting index. parseItem turns rows into
 * headers or RemoteApp items, and onPageLoaded puts the found-row count into the title. Sorting
 * can be set directly with setSorting or changed in the menu dialog, and a change made in the
 * dialog restarts from the first page.
 */
package ru.pelnetia.app4pda.fragments;

import android.os.Bundle;
import android.support.v4.internal.view.SupportMenu;
import android.support.v7.internal.view.SupportMenuInflater;
import android.text.Html;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import org.json.JSONObject;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.HttpHelper;
import ru.pelnetia.app4pda.dialog.ChoiceDialog;
import ru.pelnetia.app4pda.fragments.base.BaseRemoteAppFragment;
import ru.pelnetia.app4pda.items.AppInfo2;
import ru.pelnetia.app4pda.items.DigestItem;
import ru.pelnetia.app4pda.items.ListItem;
import ru.pelnetia.app4pda.items.PackageItem;
import ru.pelnetia.app4pda.items.RemoteApp;

public class CloneFragment extends BaseRemoteAppFragment {

    private final String tag = "CloneFragment";

    private String title;
    private CharSequence subtitle;

    /**
     * Must be non-null by the time configureRequest runs, since that method dereferences it; an
     * AppInfo2 also adds its forum name to the query.
     */
    private PackageItem appInfo;
    private String shortDescription;
    /**
     * Starts at 0 unless setSorting or restored state sets it.
     */
    private int sorting;

    private ChoiceDialog.ChoiceListener sortListener = new ChoiceDialog.ChoiceListener() {
        @Override
        public void onItemSelected(int index) {
            // Changing the sort reloads from the first page. Unlike the catalog, the choice is
            // not stored in settings.
            if (sorting != index) {
                sorting = index;

                resetPage();
                onRetry();
            }
        }
    };

    public static CloneFragment newInstance(PackageItem appInfo, String shortDescription) {
        CloneFragment fragment = new CloneFragment();
        Bundle args = new Bundle();
        args.putParcelable("app_info", appInfo);
        args.putString("short_description", shortDescription);
        fragment.setArguments(args);
        return fragment;
    }

    // splits on whitespace and ASCII punctuation and prefixes every word with ">"
    private String buildSearchTokens(String input) {
        StringBuilder builder = new StringBuilder();
        if (input != null)
            for (String part : input.split("[\\s!-\\/:-@\\[-`{-~]")) {
                builder.append(">").append(part).append(" ");
            }
        return builder.toString();
    }

    @Override
    public void configureRequest(HttpHelper.HttpRequest request) {

        StringBuilder builder = new StringBuilder();

        builder.append(buildSearchTokens(appInfo.getTitleText()));
        if (appInfo instanceof AppInfo2) {
            builder.append(" ").append(buildSearchTokens(((AppInfo2) appInfo).getForumName()));
        }
        // The second description is appended as is, without being split into tokens.
        builder.append(" ").append(appInfo.getDescription2());
        if (shortDescription != null)
            builder.append(" ").append(shortDescription);

        // Every part goes into a single app_name parameter, separated by spaces.
        request.addParam("app_name", builder.toString());

        request.addParam("sorting", sorting);
    }

    @Override
    public ListItem parseItem(JSONObject object) {
        ListItem node;

        // Only two row kinds here: a search_header row becomes a section header, and any other row
        // becomes a RemoteApp.
        if (object.has("search_header")) {
            String digest = object.optString("search_header");
            node = new DigestItem(digest, 11);
        } else {
            node = new RemoteApp();
            node.readJson(object);
        }
        return node;
    }

    public void setSorting(int sorting) {
        this.sorting = sorting;
    }

    @Override
    public void onPageLoaded(int count) {
        if (getActivity() != null) {
            // getActivity() is checked because getString needs an attached fragment; afterwards
            // the menu is rebuilt so sorting can appear once items exist.
            title = getString(R.string.clone_ext, getFoundRows());

            invalidateCustomOptionsMenu();
            updateTitle();
        }
    }

    @Override
    public void readPagination(JSONObject payload) {
        super.readPagination(payload);
    }

    @Override
    public String getLocalTag() {
        return tag;
    }

    @Override
    public CharSequence getSubtitle() {
        return subtitle;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title = getString(R.string.clone);
        // The subtitle is the title of the package whose clones are being searched.
        subtitle = appInfo != null ? appInfo.getTitleText() : null;
    }

    @Override
    public boolean onCreateCustomOptionsMenu(SupportMenu menu, SupportMenuInflater inflater) {
        // Reuses the catalog's extended menu but hides its search item.
        inflater.inflate(R.menu.menu_catalog_ext, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_search);

        if (searchItem != null) {
            searchItem.setVisible(false);
        }

        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflate) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.menu_sorting:
                // All six indices from 0 to 5 are offered, match (2) included, while the catalog
                // offers match only in search mode.
                SparseArray<CharSequence> array = new SparseArray<>();
                array.put(0, getString(R.string.sorting_by_name));
                array.put(1, getString(R.string.sorting_by_date_update));
                array.put(2, getString(R.string.sorting_match));
                array.put(3, Html.fromHtml(getString(R.string.sorting_by_installs_now)));
                array.put(4, Html.fromHtml(getString(R.string.sorting_by_installs_all)));
                array.put(5, Html.fromHtml(getString(R.string.sorting_by_downloads_all)));

                ChoiceDialog choiceDialog = ChoiceDialog.newInstance(getString(R.string.sorting), array, sorting);

                choiceDialog.setListener(sortListener);

                choiceDialog.show(getFragmentManager(), tag);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onPrepareCustomOptionsMenu(SupportMenu menu) {
        super.onPrepareCustomOptionsMenu(menu);

        MenuItem sortingItem = menu.findItem(R.id.menu_sorting);

        if (sortingItem != null) {
            // Sorting is hidden while the list is empty.
            sortingItem.setVisible(getItemCount() > 0);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        title = savedInstanceState.getString("title");
        subtitle = savedInstanceState.getCharSequence("subtitle");

        appInfo = savedInstanceState.getParcelable("app_info");
        shortDescription = savedInstanceState.getString("short_description");
        sorting = savedInstanceState.getInt("sorting");

        subtitle = appInfo != null ? appInfo.getTitleText() : null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("title", title);
        outState.putCharSequence("subtitle", subtitle);

        outState.putParcelable("app_info", appInfo);
        outState.putString("short_description", shortDescription);
        outState.putInt("sorting", sorting);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        if (args != null) {
            appInfo = args.getParcelable("app_info");
            shortDescription = args.getString("short_description");
        }
    }

}
