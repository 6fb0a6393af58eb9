/*
 * Drives a navigation drawer menu. It builds list items from a menu resource through MenuLoader,
 * passes each one through the current MenuCallback's onItemPrepared, and shows the result in a
 * one-column recycler. A click on an ordinary item stores its id in pendingAction and closes the
 * drawer, and onDrawerClosed then carries out the action. The user panel header shows the login
 * state, and clicking it swaps between the main callback and the built-in manage-profiles
 * callback, whose items are marked hidden so they act at once with the drawer still open. A work
 * service callback updates two badge counts, and preference changes rebuild the list or refresh
 * the panel.
 */
package ru.pelnetia.app4pda.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.app4pda;
import ru.pelnetia.app4pda.adapters.AbsInfoRecyclerAdapter;
import ru.pelnetia.app4pda.collection.SortedFilterMap;
import ru.pelnetia.app4pda.dialog.LoginDialog;
import ru.pelnetia.app4pda.dialog.MessageDialog;
import ru.pelnetia.app4pda.backup.HttpHelper;
import ru.pelnetia.app4pda.backup.MenuLoader;
import ru.pelnetia.app4pda.fragments.base.BaseRecyclerFragment;
import ru.pelnetia.app4pda.items.BadgeItem;
import ru.pelnetia.app4pda.items.DividerItem;
import ru.pelnetia.app4pda.items.Forum;
import ru.pelnetia.app4pda.items.HeaderItem;
import ru.pelnetia.app4pda.items.ListItem;
import ru.pelnetia.app4pda.services.IWorkService;

public class MenuFragment extends BaseRecyclerFragment implements ru.pelnetia.app4pda.ActivityMenuCallback, LoginDialog.LoginListener {
	/**
	 * Supplies the menu resource to load, may replace or drop (by returning null) each built item,
	 * and handles a selected item id, returning whether the id was handled.
	 */
	public interface MenuCallback {
		public int getMenuResId();

		public ListItem onItemPrepared(ListItem item);

		public boolean onItemSelected(int id);
	}

	private TextView accountView;
	private AbsInfoRecyclerAdapter adapter;
	/**
	 * Image descriptor whose name is set to the avatar URL before each loadImage call into
	 * userIcon.
	 */
	private Forum avatarImage;

	private HttpHelper avatarLoader;
	private MenuCallback manageProfilesCallback;
	private ImageView manageProfilesIcon;
	/**
	 * The callback currently driving the list; ToggleMenuClickListener swaps it with
	 * manageProfilesCallback and back.
	 */
	private MenuCallback menuCallback;
	/**
	 * Last loaded menu resource; setMenuId skips the reload when given the same id again.
	 */
	private int menuId;
	private TextView notLoginView;
	// > 0: menu item id to select, -1: open settings, -2: open Google account
	private int pendingAction;
	private ImageView settingsIcon;
	private final String tag = "MenuFragment";
	private ImageView userIcon;
	private ToggleMenuClickListener userPanelClickListener;
	private TextView usernameView;

	/**
	 * Items keyed by their getCount value, used by workListener to find the badge items to update.
	 */
	private SparseArray<ListItem> itemsById = new SparseArray<>();
	// The built items in menu order, for rebuildItems (itemsById iterates in id order).
	private List<ListItem> menuItems = new ArrayList<>();
	private List<ListItem> items = new ArrayList<>();

	private ru.pelnetia.app4pda.services.MenuCallback.Stub workListener = new ru.pelnetia.app4pda.services.MenuCallback.Stub() {
		// Event 16 sets the badge on the menu_hidden item and event 256 on the menu_system_apps
		// item; other ids, or a lookup that finds no BadgeItem, change nothing.
		@Override
		public void onMenuAction(int id, int count) {
			ListItem item;
			switch (id) {
			default:
				break;
			case 16:
				item = itemsById.get(R.id.menu_hidden);
				if (item instanceof BadgeItem) {
					((BadgeItem) item).setBadgeCount(count);
					refreshAdapter();
				}
				break;
			case 256:
				item = itemsById.get(R.id.menu_system_apps);
				if (item instanceof BadgeItem) {
					((BadgeItem) item).setBadgeCount(count);
					refreshAdapter();
				}
				break;
			}
		}
	};

	/**
	 * This fragment is the dialog's listener, so the login outcome arrives in onResult.
	 */
	private void showLoginDialog() {
		LoginDialog loginDialog = new LoginDialog();
		loginDialog.setListener(this);
		loginDialog.show(getFragmentManager(), "MenuFragment");
	}

	/**
	 * A user id of 0 sends no request; a null URL from the callback is ignored, and a real one is
	 * stored in settings so later panel updates reuse it without another fetch.
	 */
	private void updateAvatar() {
		int userId = mSettings.getUserId();
		if (userId != 0) {
			avatarLoader.fetchUserIcon(String.valueOf(userId), new HttpHelper.UserIconCallback() {
				@Override
				public void onUserIcon(String url) {
					if (url != null) {
						mSettings.setAvatarUrl(url);
						avatarImage.setName(url);
						mImageLoader.loadImage(avatarImage, userIcon);
					}
				}
			});
		}
	}

	private void updateUserPanel() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Shows the logged-in panel when auth mode 1 is in use and the user is logged in,
				// or when auth mode 0 is in use and cookies exist; otherwise shows the "not logged
				// in" state with the default icon.
				if ((mSettings.isLoggedIn() && mSettings.getAuthUses() == 1) || (mSettings.getAuthUses() == 0 && mSettings.getCookies() != null)) {
					String avatarUrl = mSettings.getAvatarUrl();
					// A cached avatar URL is loaded directly; an empty one starts a fetch through
					// updateAvatar.
					if (!TextUtils.isEmpty(avatarUrl)) {
						avatarImage.setName(avatarUrl);
						mImageLoader.loadImage(avatarImage, userIcon);
					} else {
						updateAvatar();
					}
					usernameView.setText(mSettings.getUsername());
					usernameView.setVisibility(View.VISIBLE);
					updateAccountText();
					accountView.setVisibility(View.VISIBLE);
					notLoginView.setVisibility(View.GONE);
					manageProfilesIcon.setVisibility(View.VISIBLE);
				} else {
					userIcon.setImageResource(R.drawable.default_user_icon);
					usernameView.setVisibility(View.GONE);
					accountView.setVisibility(View.GONE);
					notLoginView.setVisibility(View.VISIBLE);
					manageProfilesIcon.setVisibility(View.GONE);
				}
			}
		});
	}

	private void updateAccountText() {
		// Guards against a call before onActivityCreated has looked up the account view.
		if (accountView != null) {
			String accountName = mSettings.getGoogleAccountEmail();
			if (accountName != null) {
				accountView.setText(accountName);
			} else {
				accountView.setText(R.string.google_accounts_add);
			}
		}
	}

	@Override
	protected void clearSuggestions() {
	}

	@Override
	public RecyclerView.Adapter createAdapter() {
		if (adapter == null) {
			// Created once and given the same items list that setMenuId and rebuildItems edit, so
			// those edits show after refreshAdapter.
			adapter = new AbsInfoRecyclerAdapter(getActivity(), items, getSelectionFlags());
		}
		return adapter;
	}

	@Override
	protected int getItemCount() {
		return items.size();
	}

	@Override
	protected ListItem getItemAt(int position) {
		// An out-of-range position returns null instead of throwing.
		return position >= 0 && position < items.size() ? items.get(position) : null;
	}

	@Override
	public String getLocalTag() {
		return tag;
	}

	@Override
	public MenuCallback getMenuCallback() {
		return menuCallback;
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_menu_recycler;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registers with the work service and the app listener before the views are found, then
		// sets the panel from isLoggedIn alone and finishes with rebuildItems.
		onWorkServiceConnected();
		mAppContext.registerListener(this);
		RelativeLayout userPanelLayout = (RelativeLayout) mFragmentView.findViewById(R.id.userpanel_layout);
		userIcon = (ImageView) userPanelLayout.findViewById(R.id.user_icon);
		usernameView = (TextView) userPanelLayout.findViewById(R.id.username);
		accountView = (TextView) userPanelLayout.findViewById(R.id.account);
		notLoginView = (TextView) userPanelLayout.findViewById(R.id.not_login);
		notLoginView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoginDialog();
			}
		});
		manageProfilesIcon = (ImageView) userPanelLayout.findViewById(R.id.manage_profiles);
		userPanelLayout.setOnClickListener(this.userPanelClickListener);
		// Starts with the stored avatar URL and the default user icon resource.
		this.avatarImage = new Forum(this.mSettings.getAvatarUrl(), 3, R.drawable.default_user_icon);
		RelativeLayout settingsLayout = (RelativeLayout) mFragmentView.findViewById(R.id.settings);
		this.settingsIcon = (ImageView) settingsLayout.findViewById(R.id.icon);
		// The settings icon is enabled only while colour icons are off.
		this.settingsIcon.setEnabled(!mSettings.isColorIcons());
		settingsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Settings opens only after the drawer has closed, through pendingAction -1 in
				// onDrawerClosed.
				pendingAction = -1;
				getSupportActivity().getDrawerLayout().closeDrawers();
			}
		});
		if (mSettings.isLoggedIn()) {
			runOnUiThreadDelayed(new Runnable() {
				@Override
				public void run() {
					avatarImage.setName(mSettings.getAvatarUrl());
					mImageLoader.loadImage(avatarImage, userIcon);
				}
			}, DELAY_ACTION_DEFAULT);
			manageProfilesIcon.setVisibility(View.VISIBLE);
			usernameView.setText(mSettings.getUsername());
			usernameView.setVisibility(View.VISIBLE);
			updateAccountText();
			accountView.setVisibility(View.VISIBLE);
			notLoginView.setVisibility(View.GONE);
		} else {
			userIcon.setImageResource(R.drawable.default_user_icon);
			manageProfilesIcon.setVisibility(View.GONE);
			usernameView.setVisibility(View.GONE);
			accountView.setVisibility(View.GONE);
			notLoginView.setVisibility(View.VISIBLE);
			// Not logged in, so a manage-profiles list left open is swapped back to the main menu.
			userPanelClickListener.closeMenu();
		}
		rebuildItems();
	}

	@Override
	protected void onBackStackChanged() {
		super.onBackStackChanged();
	}

	@Override
	protected int calculateSpanCount() {
		return 1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The loader is taken from the application context rather than the activity.
		this.avatarLoader = HttpHelper.getInstance(getActivity().getApplicationContext());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mAppContext.unregisterListener(this);
		try {
			if (getWorkService() != null) {
				getWorkService().stop();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Clears all three collections so no items outlive the fragment.
		items.clear();
		itemsById.clear();
		menuItems.clear();
	}

	@Override
	public void onDrawerClosed() {
		// Each branch resets pendingAction to 0, so a later drawer close with no new click does
		// nothing; closeMenu always runs at the end.
		if (pendingAction > 0) {
			if (getMenuCallback() != null) {
				getMenuCallback().onItemSelected(pendingAction);
			}
			pendingAction = 0;
		} else if (pendingAction == -1) {
			setFragmentToActivity(new SettingsFragment(), tag);
			pendingAction = 0;
		} else if (pendingAction == -2) {
			// Without an activity the Google action is dropped but still reset. Lacking
			// GET_ACCOUNTS, the app either shows a rationale dialog whose positive button requests
			// it or requests it directly with request code 4; once granted, the Google auth screen
			// opens.
			if (getActivity() != null) {
				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.GET_ACCOUNTS)) {
						MessageDialog dialog = MessageDialog.newInstance(getString(R.string.need_permissions), getString(R.string.need_permissions_message_account));
						dialog.setListener(new MessageDialog.NoOpDialogListener() {
							@Override
							public void onPositiveClick(Bundle bundle) {
								ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.GET_ACCOUNTS}, 4);
							}

							@Override
							public int getPositiveLabel() {
								return R.string.action_request;
							}
						});
						dialog.show(getFragmentManager(), "");
					} else {
						ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.GET_ACCOUNTS}, 4);
					}
				} else {
					setFragmentToActivity(new AuthGoogleFragment(), tag);
				}
			}
			pendingAction = 0;
		}
		userPanelClickListener.closeMenu();
	}

	@Override
	public void onMessage(String message) {
		Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onSharedPreferenceChanged(String key) {
		// Download or install history and the colour-icon setting re-run onItemPrepared over the
		// items; account email and auth keys only refresh the panel.
		if ("history_downloads".equals(key) || "history_installations".equals(key)) {
			rebuildItems();
		}
		if ("ui_color_icon".equals(key)) {
			this.settingsIcon.setEnabled(!mSettings.isColorIcons());
			rebuildItems();
		}
		if ("google_account_email".equals(key)) {
			updateAccountText();
		}
		if ("auth_uses".equals(key) || "cookies".equals(key)) {
			updateUserPanel();
		}
	}

	@Override
	protected void onSearch(String queryString) {
	}

	@Override
	public void onWorkServiceConnected() {
		try {
			// Does nothing when the service is not bound yet; when it is, the badge listener is
			// registered and the service cache is cleared.
			IWorkService workService = getWorkService();
			if (workService != null) {
				workService.registerResultCallback(workListener);
				workService.clearCache();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResult(final int result) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Result 0 always swaps back to the main menu; any other result does so only if
				// the user is still not logged in.
				if (result == 0) {
					userPanelClickListener.closeMenu();
				} else if (!mSettings.isLoggedIn()) {
					userPanelClickListener.closeMenu();
				}
			}
		});
	}

	public void setMenuCallback(MenuCallback menuCallback) {
		// A null callback is ignored, so the current one stays in place.
		if (menuCallback != null) {
			this.menuCallback = menuCallback;
			setMenuId(menuCallback.getMenuResId());
		}
	}

	public void setMenuId(int menuId) {
		// Switching from the main menu to menu_manage_profiles reloads the list, while passing the
		// current id again does nothing. If the old list had 10 items and the new one has 4, rows
		// 0 to 5 are reported removed before the refresh.
		if (menuId > 0 && this.menuId != menuId) {
			this.menuId = menuId;
			int oldSize = items.size();
			itemsById.clear();
			menuItems.clear();
			items.clear();
			// Entries are read in the map's index order, and each becomes a divider, a header or a
			// badge item.
			SparseArray<MenuLoader.MenuEntry> menuMap = MenuLoader.loadMenu(getActivity(), this.menuId);
			for (int i = 0; i < menuMap.size(); i++) {
				MenuLoader.MenuEntry entry = menuMap.valueAt(i);
				ListItem item;
				if (entry.isDivider()) {
					item = new DividerItem(entry.getId());
				} else if (entry.isHeader()) {
					item = new HeaderItem(entry.getId(), entry.getTitle());
				} else {
					item = new BadgeItem(entry.getTitle(), entry.getId(), entry.getIconRes());
				}
				// The map keeps the item as built, before onItemPrepared, so an item the callback
				// drops (returns null for) can still come back when rebuildItems runs. Without
				// a callback the map stays empty.
				if (getMenuCallback() != null) {
					itemsById.put(item.getCount(), item);
					menuItems.add(item);
					item = getMenuCallback().onItemPrepared(item);
				}
				if (item != null) {
					items.add(item);
				}
			}
			int count = items.size();
			if (oldSize > count) {
				notifyRangeRemoved(0, oldSize - count);
			}
			refreshAdapter();
			// The work service cache is cleared after every reload so badges are computed again
			// for the new items.
			if (getWorkService() != null) {
				try {
					getWorkService().clearCache();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onItemClick(View view, ListItem item) {
		// Disabled items are ignored. Hidden badge items act at once with the drawer open; others
		// store their stable id and wait for onDrawerClosed.
		if (item.isEnabled()) {
			if ((item instanceof BadgeItem) && ((BadgeItem) item).isHidden()) {
				if (getMenuCallback() != null) {
					getMenuCallback().onItemSelected((int) item.getStableId());
				}
			} else {
				pendingAction = (int) item.getStableId();
				getSupportActivity().getDrawerLayout().closeDrawers();
			}
		}
	}

	@Override
	protected boolean populateMenu(Menu menu, ListItem item, int menuFlags) {
		return false;
	}

	@Override
	protected void setItemFilter(SortedFilterMap.ItemFilter<? super ListItem> itemFilter) {
	}

	/**
	 * Rebuilds the visible list from the built items, in menu order, and runs onItemPrepared
	 * again, so preference changes can show or hide items.
	 */
	public void rebuildItems() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				items.clear();
				for (int i = 0; i < menuItems.size(); i++) {
					ListItem item = menuItems.get(i);
					if (item != null) {
						if (getMenuCallback() != null) {
							item = getMenuCallback().onItemPrepared(item);
						}
						if (item != null) {
							items.add(item);
						}
					}
				}
				refreshAdapter();
			}
		});
	}

	/**
	 * A non-null openedCallback means the manage-profiles list is showing, and it holds the main
	 * callback that should come back.
	 */
	private class ToggleMenuClickListener implements View.OnClickListener {
		private MenuCallback openedCallback;

		private void closeMenu() {
			// Does nothing when the profiles list is already closed; otherwise restores the main
			// menu and the down arrow.
			if (openedCallback != null) {
				setMenuCallback(openedCallback);
				openedCallback = null;
				manageProfilesIcon.setImageResource(R.drawable.ic_arrow_drop_down);
			}
		}

		@Override
		public void onClick(View v) {
			int resId;
			// Each click flips the state; the arrow icon points up while the profiles list is
			// open.
			if (openedCallback == null) {
				openedCallback = menuCallback;
				setMenuCallback(manageProfilesCallback);
				resId = R.drawable.ic_arrow_drop_up;
			} else {
				setMenuCallback(openedCallback);
				openedCallback = null;
				resId = R.drawable.ic_arrow_drop_down;
			}
			manageProfilesIcon.setImageResource(resId);
		}
	}

	public MenuFragment() {
		this.userPanelClickListener = new ToggleMenuClickListener();
		this.manageProfilesCallback = new MenuCallback() {
			@Override
			public int getMenuResId() {
				return R.menu.menu_manage_profiles;
			}

			@Override
			public ListItem onItemPrepared(ListItem item) {
				// Marks every badge item hidden so onItemClick handles profile actions without
				// closing the drawer.
				if (item instanceof BadgeItem) {
					((BadgeItem) item).setHidden(true);
				}
				return item;
			}

			@Override
			public boolean onItemSelected(int id) {
				boolean handled = true;
				// The forum profile action opens the login dialog at once; the Google profile
				// action is deferred to onDrawerClosed through pendingAction -2; any other id
				// reports false.
				switch (id) {
				case R.id.menu_forum_profile:
					showLoginDialog();
					break;
				case R.id.menu_google_profile:
					pendingAction = -2;
					getSupportActivity().getDrawerLayout().closeDrawers();
					break;
				case R.id.menu_update_avatar:
					updateAvatar();
					break;
				default:
					handled = false;
					break;
				}
				return handled;
			}
		};
	}
}
