/*
 * Shows install records from the server for one device page: either the current device or another
 * device whose apps the pager hands in. On the current-device page, configureRequest asks for old
 * installs. parseItem keeps this device's records, minus packages listed by the remote service,
 * and passes every other device's record to the listener. onPageLoaded then sorts and tells the
 * listener the data changed. Other-device pages start from the list they were given, sorted.
 * Deleting sends one request naming each selected package and re-enables the items when the reply
 * or an error arrives.
 */
package ru.pelnetia.app4pda.fragments;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.internal.view.SupportMenu;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.internal.view.SupportMenuInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.dialog.MessageDialog;
import ru.pelnetia.app4pda.fragments.base.BaseRemoteAppFragment;
import ru.pelnetia.app4pda.items.InstalledPackageItem;
import ru.pelnetia.app4pda.items.ListItem;
import ru.pelnetia.app4pda.items.RemoteApp;
import ru.pelnetia.app4pda.backup.HttpHelper.EmptyJsonListener;
import ru.pelnetia.app4pda.backup.HttpHelper.HttpRequest;
import ru.pelnetia.app4pda.widget.ExtRecyclerView;

/*
** fragment for history installations and other device installations*/
public class HistoryInstallsFragment extends BaseRemoteAppFragment {
	/**
	 * Implemented by the pager. onAppAdded receives each record of another device while the local
	 * page parses, and onDataChanged fires after each loaded page is sorted.
	 */
	public static interface HistoryInstallsListener {
		void onDataChanged();
		void onAppAdded(String deviceKey, String emailHash, String deviceName, InstalledPackageItem remoteApp);
	}

	private static String TAG = "HistoryInstallsFragment";
	private String deviceKey;
	private String emailHash;
	private String title;
	/**
	 * Records given for another device's page. A null value marks the current-device page and
	 * leads onActivityCreated to fetch excluded packages instead.
	 */
	private ArrayList<ListItem> apps;
	private HistoryInstallsListener listener;
	/**
	 * Package names dropped from the current-device list in parseItem. It stays null if there is
	 * no remote service or the fetch fails, and then nothing is excluded.
	 */
	private List<String> excludedPackages;

	/**
	 * Sort mode is read from settings at each comparison: 0 puts the newest forum update first, 1
	 * the newest install date first, 2 sorts titles ascending. A pair that isn't two
	 * InstalledPackageItem, or an unknown mode, compares as equal.
	 */
	private Comparator<ListItem> sortComparator = new Comparator() {
		public int compareItems(ListItem item1, ListItem item2) {
			if (!(item2 instanceof InstalledPackageItem) || !(item1 instanceof InstalledPackageItem)) {
				return 0;
			}
			InstalledPackageItem first = (InstalledPackageItem) item1;
			InstalledPackageItem second = (InstalledPackageItem) item2;
			switch (mSettings.getSortMode()) {
			case 0:
				return second.getForumUpdate().compareTo(first.getForumUpdate());
			case 1:
				return second.getInstallDate().compareTo(first.getInstallDate());
			case 2:
				return first.getTitleText().compareTo(second.getTitleText());
			}
			return 0;
		}

		@Override
		public int compare(Object lhs, Object rhs) {
			return this.compareItems((ListItem) lhs, (ListItem) rhs);
		}
	};

	/**
	 * Leaves the device key unset, so isLocalDevicePage is true and this page is the one the pager
	 * fills its device groups from.
	 */
	public static HistoryInstallsFragment newInstanceWithTitle(String title) {
		HistoryInstallsFragment f = new HistoryInstallsFragment();
		Bundle b = new Bundle();
		b.putString("title", title);
		f.setArguments(b);
		return f;
	}

	/**
	 * The key and email hash are sent again with delete requests, and apps becomes the page's
	 * content.
	 */
	public static HistoryInstallsFragment newInstance(String title, String deviceKey, String emailHash,
			ArrayList<ListItem> apps) {
		HistoryInstallsFragment f = new HistoryInstallsFragment();
		Bundle b = new Bundle();
		b.putString("title", title);
		b.putString("device_key", deviceKey);
		b.putString("email_hash", emailHash);
		b.putParcelableArrayList("apps", apps);
		f.setArguments(b);
		return f;
	}

	public void setListener(HistoryInstallsListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onCreateCustomOptionsMenu(SupportMenu menu, SupportMenuInflater inflater) {
		return false;
	}

	/*
	 * Context menu preparing
	 */
	@Override
	protected void prepareContextMenu(Menu menu, final ListItem listItem, int flags) {
		// A null listItem means the menu acts on the selection, so delete is enabled. For one item
		// it is enabled only for an InstalledPackageItem that is not installed. Flag bit 2 adds an
		// icon matched to the theme.
		MenuItem item = menu.add(0, R.id.menu_delete, 0, R.string.menu_delete)
				.setEnabled(listItem == null
						|| (listItem instanceof InstalledPackageItem && !((InstalledPackageItem) listItem)
								.isInstalled()))
				.setIcon((flags & 2) != 0 ? (isLightTheme() ? R.drawable.ic_menu_delete_dark
						: R.drawable.ic_menu_delete) : 0);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				String title = getString(R.string.menu_delete);
				// Names the long-pressed item, else the single selected item, else the count, e.g.
				// "3" for three selected records.
				String name = listItem != null ? listItem.getTitleText()
						: (getSelectedItems().size() == 1 ? getSelectedItems().getItem(0).getTitleText() : String
								.valueOf(getSelectedItems().size()));
				MessageDialog dialog = MessageDialog.newInstance(title,
						getString(R.string.menu_delete_history_installs_message, name));
				dialog.setListener(new MessageDialog.NoOpDialogListener() {
					@Override
					public void onPositiveClick(Bundle args) {
						if (listItem != null) {
							// The request is built only from the current selection, so the
							// long-pressed item is selected before sending.
							toggleSelection(listItem, true);
						}
						deleteSelected();
					}
				});
				dialog.show(getFragmentManager(), "DeleteDialog");
				return true;
			}
		});
		// Flag bit 1 or bit 2 puts delete on the action bar; otherwise it stays in the overflow.
		MenuItemCompat.setShowAsAction(item, (flags & 3) != 0 ? MenuItemCompat.SHOW_AS_ACTION_ALWAYS : MenuItemCompat.SHOW_AS_ACTION_NEVER);
	}

	@Override
	protected boolean isSelectable(ListItem item) {
		// In selection mode installed records are disabled, so only uninstalled ones can be
		// picked; outside it they are enabled again. The setEnabled result is OR-ed into the base
		// answer.
		boolean result = super.isSelectable(item);
		if (item instanceof InstalledPackageItem) {
			result |= item.setEnabled(!isSelectionMode() || !((InstalledPackageItem) item).isInstalled());
		}
		return result;
	}

	@Override
	public boolean canShowMenu(Menu menu, View v, ExtRecyclerView.RecyclerContextMenuInfo callback) {
		// Forum and Google Play need exactly one selected record; delete needs at least one.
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
		return super.canShowMenu(menu, v, callback);
	}

	/*
	** sends a delete request to the server for the selected remote apps */
	private void deleteSelected() {
		setSupportProgressBarIndeterminateVisibility(true);
		HttpRequest request = new HttpRequest(getActivity());
		request.setScriptName("setAppInfo.php");
		request.addParam("action", "del");
		// Each selected RemoteApp is greyed out at once, and its package is added as a repeated
		// "package" post value, e.g. two selections give two values in one request.
		for (ListItem item : getSelectedItems().values()) {
			if (item instanceof RemoteApp) {
				item.setEnabled(false);
				refreshItem(item);
				request.addPostParam("package", ((RemoteApp) item).getPackageName());
			}
		}
		// Sent only when non-empty, so the current-device page sends neither the key nor the hash.
		if (deviceKey != null && deviceKey.length() > 0) {
			request.addParam("device_key", deviceKey);
		}
		if (emailHash != null && emailHash.length() > 0) {
			request.addParam("device_email", emailHash);
		}
		requester.requestJson(request, new EmptyJsonListener() {
			@Override
			public void onErrors(JSONArray errors) {
				// On failure every selected item is re-enabled, and the adapter is refreshed only
				// if some item changed.
				boolean changed = false;
				for (int i = 0, size = getSelectedItems().size(); i < size; i++) {
					ListItem item = getSelectedItems().getItem(i);
					if (item != null) {
						changed |= item.setEnabled(true);
					}
				}
				if (changed) {
					refreshAdapter();
				}
				setSupportProgressBarIndeterminateVisibility(false);
			}

			@Override
			public void onResponse(final JSONObject response) {
				// A null reply is treated as an error, so items don't stay disabled.
				if (response == null) {
					onErrors(null);
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						boolean changed = false;
						// Each name in "removed" is looked up in the selection and passed to
						// startSelection. Its result, like the re-enabling below, decides whether
						// the adapter is refreshed.
						if (response.has("removed")) {
							JSONArray array = response.optJSONArray("removed");
							if (array != null) {
								for (int i = 0; i < array.length(); ++i) {
									ListItem remoteApp = getSelectedItems().findItem(array.optString(i));
									if (remoteApp != null) {
										remoteApp.setEnabled(true);
										changed |= startSelection(remoteApp);
									}
								}
							}
						}
						for (int i = 0, size = getSelectedItems().size(); i < size; i++) {
							ListItem item = getSelectedItems().getItem(i);
							if (item != null) {
								changed |= item.setEnabled(true);
							}
						}

						if (changed) {
							refreshAdapter();
						}
						if (getPagerFragmentCallback() != null) {
							getPagerFragmentCallback().onPagerChanged();
						}
						updateActionMode();
						setSupportProgressBarIndeterminateVisibility(false);
					}
				});
			}
		});
	}

	@Override
	public void configureRequest(HttpRequest request) {
		// Added to every load request of this page.
		request.addParam("old_install", "1");
	}

	@Override
	public ListItem parseItem(JSONObject json) {
		ListItem result = null;
		try {
			InstalledPackageItem item = new InstalledPackageItem();
			item.readJson(json);
			// A record whose device_key differs from this device's key goes to the listener and is
			// not shown here; with no listener it is dropped. A matching record is shown unless
			// its package is excluded. Any exception during parsing also yields null.
			String deviceName = json.optString("device_name");
			String deviceKey = json.optString("device_key");
			String emailHash = json.optString("email_hash");
			if (!mSettings.getDeviceKey().equals(deviceKey)) {
				if (listener != null) {
					listener.onAppAdded(deviceKey, emailHash, deviceName, item);
				}
			} else if (excludedPackages == null || !excludedPackages.contains(item.getPackageName())) {
				result = item;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void onPageLoaded(int count) {
		// Sorting comes before notifying, so the pager refreshes after records are ordered by the
		// current mode.
		sortItems(sortComparator);
		if (listener != null) {
			listener.onDataChanged();
		}
	}

	@Override
	public String getLocalTag() {
		return TAG;
	}

	@Override
	public int getPageBadge() {
		return getItemCount();
	}

	@Override
	public String getTitle() {
		return title;
	}

	/*
	** true for the page of the current device (no device key given) */
	boolean isLocalDevicePage() {
		// The pager uses this to attach its listener only to the current-device page.
		return deviceKey == null;
	}

	@Override
	public void setArguments(Bundle args) {
		// Values are copied into fields and the Bundle is then cleared. onSaveInstanceState
		// carries the title, key and hash across recreation, but not apps.
		super.setArguments(args);
		if (args != null) {
			title = args.getString("title");
			deviceKey = args.getString("device_key");
			emailHash = args.getString("email_hash");
			apps = args.getParcelableArrayList("apps");
			args.clear();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Given apps are shown sorted before the base setup runs. Otherwise excluded packages are
		// fetched once, and a RemoteException leaves them null.
		if (apps != null) {
			replaceItems(apps);
			sortItems(sortComparator);
		} else if (this.excludedPackages == null) {
			try {
				if (mAppContext.getRemoteService() != null) {
					this.excludedPackages = mAppContext.getRemoteService().fetchInstalls(4103);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		title = savedInstanceState.getString("title");
		this.deviceKey = savedInstanceState.getString("device_key");
		this.emailHash = savedInstanceState.getString("email_hash");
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
		// A change to the sort setting re-sorts and redraws on the UI thread.
		if (key != null && key.equals("app_history_sorting")) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sortItems(sortComparator);
					refreshAdapter();
				}
			});
		}
	}
}
