/*
 * Pager over install-history pages: page 0 is the current device, and each further page is one
 * other device. The listener is attached only to the current-device page. While that page parses,
 * onAppAdded files each foreign record into a DeviceGroup by device key. onDataChanged marks the
 * pager loaded and refreshes, so the count grows from 1 to one page per group plus one.
 * createFragment hands each group's name, key, hash and apps to a new page, and the options menu
 * sets the sort mode stored in settings.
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
import ru.pelnetia.app4pda.items.InstalledPackageItem;
import ru.pelnetia.app4pda.items.ListItem;

public class HistoryInstallsPagerFragment extends BasePagerFragment {
	private static String TAG = "HistoryInstallsPagerFragment";
	public boolean loaded = false;
	private HistoryInstallsFragment.HistoryInstallsListener listener = new HistoryInstallsFragment.HistoryInstallsListener() {
		// Relies on DeviceGroup.equals accepting a String key. A group whose key is null or empty
		// never matches, so each record with an empty key starts its own group.
		private int findGroupIndex(String deviceKey) {
			for (int i = 0; i < groups.size(); i++) {
				if (groups.get(i).equals(deviceKey)) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public void onDataChanged() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loaded = true;
					refreshPages();
				}
			});
		}

	    @Override
		public void onAppAdded(String deviceKey, String emailHash, String deviceName, InstalledPackageItem remoteApp) {
			int index = findGroupIndex(deviceKey);
			DeviceGroup group;
			if (index < 0) {
				group = new DeviceGroup();
				group.deviceName = deviceName;
				group.deviceKey = deviceKey;
				group.emailHash = emailHash;
				groups.add(group);
			} else {
				group = groups.get(index);
			}
			group.addApp(remoteApp);
		}
	};
	private List<DeviceGroup> groups = new ArrayList<DeviceGroup>();

	/**
	 * Position 0 uses the device name from settings; position n uses group n-1, e.g. position 2
	 * shows the second collected device.
	 */
	private String getPageName(int position) {
		String name;
		switch (position) {
		case 0:
			name = mSettings.getDeviceName();
			break;
		default:
			name = groups.get(position - 1).deviceName;
			break;
		}
		return name;
	}

	@Override
	public long getItemIdAt(int position) {
		// Computed in int arithmetic and then widened; positions 0 to 9 stay distinct under this
		// tag.
		return TAG.hashCode() * 10 + position;
	}

	@Override
	public void onFragmentInstantiated(BaseFragment fragment) {
		super.onFragmentInstantiated(fragment);

		if (fragment instanceof HistoryInstallsFragment && ((HistoryInstallsFragment) fragment).isLocalDevicePage()) {
			((HistoryInstallsFragment) fragment).setListener(listener);
		}
	}

	@Override
	public BaseFragment createFragment(int position) {
		String name = getPageName(position);
		HistoryInstallsFragment fragment;
		if (position == 0) {
			fragment = HistoryInstallsFragment.newInstanceWithTitle(name);
		} else {
			DeviceGroup group = groups.get(position - 1);
			fragment = HistoryInstallsFragment.newInstance(name, group.deviceKey, group.emailHash, group.apps);
		}
		return fragment;
	}

	@Override
	public int getCount2() {
		// One page until the first load finishes; two other devices then give 3 pages.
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
		return getString(R.string.history_installations);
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
		switch (item.getItemId()) {
		case R.id.menu_sorting:
			SparseArray<CharSequence> items = new SparseArray<CharSequence>();
			// Keys 0, 1 and 2 are the modes the list fragment's comparator switches on.
			items.put(0, getString(R.string.sorting_by_date_update));
			items.put(1, getString(R.string.sorting_by_install_date));
			items.put(2, getString(R.string.sorting_by_name));
			ChoiceDialog dialog = ChoiceDialog.newInstance(getString(R.string.sorting), items, mSettings.getSortMode());
			dialog.setListener(new ChoiceDialog.ChoiceListener() {
				@Override
				public void onItemSelected(int selected) {
					mSettings.setSortMode(selected);
				}
			});
			dialog.show(getFragmentManager(), "SortingDialog");
			return true;
		case R.id.menu_device_info:
			setFragmentToActivity(new MyDeviceFragment(), TAG);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private class DeviceGroup {
		String deviceName;
		String deviceKey;
		String emailHash;
		ArrayList<ListItem> apps = new ArrayList<ListItem>();

		void addApp(ListItem app) {
			apps.add(app);
		}

		// compares against a device key string when this group has one
		@Override
		public boolean equals(Object deviceKey) {
			// Without a key it falls back to identity, so no String ever equals such a group.
			return (this.deviceKey == null || this.deviceKey.length() <= 0) ? super.equals(deviceKey) : this.deviceKey.equals(deviceKey) ;
		}
	}
}
