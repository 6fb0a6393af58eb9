/*
 * Lists download history loaded from getFileInfo.php for one device page and deletes entries
 * through setFileInfo.php. Items parsed for a device other than this one are not shown; they go to
 * the HistoryCallback when one is set, and the pager uses them to build the other device pages.
 * Those pages receive their items ready-made through the arguments. Items from this device whose
 * package already appears in the list are merged into a DownloadPackageGroup. Every sort goes
 * through sortComparator, which reads the sorting setting on each comparison. The list is
 * re-sorted after each page load, when prefilled items arrive and when the sorting preference
 * changes. Selection and deletion treat a group as the set of its files.
 */
package ru.pelnetia.app4pda.fragments;

import android.os.Bundle;
import android.support.v4.internal.view.SupportMenu;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.internal.view.SupportMenuInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.HttpHelper;
import ru.pelnetia.app4pda.dialog.DownloadFileDialog;
import ru.pelnetia.app4pda.dialog.MessageDialog;
import ru.pelnetia.app4pda.fragments.base.BaseRemoteAppFragment;
import ru.pelnetia.app4pda.items.AppFileItem;
import ru.pelnetia.app4pda.items.DownloadFileItem;
import ru.pelnetia.app4pda.items.DownloadPackageGroup;
import ru.pelnetia.app4pda.items.Downloadable;
import ru.pelnetia.app4pda.items.ItemSource;
import ru.pelnetia.app4pda.items.ListItem;
import ru.pelnetia.app4pda.items.WrappedDownloadItem;
import ru.pelnetia.app4pda.widget.ExtRecyclerView;

public class HistoryDownloadsFragment extends BaseRemoteAppFragment {

    private static String TAG = "HistoryDownloadsFragment";
    private String title;
    private String deviceKey;
    private String emailHash;
    /**
     * Items handed in through the arguments; they are kept here because setArguments clears the
     * bundle, and onActivityCreated pushes them into the list.
     */
    private ArrayList<ListItem> pendingApps;
    /**
     * The pager sets this for the local-device page; while it is null, items from other devices
     * are dropped.
     */
    private HistoryCallback listener;

    /**
     * onDeviceItem receives each item parsed for another device together with that device's key,
     * email hash and name; onDownloadsChanged fires after each page load, once the list is sorted.
     */
    public interface HistoryCallback {
        void onDeviceItem(String deviceKey, String emailHash, String deviceName, DownloadFileItem item);

        void onDownloadsChanged();
    }

    /**
     * Reads the sort setting from mSettings on every comparison, so a changed setting takes effect
     * on the next sort without building a new comparator.
     */
    private Comparator<ListItem> sortComparator = new Comparator<ListItem>() {
        @Override
        public int compare(ListItem lhs, ListItem rhs) {
            return compareItems(lhs, rhs);
        }

        private int compareItems(ListItem lhs, ListItem rhs) {
            int result = 0;
            int sort = mSettings.getDownloadsSorting();
            DownloadFileItem item1 = (lhs instanceof DownloadFileItem) ? (DownloadFileItem) lhs : null;
            DownloadFileItem item2 = (rhs instanceof DownloadFileItem) ? (DownloadFileItem) rhs : null;
            // A group is compared by its first file after it sorts its own files with this same
            // comparator; with sort 0, a group therefore ranks by its most recent download.
            if (lhs instanceof DownloadPackageGroup) {
                ((DownloadPackageGroup) lhs).sort(sort, this);
                item1 = ((DownloadPackageGroup) lhs).getFile(0);
            }
            if (rhs instanceof DownloadPackageGroup) {
                ((DownloadPackageGroup) rhs).sort(sort, this);
                item2 = ((DownloadPackageGroup) rhs).getFile(0);

            }
            // If either side is neither a file nor a group, the result is 0, as it is for a sort
            // value outside 0 to 3.
            if (!(item1 == null || item2 == null)) {
                switch (sort) {
                    // Sort 0 swaps the operands so the newest download comes first; sort 1 is
                    // ascending by size, sort 2 by subtitle ignoring case, and sort 3 by title
                    // text with case.
                    case 0:
                        result = item2.getDownloadDate().compareTo(item1.getDownloadDate());
                        break;
                    case 1:
                        result = item1.getFileSize() < item2.getFileSize() ? -1 : (item1.getFileSize() > item2.getFileSize() ? 1 : 0);
                        break;
                    case 2:
                        result = item1.getSubtitle().toLowerCase().compareTo(item2.getSubtitle().toLowerCase());
                        break;
                    case 3:
                        result = (item1.getTitleText()).compareTo(item2.getTitleText());
                        break;
                }
            }
            return result;
        }
    };

    /**
     * Used for another device's page: the device key, email hash and prefilled items travel in the
     * arguments and are read back in setArguments.
     */
    public static HistoryDownloadsFragment newInstance(String title, String deviceKey, String emailHash, ArrayList<ListItem> items) {
        HistoryDownloadsFragment fragment = new HistoryDownloadsFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("device_key", deviceKey);
        args.putString("email_hash", emailHash);
        args.putParcelableArrayList("apps", items);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used for the local-device page; with no device_key in the arguments, deviceKey stays null,
     * which is what isLocalDevicePage tests.
     */
    public static HistoryDownloadsFragment newInstance(String title) {
        HistoryDownloadsFragment fragment = new HistoryDownloadsFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected ListItem getItemAt(int position) {
        ListItem result = null;
        // low 16 bits: list position, high bits: 1-based index inside a group
        int pos = position & 0xFFFF;
        // A position whose low 16 bits fall outside the list gives null.
        if (pos >= 0 && pos < getItemCount()) {
            result = super.getItemAt(pos);
            // Example: position 131077 is 2 << 16 | 5, so pos is 5, and if the item at 5 is an
            // ItemSource the result is its child at index 1; a plain position such as 5 returns
            // the list item itself.
            if (result instanceof ItemSource && position > 65535) {
                result = ((ItemSource) result).get((position >> 16) - 1);
            }
        }
        return result;
    }

    @Override
    protected void prepareContextMenu(final Menu menu, final ListItem target, int menuFlags) {
        MenuItem item = menu.add(0, R.id.menu_delete, 0, R.string.menu_delete);
        // Bit 2 of menuFlags shows the icon; bit 1 or bit 2 pins the action to the bar.
        item.setIcon((menuFlags & 2) != 0 ? (isLightTheme() ? R.drawable.ic_menu_delete_dark : R.drawable.ic_menu_delete) : 0);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String title = getString(R.string.menu_delete);
                // The message names the target item, or the single selected item, or otherwise
                // just the number of selected items.
                String file = target != null ? target.getTitleText() : getSelectedItems().size() == 1 ? getSelectedItems().getItem(0).getTitleText() : String.valueOf(getSelectedItems().size());
                String message = getString(R.string.menu_delete_history_downloads_message, file);
                MessageDialog dialog = MessageDialog.newInstance(title, message);
                dialog.setListener(new MessageDialog.NoOpDialogListener() {
                    @Override
                    public void onPositiveClick(Bundle args) {
                        // A specific target is added to the selection first, because
                        // deleteSelected sends only what is selected.
                        if (target != null) {
                            toggleSelection(target, true);
                        }
                        deleteSelected();
                    }
                });
                dialog.show(getFragmentManager(), "DeleteDialog");
                return true;
            }
        });
        // With menuFlags 1 the item is always on the bar but has no icon; with 0 it goes to the
        // overflow with no icon.
        MenuItemCompat.setShowAsAction(item, (menuFlags & 3) != 0 ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public void configureRequest(HttpHelper.HttpRequest request) {
        // Lists load from getFileInfo.php, while deletions go to setFileInfo.php in
        // deleteSelected.
        request.setScriptName("getFileInfo.php");
    }

    public void setListener(HistoryCallback listener) {
        this.listener = listener;
    }

    @Override
    public boolean canShowMenu(Menu menu, View target, ExtRecyclerView.RecyclerContextMenuInfo callback) {
        // The forum and Google Play entries act on one item, so they show only with exactly one
        // selection; delete shows for one or more.
        MenuItem item = menu.findItem(R.id.menu_open_forum);
        if (item != null) {
            item.setVisible(getSelectedItems().size() == 1);
        }
        item = menu.findItem(R.id.menu_open_google_play);
        if (item != null) {
            item.setVisible(getSelectedItems().size() == 1);
        }
        item = menu.findItem(R.id.menu_delete);
        if (item != null) {
            item.setVisible(getSelectedItems().size() > 0);
        }
        return super.canShowMenu(menu, target, callback);
    }

    @Override
    protected boolean isSelectable(ListItem item) {
        boolean result = false;
        // A group counts as selectable when at least one of its files is.
        if (item instanceof ItemSource) {
            int size = ((ItemSource) item).count();
            for (int i = 0; i < size; i++) {
                result |= super.isSelectable(((ItemSource) item).get(i));
            }
        } else {
            result = super.isSelectable(item);
        }
        return result;
    }

    @Override
    protected boolean toggleSelection(ListItem item, boolean checked) {
        boolean result = false;
        // Toggling a group toggles each of its files, so the selection holds files rather than
        // groups; the result is true if any file's toggle returned true.
        if (item instanceof ItemSource) {
            int size = ((ItemSource) item).count();
            for (int i = 0; i < size; i++) {
                result |= super.toggleSelection(((ItemSource) item).get(i), checked);
            }
        } else {
            result = super.toggleSelection(item, checked);
        }
        return result;
    }

    @Override
    public ListItem parseItem(JSONObject jsonItem) {
        ListItem result = null;
        try {
            DownloadFileItem item = new DownloadFileItem();
            item.readJson(jsonItem);
            String deviceName = jsonItem.optString("device_name");
            String deviceId = jsonItem.optString("device_key");
            String emailHash = jsonItem.optString("email_hash");
            // Items from other devices never enter this list; they go to the listener, and the
            // method returns null for them.
            if (!mSettings.getDeviceKey().equals(deviceId)) {
                if (listener != null) {
                    listener.onDeviceItem(deviceId, emailHash, deviceName, item);
                }
            } else {
                // Items from this device are merged by package name: an existing group takes the
                // new file and null is returned, because the group is already listed; with no
                // match, the file itself is returned.
                ListItem localItem = findItem(item.getPackageName());
                if (localItem instanceof DownloadPackageGroup) {
                    ((DownloadPackageGroup) localItem).addItem(item);
                } else if (localItem instanceof DownloadFileItem) {
                    // A match that is a single file is wrapped into a new group with the list's
                    // click, long-click and more listeners. That group is returned.
                    DownloadPackageGroup group = new DownloadPackageGroup((DownloadFileItem) localItem, sortComparator);
                    group.setItemListener(getMoreClickListener());
                    group.setClickListener(getItemClickListener());
                    group.setLongClickListener(getItemLongClickListener());
                    group.addItem(item);
                    result = group;
                } else {
                    result = item;
                }
            }
        } catch (Exception e) {
            // A failure while reading the item leaves the result null.
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void openItem(View view, ListItem item) {
        // Only Downloadable items open a dialog; a tap on any other item does nothing here.
        if (item instanceof Downloadable) {
            DownloadFileDialog.newInstance((Downloadable) item).show(getFragmentManager(), "DownloadFileDialog");
        }
    }

    @Override
    protected int getItemCount() {
        return super.getItemCount();
    }

    @Override
    public void onPageLoaded(int totalItems) {
        // Each loaded page re-sorts the whole list and then notifies the listener, which the pager
        // uses to mark itself loaded and rebuild its pages.
        sortItems(sortComparator);
        if (listener != null) {
            listener.onDownloadsChanged();
        }
    }

    @Override
    protected void openForumTopic(ListItem target) {
        if (target != null && target instanceof AppFileItem) {
            AppFileItem appItem = (AppFileItem) target;
            // Opens a description pager for the file wrapped as a download item, passing the
            // item's count along.
            setFragmentToActivity(DescriptionPagerFragment.newInstance(null,
                    new WrappedDownloadItem(appItem),
                    target.getCount()), TAG);
        }
        // Runs even when the target is not an AppFileItem.
        clearSelection();
    }

    @Override
    public String getLocalTag() {
        return TAG;
    }

    @Override
    public int getPageBadge() {
        // The badge is the number of list positions, so a group of several files counts once.
        return getItemCount();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    protected String getDataKey() {
        return "all_files";
    }

    boolean isLocalDevicePage() {
        // True for a page built with newInstance(title), whose arguments carry no device key.
        return deviceKey == null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Prefilled items from the arguments are placed and sorted before the base class setup
        // runs.
        if (pendingApps != null) {
            replaceItems(pendingApps);
            sortItems(sortComparator);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onCreateCustomOptionsMenu(SupportMenu menu, SupportMenuInflater inflater) {
        return false;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // setArguments clears the arguments, so these three values survive recreation only through
        // the saved state written in onSaveInstanceState.
        title = savedInstanceState.getString("title");
        deviceKey = savedInstanceState.getString("device_key");
        emailHash = savedInstanceState.getString("email_hash");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("device_key", deviceKey);
        outState.putString("email_hash", emailHash);
    }

    @Override
    public void onSharedPreferenceChanged(String key) {
        super.onSharedPreferenceChanged(key);
        // A change to the sorting preference re-sorts and redraws the list on the UI thread; the
        // comparator picks up the new value by itself.
        if (key != null && key.equals("sorting_downloads")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sortItems(sortComparator);
                    refreshAdapter();
                }
            });
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            title = args.getString("title");
            deviceKey = args.getString("device_key");
            emailHash = args.getString("email_hash");
            pendingApps = args.getParcelableArrayList("apps");
            // The bundle is emptied once read; from here on, the values live only in the fields.
            args.clear();
        }
    }

    private void deleteSelected() {
        // Shows progress, then disables each selected file, refreshes its row and adds its id as a
        // files_id post parameter; selected entries that are not files are skipped.
        setSupportProgressBarIndeterminateVisibility(true);

        HttpHelper.HttpRequest request = new HttpHelper.HttpRequest(getActivity());
        request.setScriptName("setFileInfo.php");
        request.addParam("action", "del");
        // items for delete
        for (ListItem item : getSelectedItems().values()) {
            if (item instanceof DownloadFileItem) {
                item.setEnabled(false);
                refreshItem(item);

                DownloadFileItem apk = (DownloadFileItem) item;
                request.addPostParam("files_id", apk.getFileId());
            }
        }
        // The device key and email hash are sent only when non-empty, so a request from the
        // local-device page carries neither.
        if (deviceKey != null && deviceKey.length() > 0) {
            request.addParam("device_key", deviceKey);
        }
        if (emailHash != null && emailHash.length() > 0) {
            request.addParam("device_email", emailHash);
        }
        requester.requestJson(request, new HttpHelper.EmptyJsonListener() {
            @Override
            public void onErrors(JSONArray errors) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (ListItem item : getSelectedItems().values()) {
                            item.setEnabled(true);
                        }
                        refreshAdapter();
                        setSupportProgressBarIndeterminateVisibility(false);
                    }
                });
            }

            @Override
            public void onResponse(final JSONObject json) {
                if (json != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            boolean result = false;
                            // Each id in "removed" is looked up in the selection; a match is
                            // re-enabled and passed to startSelection, and if any call reported a
                            // change, the list is re-sorted and redrawn.
                            if (json.has("removed")) {
                                JSONArray removed = json.optJSONArray("removed");
                                if (removed != null) {
                                    for (int i = 0; i < removed.length(); i++) {
                                        String id = removed.optString(i);
                                        ListItem item = getSelectedItems().findItem(id);
                                        if (item != null) {
                                            item.setEnabled(true);
                                            result |= startSelection(item);
                                        }
                                    }
                                    if (result) {
                                        sortItems(sortComparator);
                                        refreshAdapter();
                                    }
                                }
                            }
                            // Items still selected are re-enabled, the adapter is refreshed if
                            // anything changed, the pager callback is notified, and the action
                            // mode and progress indicator are updated.
                            int size = getSelectedItems().size();
                            for (int i = 0; i < size; i++) {
                                ListItem item = getSelectedItems().getItem(i);
                                if (item != null) {
                                    result |= item.setEnabled(true);
                                }
                            }
                            if (result) {
                                refreshAdapter();
                            }
                            if (getPagerFragmentCallback() != null) {
                                getPagerFragmentCallback().onPagerChanged();
                            }
                            updateActionMode();
                            setSupportProgressBarIndeterminateVisibility(false);
                        }
                    });
                } else {
                    onErrors(null);
                }
            }
        });
    }
}
