/*
 * Shows the catalog as three pages of category lists (applications, games, emulators), each one a
 * GroupFragment. A refresh marks all three pages as refreshing and, after the default delay, sends
 * one request with group_type "all". The shared response listener splits the returned "data" array
 * by each entry's type and hands each page its list on the UI thread, or shows a network error on
 * all three pages. Any page's own refresh comes back here and reloads all of them, and the HTTP
 * client is only set in onActivityCreated.
 */
package ru.pelnetia.app4pda.fragments;

import android.os.Bundle;
import android.support.v4.internal.view.SupportMenu;
import android.support.v7.internal.view.SupportMenuInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.HttpHelper;
import ru.pelnetia.app4pda.dialog.AppUrlDialog;
import ru.pelnetia.app4pda.fragments.base.BaseFragment;
import ru.pelnetia.app4pda.fragments.base.BasePagerFragment;
import ru.pelnetia.app4pda.items.GroupItem2;

public class CatalogPagerFragment extends BasePagerFragment implements GroupFragment.OnRefreshListener {

    private final String tag = "GroupPagerFragment";

    private HttpHelper apiClient;

    /**
     * Every refresh uses this one listener; both callbacks post their page updates to the UI
     * thread rather than touching the pages directly.
     */
    private HttpHelper.JsonResponseListener responseListener = new HttpHelper.EmptyJsonListener() {
        @Override
        public void onErrors(JSONArray errors) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pageAt(0).showNetworkError();
                    pageAt(1).showNetworkError();
                    pageAt(2).showNetworkError();
                }
            });
        }

        @Override
        public void onResponse(final JSONObject json) {
            // All three lists are filled before the UI post, so each page receives its whole list
            // at once; when json is null, every page gets an empty list.
            final List<GroupItem2> appCategories = new ArrayList<>();
            final List<GroupItem2> gameCategories = new ArrayList<>();
            final List<GroupItem2> emulartorCategories = new ArrayList<>();
            if (json != null) {
                // A parse failure, such as an entry missing one of the five keys read below, ends
                // the loop early; entries read before it stay in the lists and are still
                // delivered.
                try {
                    if (json.has("data")) {
                        JSONArray group = json.getJSONArray("data");
                        for (int x = 0; x < group.length(); x++) {
                            JSONObject object = group.getJSONObject(x);
                            int groupId = object.getInt("id");
                            int groupType = object.getInt("type");
                            String groupTitle = object.getString("name");
                            String groupIcon = object.getString("icon");
                            int groupCount = object.getInt("counter");

                            // The type value is stored as the sort order and the icon string as
                            // the group name; entries whose type is not 0, 1 or 2 are built but
                            // dropped.
                            GroupItem2 item = new GroupItem2();
                            item.setId(groupId);
                            item.setTitle(groupTitle);
                            item.setCount(groupCount);
                            item.setSortOrder(groupType);
                            item.setGroupName(groupIcon);
                            // 0 - applications, 1 - games, 2 - emulators
                            if (groupType == 0) {
                                appCategories.add(item);
                            } else if (groupType == 1) {
                                gameCategories.add(item);
                            } else if (groupType == 2) {
                                emulartorCategories.add(item);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pageAt(0).setItems(appCategories);
                    pageAt(1).setItems(gameCategories);
                    pageAt(2).setItems(emulartorCategories);
                }
            });
        }
    };

    public CatalogPagerFragment() {
        super();
    }

    @Override
    public long getItemIdAt(int position) {
        // Ids are the tag's hash times ten plus the position, so pages 0 to 2 get three
        // consecutive ids; the arithmetic runs in int before it is widened to long.
        return tag.hashCode() * 10 + position;
    }

    @Override
    protected void submitQuery(String query) {
        // A search builds a catalog fragment for the query with its other two arguments null and
        // hands it to the activity under the tag "SearchFragment".
        CatalogFragment fragment = CatalogFragment.newInstance(query, null, null);
        setFragmentToActivity(fragment, "SearchFragment");
    }

    @Override
    public void onRefresh() {
        // Any GroupFragment page calls this on its own refresh; all three pages reload together
        // because a single request feeds them all.
        refreshPages();
    }

    @Override
    public void onFragmentInstantiated(BaseFragment fragment) {
        super.onFragmentInstantiated(fragment);
        // Each GroupFragment page the adapter instantiates gets this pager as its refresh
        // listener.
        if (fragment instanceof GroupFragment) {
            ((GroupFragment) fragment).setListener(CatalogPagerFragment.this);
        }
    }

    @Override
    public BaseFragment createFragment(int position) {
        // Every position yields a GroupFragment, which is what lets pageAt cast without a check.
        return GroupFragment.newInstance(buildTitle(position));
    }

    private String buildTitle(int position) {
        // getString needs an attached activity, so a detached fragment gets an empty title, as
        // does any position outside 0 to 2.
        if (getActivity() == null) {
            return "";
        }
        String title = "";
        switch (position) {
            case 0:
                title = getString(R.string.page_apps);
                break;
            case 1:
                title = getString(R.string.page_games);
                break;
            case 2:
                title = getString(R.string.page_emulators);
                break;
        }
        return title;
    }

    @Override
    public void refreshPages() {
        super.refreshPages();
        // The page updates and the request wait for DELAY_ACTION_DEFAULT; apiClient must already
        // be set by onActivityCreated when this runs.
        runOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                pageAt(0).setRefreshing(true);
                pageAt(1).setRefreshing(true);
                pageAt(2).setRefreshing(true);

                HttpHelper.HttpRequest request = new HttpHelper.HttpRequest(getActivity());
                // One request with group_type "all" returns categories of every type, which the
                // listener then sorts into pages.
                request.addParam("group_type", "all");

                apiClient.requestJson(request, responseListener);
            }
        }, DELAY_ACTION_DEFAULT);
    }

    private GroupFragment pageAt(int position) {
        return (GroupFragment) getPagerAdapter().getFragment(position);
    }

    @Override
    public int getCount2() {
        // Fixed at three pages, matching the three types the listener recognises and the three
        // titles in buildTitle.
        return 3;
    }

    @Override
    public String getLocalTag() {
        return tag;
    }

    @Override
    public CharSequence getSubtitle() {
        return null;
    }

    @Override
    public String getTitle() {
        return getString(R.string.catalog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The client is set here, after which refreshPages can issue its request.
        apiClient = HttpHelper.getInstance(mAppContext);
    }

    @Override
    public boolean onCreateCustomOptionsMenu(SupportMenu menu, SupportMenuInflater inflater) {
        // The custom support menu gets menu_groups_ext; the standard options menu gets
        // menu_catalog, whose items onOptionsItemSelected handles.
        inflater.inflate(R.menu.menu_groups_ext, menu);
        return true;
    }

    @Override
    public boolean onCreateCustomSplitActionMenu(SupportMenu menu, SupportMenuInflater inflater) {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_catalog, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_new_app:
                // menu_new_app asks for an app through a dialog; the chosen id opens that app's
                // catalog fragment under this pager's tag.
                AppUrlDialog.newInstance(new AppUrlDialog.UrlListener() {
                    @Override
                    public void onAppSelected(int appId) {
                        CatalogFragment catalogFragment = CatalogFragment.newInstance(appId);
                        setFragmentToActivity(catalogFragment, tag);
                    }
                }).show(getFragmentManager(), tag);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onPrepareOptionsMenu(SupportMenu menu) {
        super.onPrepareOptionsMenu(menu);
    }
}
