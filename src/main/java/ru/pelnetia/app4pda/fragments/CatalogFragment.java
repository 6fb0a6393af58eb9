/*
 * Shows a paged list of remote apps fetched from the server and lets the user open one or link it
 * to a local package. The mode comes from the arguments read in setArguments: a topic id (appId),
 * a search filter, a local app to link (appInfo), or the plain catalog, which a group can narrow.
 * configureRequest turns the mode into request parameters, and onCreate turns it into the title,
 * subtitle and initial sorting. parseItem builds a header, linker or app item from each JSON row.
 * openItem sends taps to the description pager, a link popup or the blocked-link dialogs, and
 * those end in reportAndClose. A new sorting or a new app id resets the page and reloads.
 */
package ru.pelnetia.app4pda.fragments;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.internal.view.SupportMenu;
import android.support.v7.internal.view.SupportMenuInflater;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.SpannableString;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.HttpHelper;
import ru.pelnetia.app4pda.dialog.AppUrlDialog;
import ru.pelnetia.app4pda.dialog.ChoiceDialog;
import ru.pelnetia.app4pda.dialog.MessageDialog;
import ru.pelnetia.app4pda.fragments.base.BaseRemoteAppFragment;
import ru.pelnetia.app4pda.items.AppInfo2;
import ru.pelnetia.app4pda.items.DigestItem;
import ru.pelnetia.app4pda.items.GroupItem2;
import ru.pelnetia.app4pda.items.LinkerItem;
import ru.pelnetia.app4pda.items.ListItem;
import ru.pelnetia.app4pda.items.RemoteApp;

public class CatalogFragment extends BaseRemoteAppFragment {

    private static String TAG = "CatalogFragment";

    private String title;
    /**
     * Holds the search text or the linked app's title; when it is null, getSubtitle falls back to
     * the group title.
     */
    private SpannableString subtitle;

    private String filter;
    /**
     * Key of the sorting choices built in onOptionsItemSelected (0 to 5), sent unchanged with
     * every request.
     */
    private int sorting;
    private GroupItem2 groupInfo;
    private AppInfo2 appInfo;
    /**
     * Set by the topic-id factory or by the new-app dialog; it stays 0 otherwise, because getInt
     * returns 0 for a missing key.
     */
    private int appId;

    /**
     * Picking the current index again does nothing. A new choice is written to the catalog_sorting
     * setting in every mode, but onCreate reads that setting back only in the plain catalog mode;
     * the list then restarts from the first page.
     */
    private ChoiceDialog.ChoiceListener sortListener = new ChoiceDialog.ChoiceListener() {
        @Override
        public void onItemSelected(int index) {
            if (sorting != index) {
                sorting = index;

                mSettings.putInt("catalog_sorting", sorting);

                resetPage();
                onRetry();
            }
        }
    };

    /**
     * Factory for search or link mode; any argument may be null, and with all three null the
     * fragment acts as the plain catalog.
     */
    public static CatalogFragment newInstance(String filter, GroupItem2 groupItem, AppInfo2 appInfo) {
        CatalogFragment fragment = new CatalogFragment();
        Bundle args = new Bundle();
        args.putString("filter", filter);
        args.putParcelable("group_info", groupItem);
        args.putParcelable("app_info", appInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registers the linked local package with the chosen app's info provider through the link
     * service, if one is present. It then leaves the screen by popping the back stack, even when
     * the remote call threw. Both callers reach it only with appInfo non-null: the popup needs a
     * matching appInfo, and the blocked-link dialogs open only when appInfo is set.
     */
    private void reportAndClose(RemoteApp app) {
        if (mAppContext.getLinkService() != null) {
            try {
                mAppContext.getLinkService().addListener(appInfo.getPackageName(), app.getInfoProvider(), 1);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        getSupportActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Factory for a single topic; filter, group and app info stay null, so configureRequest takes
     * its first branch.
     */
    public static CatalogFragment newInstance(int appId) {
        CatalogFragment fragment = new CatalogFragment();
        Bundle args = new Bundle();
        args.putInt("topic_id", appId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void configureRequest(HttpHelper.HttpRequest request) {
        // The branches exclude each other and are tested in order: topic id, then search text,
        // then linked app.
        if (appId > 0) {
            request.addParam("app_url", appId);
        } else if (filter != null) {
            request.addParam("search_name", filter);
        } else if (appInfo != null) {
            // A title search is added only when the linked app has no count yet and its title is
            // not empty.
            if (!appInfo.hasCount() && appInfo.getTitleText() != null && appInfo.getTitleText().length() > 0) {
                request.addParam("search_name", appInfo.getTitleText());
            }
            // The package is sent only with the first page request.
            if (getPage() < 0) {
                request.addParam("package", appInfo.getPackageName());
            }
        }

        // group_id comes from groupInfo.getId(). Any non-zero appId drops group_id, including a
        // negative one.
        if (groupInfo != null && groupInfo.getId() > 0 && appId == 0)
            request.addParam("group_id", groupInfo.getId());

        request.addParam("sorting", sorting);
    }

    @Override
    protected void onSearch(String query) {
        // Opens a new search fragment instead of filtering this list; the group and linked app
        // carry over, so the search keeps the same group and link mode.
        setFragmentToActivity(newInstance(query, groupInfo, appInfo), "SearchFragment");
    }

    @Override
    public ListItem parseItem(JSONObject object) {
        ListItem node;

        // Row kinds are told apart only by which key is present: search_header gives a section
        // header, linked gives a LinkerItem, and any other row gives a RemoteApp.
        if (object.has("search_header")) {
            String digest = object.optString("search_header");
            node = new DigestItem(digest, 11);
        } else if (object.has("linked")) {
            node = new LinkerItem();
            node.readJson(object);
        } else {
            node = new RemoteApp();
            node.readJson(object);
        }
        return node;
    }

    @Override
    protected void openItem(View view, final ListItem item) {
        if (item instanceof RemoteApp) {
            // Opening is allowed when the app's links are not blocked, or when no local app is
            // being linked; otherwise the else branch shows a dialog instead.
            if (!((RemoteApp)item).isLinksBlocked() || appInfo == null) {
                // When the package matches the linked app but the count differs, a popup offers
                // either the description or the link, instead of opening the description directly.
                if (appInfo != null && appInfo.getPackageName().equals(((RemoteApp) item).getPackageName()) && appInfo.getCount() != item.getCount()) {
                    final PopupMenu popup = new PopupMenu(getActivity(), view);

                    popup.inflate(R.menu.menu_catalog_item);

                    popup.setOnMenuItemClickListener(new ItemMenuListener((RemoteApp) item));
                    popup.show();
                } else {
                    DescriptionPagerFragment fragment = DescriptionPagerFragment.newInstance(appInfo, (RemoteApp) item, item.getCount());
                    setFragmentToActivity(fragment, TAG);
                }
            } else {
                MessageDialog messageDialog;
                // With 10 complaints or fewer, the user can send an unblock request with a
                // comment; above 10, only a note is shown, which gives no positive action but
                // still allows the forced link.
                if (((RemoteApp)item).getComplaints() <= 10) {
                    messageDialog = MessageDialog.newInstance(getString(R.string.unblock_link), getString(R.string.unblock_link_message));
                    messageDialog.setEditHint(getString(R.string.comment_hint));
                    final MessageDialog inputDialog = messageDialog;

                    messageDialog.setListener(new MessageDialog.NoOpDialogListener() {

                        private int countdown = 10;
                        private Toast toast;

                        @Override
                        public void onPositiveClick(Bundle params) {
                            // Sends item.getCount() as app_url, together with the linked package
                            // and the typed comment; the result reaches the user only as a toast.
                            HttpHelper.HttpRequest request = new HttpHelper.HttpRequest(mAppContext);

                            request.setScriptName("moderators.php");
                            request.addParam("action", "set");
                            request.addParam("ext", 1);
                            request.addParam("app_url", item.getCount());
                            request.addParam("package", appInfo.getPackageName());
                            request.addParam("comment", inputDialog.getInputText());

                            requester.requestJson(request, new HttpHelper.EmptyJsonListener() {

                                @Override
                                public void onErrors(JSONArray errors) {
                                    // Both toasts go through runOnUiThread, so they are shown on
                                    // the main thread whichever thread calls the listener.
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            Toast.makeText(mAppContext, R.string.unblock_link_send_error, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(JSONObject response) {
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            Toast.makeText(mAppContext, R.string.unblock_link_send, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });
                        }

                        // the link is forced only after the button has been pressed several times
                        @Override
                        public void onNeutralClick() {
                            // Trace: the first press only creates and shows the toast with 10.
                            // Each later press lowers countdown by one, so the tenth press shows
                            // 1. The eleventh press finds countdown at 1, dismisses the dialog and
                            // links the app.
                            if (countdown > 1) {
                                if (toast == null) {
                                    toast = Toast.makeText(mAppContext, getString(R.string.force_bind_message, String.valueOf(countdown)), Toast.LENGTH_SHORT);
                                    toast.show();
                                } else {
                                    countdown--;
                                    toast.setText(getString(R.string.force_bind_message, String.valueOf(countdown)));
                                    toast.show();
                                }
                            } else {
                                // The dialog is dismissed by hand because its neutral button is
                                // set to keep it open.
                                inputDialog.dismissDialog();
                                reportAndClose((RemoteApp) item);
                            }
                        }
                    });
                    messageDialog.setNeutralButtonKeepOpen(getString(R.string.force_bind), true);
                } else {
                    messageDialog = MessageDialog.newInstance(getString(R.string.note_link), getString(R.string.note_link_message));
                    final MessageDialog noteDialog = messageDialog;

                    messageDialog.setListener(new MessageDialog.NoOpDialogListener() {

                        private int countdown = 10;
                        private Toast toast;

                        @Override
                        public int getPositiveLabel() {
                            return 0;
                        }

                        @Override
                        public void onNeutralClick() {
                            // Same countdown as in the unblock dialog: the link is forced on the
                            // eleventh press.
                            if (countdown > 1) {
                                if (toast == null) {
                                    toast = Toast.makeText(mAppContext, getString(R.string.force_bind_message, String.valueOf(countdown)), Toast.LENGTH_SHORT);
                                    toast.show();
                                } else {
                                    countdown--;
                                    toast.setText(getString(R.string.force_bind_message, String.valueOf(countdown)));
                                    toast.show();
                                }
                            } else {
                                noteDialog.dismissDialog();
                                reportAndClose((RemoteApp) item);
                            }
                        }
                    });
                    messageDialog.setNeutralButtonKeepOpen(getString(R.string.force_bind), true);
                    messageDialog.setMessageTextSize(14);
                }

                messageDialog.show(getFragmentManager(), "");
            }
        }
    }

    @Override
    public void onPageLoaded(int count) {
        // In search mode the title shows the found-row count. getActivity() is checked because
        // getString needs the fragment to be attached, and the page can finish after it has been
        // detached.
        if (filter != null && getActivity() != null)
            title = getString(R.string.search_title, String.valueOf(getFoundRows()));

        // Rebuilds the menu so onPrepareCustomOptionsMenu can show sorting once the list has
        // items.
        invalidateCustomOptionsMenu();
        updateTitle();
    }

    @Override
    public void readPagination(JSONObject payload) {
        super.readPagination(payload);
    }

    /**
     * Handles the popup for an app that has the same package but a different count; both choices
     * return true and so consume the click.
     */
    private class ItemMenuListener implements PopupMenu.OnMenuItemClickListener {

        private RemoteApp app;

        ItemMenuListener(RemoteApp app) {
            this.app = app;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_open_description: {
                    DescriptionPagerFragment fragment = DescriptionPagerFragment.newInstance(appInfo, app, app.getCount());
                    setFragmentToActivity(fragment, TAG);
                    break;
                }
                case R.id.menu_link: {
                    reportAndClose(app);
                    return true;
                }
            }

            return true;
        }
    }

    @Override
    protected boolean startSelection(ListItem item) {
        boolean selectionStarted = super.startSelection(item);

        // The group's counter becomes the item count.
        if (selectionStarted && groupInfo != null)
            groupInfo.setCount(getItemCount());

        return selectionStarted;
    }

    @Override
    public String getLocalTag() {
        return TAG;
    }

    @Override
    public CharSequence getSubtitle() {
        // An explicit subtitle comes first, then the group's title, else null.
        return subtitle != null ? subtitle : groupInfo != null ? groupInfo.getTitleText() : null;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    protected void updateSelectionState() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (filter != null) {
            title = getString(R.string.search);
            subtitle = new SpannableString(filter);
            sorting = 2;
        } else if (appInfo != null) {
            title = getString(R.string.catalog);
            subtitle = new SpannableString(appInfo.getTitleText());
        } else {
            title = getString(R.string.catalog);
            sorting = mSettings.getInt("catalog_sorting", 0);
        }
    }

    @Override
    public boolean onCreateCustomOptionsMenu(SupportMenu menu, SupportMenuInflater inflater) {
        inflater.inflate(R.menu.menu_catalog_ext, menu);
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflate) {
        inflate.inflate(R.menu.menu_catalog, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.menu_sorting:
                // The keys are the sorting indices sent to the server. Match (2) is offered only
                // in search mode, so outside it the keys jump from 1 to 3.
                SparseArray<CharSequence> array = new SparseArray<>();
                array.put(0, getString(R.string.sorting_by_name));
                array.put(1, getString(R.string.sorting_by_date_update));
                if (filter != null)
                    array.put(2, getString(R.string.sorting_match));
                array.put(3, Html.fromHtml(getString(R.string.sorting_by_installs_now)));
                array.put(4, Html.fromHtml(getString(R.string.sorting_by_installs_all)));
                array.put(5, Html.fromHtml(getString(R.string.sorting_by_downloads_all)));

                ChoiceDialog choiceDialog = ChoiceDialog.newInstance(getString(R.string.sorting), array, sorting);

                choiceDialog.setListener(sortListener);

                choiceDialog.show(getFragmentManager(), TAG);
                result = true;
                break;
            case R.id.menu_new_app:
                // After an id is picked, appId is above 0, so configureRequest sends only app_url
                // and sorting, dropping the search, package and group_id parameters.
                AppUrlDialog.newInstance(new AppUrlDialog.UrlListener() {
                    @Override
                    public void onAppSelected(int index) {
                        appId = index;
                        resetPage();
                        onRetry();
                    }
                }).show(getFragmentManager(), "NewAppDialog");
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
        String subtitleString = savedInstanceState.getString("subtitle");
        if (subtitleString != null)
            subtitle = new SpannableString(subtitleString);
        filter = savedInstanceState.getString("filter");
        groupInfo = savedInstanceState.getParcelable("groupInfo");
        appInfo = savedInstanceState.getParcelable("linkedAppInfo");
        sorting = savedInstanceState.getInt("sorting");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("title", title);
        outState.putString("subtitle", subtitle != null ? subtitle.toString() : null);
        outState.putString("filter", filter);
        outState.putParcelable("groupInfo", groupInfo);
        outState.putParcelable("linkedAppInfo", appInfo);
        outState.putInt("sorting", sorting);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        if (args != null) {
            appId = args.getInt("topic_id");
            filter = args.getString("filter");
            groupInfo = args.getParcelable("group_info");
            appInfo = args.getParcelable("app_info");
        }
    }

}
