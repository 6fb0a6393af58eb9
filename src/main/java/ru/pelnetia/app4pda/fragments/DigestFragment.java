/*
 * Shows one digest list, for apps or games, in a recycler view, in one of two modes. In light mode
 * loadLightPage asks the server for numbered pages, and responseHandler appends each page through
 * updateItems, ending with an item that fetches the next page when tapped. Otherwise loadDigest
 * scrapes a forum post with regex rules from the settings and shows the parsed entries. It then
 * asks getAppInfo.php about their topic ids and merges the answer into the same entries through
 * the same responseHandler. The items list is shared with the adapter, so changes to it are
 * followed by a refresh or notify call.
 */
package ru.pelnetia.app4pda.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.HttpHelper;
import ru.pelnetia.app4pda.adapters.AbsInfoRecyclerAdapter;
import ru.pelnetia.app4pda.collection.SortedFilterMap;
import ru.pelnetia.app4pda.dialog.MessageDialog;
import ru.pelnetia.app4pda.fragments.base.BaseRecyclerFragment;
import ru.pelnetia.app4pda.items.DigestErrorItem;
import ru.pelnetia.app4pda.items.DigestItem;
import ru.pelnetia.app4pda.items.DigestNextPageItem;
import ru.pelnetia.app4pda.items.GroupItem;
import ru.pelnetia.app4pda.items.ListItem;
import ru.pelnetia.app4pda.items.NewAppItem;
import ru.pelnetia.app4pda.items.PackageItem;
import ru.pelnetia.app4pda.util.AppUtils;

public class DigestFragment extends BaseRecyclerFragment {

    private String title;
    private HttpHelper apiClient;

    private final String tag = "DigestFragment";
    private AbsInfoRecyclerAdapter adapter;

    /**
     * Next page number to request in light mode. responseHandler raises it after each response
     * with a non-empty data array, in both modes, and onActivityCreated starts loading only while
     * it is below 2.
     */
    private int page = 1;
    private int appType;
    /**
     * Backing list handed to the adapter in createAdapter, so it must be changed in place and
     * never replaced by another list.
     */
    private List<ListItem> items = new ArrayList<>();
    private boolean lightMode;
    private boolean draftMode;

    /**
     * Packs the arguments that setArguments reads back. In loadDigest an appType of 0 selects the
     * apps topic and any other value the games topic.
     */
    public static DigestFragment newInstance(String title, int appType, boolean lightMode, boolean draftMode) {
        DigestFragment fragment = new DigestFragment();
        Bundle args = new Bundle();
        args.putInt("app_type", appType);
        args.putString("title", title);
        args.putBoolean("is_light_digest", lightMode);
        args.putBoolean("is_draft_digest", draftMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Merges a result into the list on the UI thread. The map from each new item's count to its
     * index is built first, on the calling thread; with duplicate counts the later index wins.
     * isSelectable is called only to apply the current display flags to each item, and its result
     * is unused.
     */
    private void updateItems(final List<ListItem> newItems, final boolean fromStart) {
        final SparseIntArray map = new SparseIntArray();
        for (int i = 0; i < newItems.size(); i++) {
            ListItem item = newItems.get(i);
            isSelectable(item);
            map.put(item.getCount(), i);
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (lightMode) {
                    // Remembers the current last item, normally the wait header appended by
                    // onItemClick, so it can be removed once the new items are in.
                    int index = items.size() - 1;
                    // False only for an error result (fromStart) on an empty list, so the error
                    // item is never added to an empty list.
                    if (!fromStart || items.size() > 0) {
                        int start = items.size();
                        int count = newItems.size();
                        items.addAll(newItems);
                        if (!fromStart) {
                            // A successful page also appends a next-page item, counted in the
                            // insertion range. Example: with 5 items and 3 new ones, start is 5
                            // and count 4, so positions 5 to 8 are inserted; removing old index 4
                            // then shifts them to 4 to 7.
                            count++;
                            items.add(new DigestNextPageItem());
                        }
                        // On an empty list a full refresh is used instead of a range insert.
                        if (start > 0) {
                            notifyRangeInserted(start, count);
                        } else {
                            refreshAdapter();
                        }
                    }
                    // drop the previous trailing placeholder item
                    if (index >= 0) {
                        // Removing after the insert keeps start valid as the insert position; on
                        // the first page index is -1 and nothing is removed.
                        items.remove(index);
                        notifyItemRemoved(index);
                    }
                } else {
                    // Digest mode: the new items are app info records keyed by count, the topic id
                    // set in loadDigest. Matching entries copy their fields, and entries without a
                    // match get status 2. An empty result leaves every entry unchanged.
                    if (newItems.size() > 0) {
                        for (int i = 0; i < items.size(); i++) {
                            ListItem item = items.get(i);
                            // The default of -1 tells a missing key apart from index 0.
                            boolean found = (map.get(item.getCount(), -1) > -1);
                            if (found) {
                                ListItem newItem = newItems.get(map.get(item.getCount()));
                                // Fields are copied onto the existing object, so it keeps its list
                                // position and its own title, which is not copied.
                                if (item instanceof NewAppItem && newItem instanceof NewAppItem) {
                                    ((NewAppItem) item).setMarketInfo(((NewAppItem) newItem).getMarketInfo());
                                    ((NewAppItem) item).setUpdateDate(((NewAppItem) newItem).getUpdateDate());
                                    ((NewAppItem) item).setForumUpdate(((NewAppItem) newItem).getForumUpdate());
                                    ((NewAppItem) item).setPostUpdate(((NewAppItem) newItem).getPostUpdate());
                                    ((NewAppItem) item).setPackageName(((NewAppItem) newItem).getPackageName(), ((NewAppItem) newItem).getLinkTypes());
                                    ((NewAppItem) item).setIconVersion(((NewAppItem) newItem).getIconVersion());
                                    ((NewAppItem) item).setLinkTypes(((NewAppItem) newItem).getLinkTypes());
                                    ((NewAppItem) item).setIcon(((NewAppItem) newItem).getIconUrl());
                                }
                            } else {
                                if (item instanceof NewAppItem) {
                                    ((NewAppItem) item).updateStatus(2);
                                }
                            }
                        }
                    }
                    refreshAdapter();
                }

                setRefreshing(false);

                // fromStart is true only for error results, so an error while page is still 1 also
                // shows the network error view.
                if (fromStart && page == 1) {
                    showNetworkError();
                }
            }

        });
    }

    /**
     * Hides an app on the server as a moderator. The item is disabled at once, and the request
     * sends its count as app_url along with the account email. An error or a null result
     * re-enables it. A non-null result removes it from the list, and if it is no longer there it
     * is re-enabled instead.
     */
    private void hideApp(final ListItem item) {
        item.setEnabled(false);
        refreshItem(item);

        HttpHelper.HttpRequest request = new HttpHelper.HttpRequest(getActivity());
        request.setScriptName("moderators.php");
        request.addParam("action", "hide");
        request.addParam("app_url", item.getCount());
        request.addParam("email", mSettings.getGoogleAccountEmail());
        apiClient.requestJson(request, new HttpHelper.EmptyJsonListener() {

            @Override
            public void onErrors(JSONArray errors) {
                item.setEnabled(true);
                refreshItem(item);
            }

            @Override
            public void onResponse(final JSONObject result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (items.remove(item)) {
                                        refreshAdapter();
                                    } else {
                                        item.setEnabled(true);
                                        refreshItem(item);
                                    }
                                }
                            });
                        } else {
                            item.setEnabled(true);
                            refreshItem(item);
                        }
                    }
                });
            }
        });
    }

    /**
     * Requests page number page of the light digest for appType; the answer goes to
     * responseHandler, which raises page on success.
     */
    private void loadLightPage() {
        HttpHelper.HttpRequest request = new HttpHelper.HttpRequest(getActivity());
        request.addParam("digest_light", String.valueOf(page));
        request.addParam("app_type", String.valueOf(appType));
        apiClient.requestJson(request, responseHandler);
    }


    /**
     * Shared handler for light pages and for the getAppInfo.php answer in loadDigest. Both pass
     * through updateItems, whose lightMode branch decides whether items are appended or merged.
     */
    private HttpHelper.JsonResponseListener responseHandler = new HttpHelper.EmptyJsonListener() {
        @Override
        public void onErrors(JSONArray errors) {
            // An error becomes a single error item passed with fromStart true; updateItems adds it
            // only when the list is not empty.
            final List<ListItem> newItems = new ArrayList<>();

            newItems.add(new DigestErrorItem());

            updateItems(newItems, true);

        }

        @Override
        public void onResponse(JSONObject result) {
            final List<ListItem> newItems = new ArrayList<>();
            try {
                if (result != null && result.has("data")) {
                    JSONArray array = result.getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        // Entries with search_header become header items, with 10 when group_name
                        // is non-empty and 8 otherwise. getString throws when group_name is
                        // absent; the catch below then keeps the entries parsed so far and skips
                        // the page increment.
                        if (item.has("search_header")) {
                            String groupName = item.getString("group_name");
                            if (groupName != null && groupName.length() != 0) {
                                newItems.add(new DigestItem(item.getString("search_header"), 10));
                            } else {
                                newItems.add(new DigestItem(item.getString("search_header"), 8));
                            }
                        } else {
                            String groupName = item.optString("group_name");
                            NewAppItem newAppItem;
                            // optString gives an empty string for an absent key, so such entries
                            // become plain NewAppItem objects.
                            if (groupName != null && groupName.length() > 0) {
                                newAppItem = new GroupItem();
                            } else {
                                newAppItem = new NewAppItem();
                            }
                            newAppItem.readJson(item);
                            newItems.add(newAppItem);
                        }
                    }

                    // An empty data array leaves page unchanged, so the next request asks for the
                    // same page again.
                    if (array.length() > 0) page++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs even after a parse failure or a missing data key, passing whatever was parsed,
            // possibly nothing.
            updateItems(newItems, false);
        }
    };

    /**
     * Runs the whole load on a background thread. It finds the forum topic id, fetches its post,
     * parses the entries with the configured rules and shows them, then asks getAppInfo.php for
     * details on the parsed topic ids.
     */
    private void loadDigest() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                int topicId = 0;

                // Draft mode reads a topic id that DigestPagerFragment stores under
                // digest_draft_apps_topic_id or digest_draft_games_topic_id. Otherwise the id is
                // parsed from the configured digest URL rule.
                if (draftMode) {
                    topicId = mSettings.getInt("digest_draft_"+(appType == 0 ? "apps" : "games")+"_topic_id", 0);
                } else {
                    String digestAppsUrl = mSettings.getParseRule(appType == 0 ? "digest_apps_url" : "digest_games_url");
                    topicId = AppUtils.parseIntOrZero(digestAppsUrl);
                }

                // Without a positive topic id no request is made; only the refresh indicator is
                // stopped.
                if(topicId<= 0){
                    setRefreshing(false);
                }else {
                    String body = apiClient.fetchPost(topicId,-1,false,null);
                    if (!TextUtils.isEmpty(body)) {
                        final List<ListItem> parsed = new ArrayList<>();
                        String title = "";

                        // Group 1 of the first date-range match becomes the top header; with no
                        // match there is no header.
                        Pattern datePattern = Pattern.compile(mSettings.getParseRule("digest_post_date_range"));
                        Matcher matcher = datePattern.matcher(body);
                        if (matcher.find()) {
                            title = matcher.group(1);
                        }
                        if (title.length() > 0) {
                            parsed.add(new ru.pelnetia.app4pda.items.DigestItem(title, 8));
                        }

                        String digestItemRegex = mSettings.getParseRule("digest_item");
                        String digestSectionItemRegex = mSettings.getParseRule("digest_section");
                        String digestSubSectionItemRegex = mSettings.getParseRule("digest_sub_section");
                        // The three rules are joined as alternatives, so their capturing groups
                        // are numbered in sequence. The reads below assume the item rule has seven
                        // groups and the section and sub-section rules one each, giving groups 8
                        // and 9. In any match, the groups of the other alternatives are null.
                        Pattern pattern = Pattern.compile("(?:" + digestItemRegex + ")|(?:" + digestSectionItemRegex + ")|(?:" + digestSubSectionItemRegex + ")");
                        matcher = pattern.matcher(body);
                        StringBuilder builder = new StringBuilder();
                        while (matcher.find()) {
                            String category;
                            int topic_id = 0;
                            if (matcher.group(2) != null) topic_id = AppUtils.parseIntOrZero(matcher.group(2));
                            // Joins decoded groups 1 and 4 with a space; when either is missing,
                            // the trim removes the spare space.
                            category = Html.fromHtml(matcher.group(1) != null ? matcher.group(1) : "").toString().trim() + " " + Html.fromHtml(matcher.group(4) != null ? matcher.group(4) : "").toString().trim();
                            category = category.trim();
                            title = Html.fromHtml(matcher.group(3) != null ? matcher.group(3) : "").toString().trim();
                            String version = Html.fromHtml(matcher.group(5) != null ? matcher.group(5) : "").toString().trim();
                            // A missing date becomes the epoch, new Date(0).
                            Date updateDate = matcher.group(6) != null ? AppUtils.parseDate(matcher.group(6), "dd.MM.yyyy") : new Date(0);
                            String description = Html.fromHtml(matcher.group(7) != null ? matcher.group(7) : "").toString();
                            final String sectionName = matcher.group(8);
                            final String subSectionName = matcher.group(9);

                            // Section matches become headers with 9 and sub-section matches
                            // headers with 10; every other match becomes an app entry keyed by its
                            // topic id.
                            if (sectionName != null) {
                                parsed.add(new ru.pelnetia.app4pda.items.DigestItem(sectionName, 9));
                            } else if (subSectionName != null) {
                                parsed.add(new ru.pelnetia.app4pda.items.DigestItem(subSectionName, 10));
                            } else {
                                NewAppItem newAppItem = new NewAppItem();
                                newAppItem.setTitle(title);
                                newAppItem.setForumUpdate(updateDate);
                                newAppItem.setVersion(version);
                                newAppItem.setDescription(description);
                                newAppItem.setCount(topic_id);
                                newAppItem.setGroupName(category);
                                parsed.add(newAppItem);
                                isSelectable(newAppItem);
                                // Builds the pipe-separated id list for getAppInfo.php; for
                                // example, ids 123 and 456 give "123|456". A match without group 2
                                // adds 0.
                                builder.append((builder.length() > 0) ? "|" : "").append(String.valueOf(topic_id));
                            }
                        }

                        // The parsed list replaces the old one before the info request is sent, so
                        // the merge in updateItems finds these entries by count.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                items.clear();
                                items.addAll(parsed);
                                refreshAdapter();
                            }
                        });

                        // Sent even when nothing was parsed, in which case app_url is empty.
                        HttpHelper.HttpRequest request = new HttpHelper.HttpRequest(getActivity());
                        request.setScriptName("getAppInfo.php");
                        request.addPostParam("app_url", builder.toString());
                        apiClient.requestJson(request, responseHandler);
                    } else {
                        showNetworkError();
                    }
                }

                refreshAdapter();
            }
        });
        t.start();
    }

    /**
     * Reads the values packed by newInstance; a missing key gives 0, null or false.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        if (args != null) {
            appType = args.getInt("app_type");
            title = args.getString("title");
            lightMode = args.getBoolean("is_light_digest");
            draftMode = args.getBoolean("is_draft_digest");
        }
    }


    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        title = state.getString("title");
        appType = state.getInt("app_type");
        lightMode = state.getBoolean("is_light_digest");
        draftMode = state.getBoolean("is_draft_digest");
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putInt("app_type", appType);
        outState.putBoolean("is_light_digest", lightMode);
        outState.putBoolean("is_draft_digest", draftMode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        apiClient = HttpHelper.getInstance(mAppContext);

    }

    /**
     * Also applies the current display flags to package items. The result is true when either the
     * base check or setDisplayFlags returns true.
     */
    @Override
    protected boolean isSelectable(ListItem item) {
        boolean selectable = super.isSelectable(item);

        if (item instanceof PackageItem) {
            selectable |= ((PackageItem) item).setDisplayFlags(mSettings.getDisplayFlags());
        }

        return selectable;
    }

    @Override
    protected ListItem getItemAt(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /**
     * Items of view type 12 or 13 request the next light page. The tapped item is removed and a
     * wait header is appended at the end, which updateItems removes as the old last item when the
     * page arrives. Tapping an app entry opens its description pager, keyed by its count.
     */
    @Override
    protected void onItemClick(View v, ListItem item) {
        if (item.getViewType() == 12 || item.getViewType() == 13) {

            loadLightPage();
            items.remove(item);

            items.add(new ru.pelnetia.app4pda.items.DigestItem(getString(R.string.digest_light_please_wait), 8));
            refreshAdapter();
        } else if (item instanceof NewAppItem) {
            setFragmentToActivity(DescriptionPagerFragment.newInstance(null, (NewAppItem) item, item.getCount()), tag);
        }
    }

    @Override
    protected void prepareContextMenu(Menu menu, final ListItem item, int menuFlags) {
        // Offered only when menuFlags has bit 2 or 4 set, the full version is active and the item
        // is a trialable PackageItem. The hide request runs only after the confirmation dialog's
        // positive button.
        if ((menuFlags & 6) != 0 && mSettings.isFullVersionActive() && item != null && item instanceof PackageItem && ((PackageItem) item).isTrialable()) {
            menu.add(Menu.NONE, R.id.menu_moderator_hide, Menu.NONE, R.string.menu_app_moderator_hide)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            final MessageDialog dialog = MessageDialog.newInstance(null, getString(R.string.moderate_hide, item.getTitleText()));
                            dialog.setListener(new MessageDialog.NoOpDialogListener() {
                                @Override
                                public void onPositiveClick(Bundle data) {
                                    hideApp(item);
                                }

                            });
                            dialog.show(getFragmentManager(), "Moderator:Hide");

                            return true;
                        }
                    });
        }
    }


    @Override
    protected void setItemFilter(SortedFilterMap.ItemFilter<? super ListItem> filter) {
    }

    @Override
    protected void onSearch(String query) {
    }

    @Override
    protected void clearSuggestions() {
    }

    @Override
    protected int getItemCount() {
        return items.size();
    }

    @Override
    public String getLocalTag() {
        return tag;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Loading is delayed by DELAY_ACTION_DEFAULT and skipped once page has passed 1, for example
     * when the view is recreated after a successful load.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        runOnUiThreadDelayed(new Runnable() {

            @Override
            public void run() {
                if (page < 2) {
                    setRefreshing(true);
                    loadItems();
                }
            }

        }, DELAY_ACTION_DEFAULT);

    }

    private void loadItems() {
        if (lightMode) {
            loadLightPage();
        } else {
            loadDigest();
        }

    }

    /**
     * Created once, and wraps the items list itself rather than a copy made here.
     */
    @Override
    public RecyclerView.Adapter createAdapter() {
        if (adapter == null) {
            adapter = new AbsInfoRecyclerAdapter(getActivity(), items, getSelectionFlags());
        }
        return adapter;
    }

    /**
     * Restarts loading in the current mode without resetting page.
     */
    @Override
    public void onRetry() {
        setRefreshing(true);
        loadItems();
    }

}
