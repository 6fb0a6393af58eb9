/*
 * Shows download history as one page per device: page 0 is this device, and each further page is
 * another device found in the local page's results. Only the local page gets historyCallback,
 * which gathers each item from another device into a DownloadGroup keyed by device key. When the
 * local page finishes a load, loaded is set and the pages are refreshed, so getCount2 grows from 1
 * to one page per group plus one. Each group page is created with that group's name, key, email
 * hash and collected items.
 */
package ru.pelnetia.app4pda.fragments;

import android.os.Bundle;
import android.support.v4.internal.view.SupportMenu;
import android.support.v7.internal.view.SupportMenuInflater;
import android.util.SparseArray;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.dialog.ChoiceDialog;
import ru.pelnetia.app4pda.fragments.base.BaseFragment;
import ru.pelnetia.app4pda.fragments.base.BasePagerFragment;
import ru.pelnetia.app4pda.items.DownloadFileItem;
import ru.pelnetia.app4pda.items.ListItem;

public class HistoryDownloadsPagerFragment extends BasePagerFragment {

    private static String TAG = "HistoryDownloadsPagerFragment";

    private List<DownloadGroup> groups = new ArrayList<>();

    /**
     * Until the local page reports a load, the pager shows only that page.
     */
    public boolean loaded = false;

    private HistoryDownloadsFragment.HistoryCallback historyCallback = new HistoryDownloadsFragment.HistoryCallback() {
        @Override
        public void onDeviceItem(String deviceKey, String emailHash, String deviceName, DownloadFileItem item) {
            // The first item from a device fixes the group's name and email hash; later items only
            // add to its list.
            int index = indexOfGroup(deviceKey);
            DownloadGroup group;
            if (index < 0) {
                group = new DownloadGroup();
                group.name = deviceName;
                group.deviceKey = deviceKey;
                group.emailHash = emailHash;
                groups.add(group);
            } else {
                group = groups.get(index);
            }
            group.addItem(item);
        }

        @Override
        public void onDownloadsChanged() {
            // Posted to the UI thread because it changes the page count and refreshes the pages.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loaded = true;
                    refreshPages();
                }
            });
        }

        // groups.get(i).equals(deviceKey) compares the group's own key with the given string; a
        // group whose key is null or empty matches no string, so each such item starts a group of
        // its own.
        private int indexOfGroup(String deviceKey) {
            int index = -1;
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).equals(deviceKey)) {
                    index = i;
                    break;
                }
            }
            return index;
        }

    };

    private class DownloadGroup {
        String name;
        String deviceKey;
        String emailHash;
        ArrayList<ListItem> items = new ArrayList<>();

        void addItem(ListItem item) {
            items.add(item);
        }

        /**
         * Compares this group's deviceKey with the other object itself, which lets indexOfGroup
         * pass a plain String; without a key, it falls back to identity.
         */
        @Override
        public boolean equals(Object o) {
            return deviceKey != null && deviceKey.length() > 0 ? deviceKey.equals(o) : super.equals(o);
        }
    }

    @Override
    public long getItemIdAt(int position) {
        // Page ids are the tag's hash times ten plus the position.
        return TAG.hashCode() * 10 + position;
    }

    @Override
    public void onFragmentInstantiated(BaseFragment fragment) {
        super.onFragmentInstantiated(fragment);
        // Only the local page, which has no device key, collects items for other devices.
        if (fragment instanceof HistoryDownloadsFragment && ((HistoryDownloadsFragment) fragment).isLocalDevicePage()) {
            ((HistoryDownloadsFragment) fragment).setListener(historyCallback);
        }
    }

    @Override
    public BaseFragment createFragment(int position) {
        String title = titleFor(position);
        HistoryDownloadsFragment fragment;
        if (position == 0) {
            fragment = HistoryDownloadsFragment.newInstance(title);
        } else {
            // Page n shows groups[n - 1], created with that group's items as prefilled content.
            DownloadGroup group = groups.get(position - 1);
            fragment = HistoryDownloadsFragment.newInstance(title, group.deviceKey, group.emailHash, group.items);
        }
        return fragment;
    }

    private String titleFor(int position) {
        String result;
        switch (position) {
            case 0:
                result = mSettings.getDeviceName();
                break;
            default:
                result = groups.get(position - 1).name;
                break;
        }
        return result;
    }

    @Override
    public int getCount2() {
        // Example: once loaded with items from two other devices, the pager has three pages.
        return !loaded ? 1 : groups.size() + 1;
    }

    @Override
    public String getLocalTag() {
        return TAG;
    }

    @Override
    public CharSequence getSubtitle() {
        return null;
    }

    @Override
    public String getTitle() {
        return getString(R.string.history_downloads);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onCreateCustomOptionsMenu(SupportMenu menu, SupportMenuInflater inflater) {
        inflater.inflate(R.menu.menu_history, menu);
        return true;
    }

    @Override
    public boolean onCreateCustomSplitActionMenu(SupportMenu menu, SupportMenuInflater inflater) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_sorting:
                SparseArray<CharSequence> choiceSet = new SparseArray<>();
                choiceSet.put(0, getString(R.string.sorting_by_date_download));
                choiceSet.put(1, getString(R.string.sorting_by_size));
                choiceSet.put(2, getString(R.string.sorting_by_filename));
                choiceSet.put(3, getString(R.string.sorting_by_apk_name));
                // The dialog preselects the stored sort value; choosing one writes it to settings,
                // where the list pages' comparator reads it on each comparison with the same keys
                // 0 to 3.
                ChoiceDialog dialog = ChoiceDialog.newInstance(getString(R.string.sorting), choiceSet, mSettings.getDownloadsSorting());
                dialog.setListener(new ChoiceDialog.ChoiceListener() {
                    @Override
                    public void onItemSelected(int item) {
                        mSettings.setDownloadsSorting(item);
                    }
                });
                dialog.show(getFragmentManager(), "SortingDialog");
                break;
            case R.id.menu_device_info:
                setFragmentToActivity(new MyDeviceFragment(), TAG);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
