/*
 * Shows one page of the apps a background work service tracks, picked by the appType flag and
 * narrowed by excludeTypes, in a sorted, filterable SectionedInfoList that feeds an
 * AppInfoRecyclerAdapter. Once the service is available, onWorkServiceConnected registers
 * workCallback for appType. The service then either replaces the whole list through
 * onAppListUpdated or sends single-item changes, which are queued and applied as one batch by
 * onUpdatesCommitted on the UI thread. Context-menu actions and link requests go back to the
 * service as flag changes rather than editing the list here. Badge counts and selection-mode
 * changes go to an optional AppListListener.
 */
package ru.pelnetia.app4pda.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.internal.view.SupportMenu;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.internal.view.SupportMenuInflater;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.app4pda;
import ru.pelnetia.app4pda.adapters.AppInfoRecyclerAdapter;
import ru.pelnetia.app4pda.collection.SortedFilterMap.ItemFilter;
import ru.pelnetia.app4pda.dialog.MessageDialog;
import ru.pelnetia.app4pda.fragments.base.BaseRecyclerFragment;
import ru.pelnetia.app4pda.items.AppInfo2;
import ru.pelnetia.app4pda.items.ListItem;
import ru.pelnetia.app4pda.items.PackageItem;
import ru.pelnetia.app4pda.items.SectionedInfoList;
import ru.pelnetia.app4pda.services.AdapterListener.WorkServiceCallback;

public class AppListFragment extends BaseRecyclerFragment implements View.OnClickListener,
		ru.pelnetia.app4pda.ActivityMenuCallback {
	/**
	 * Used as the log tag and as the back-stack tag when this fragment opens a description or
	 * catalog screen.
	 */
	private static String TAG = "AppFragment";
	/**
	 * Page type flag: it chooses the service callback and badge count, and getSelectionFlags
	 * returns it as the menu mode, so values such as 1, 32 and 64 enable specific menu entries. A
	 * value of 0 makes onWorkServiceConnected register nothing.
	 */
	private int appType;
	private String title;
	private int pageBadge;
	/**
	 * Flags passed to the service through workCallback.getExcludeTypes and tested in
	 * onAppInfoUpdated; only newInstance and state restore set it, so it stays 0 after
	 * newTitledInstance.
	 */
	private int excludeTypes;
	private AppListListener listener;

	/**
	 * Reads mSettings.getAppSorting() on each comparison, so a settings change takes effect only
	 * after the list is re-sorted, which onSharedPreferenceChanged does.
	 */
	private Comparator<AppInfo2> sortComparator = new Comparator<AppInfo2>() {
		public int compareItems(AppInfo2 lhs, AppInfo2 rhs) {
			int res = 0;
			switch (mSettings.getAppSorting()) {
			// Mode 0 uses priority and date order, then falls back to a case-insensitive title and
			// then the package name, so apps with equal dates still get a stable order.
			case 0:
				res = compareApps(lhs, rhs);
				if (lhs != null && rhs != null) {
					if (res == 0) {
						res = lhs.getTitleText().compareToIgnoreCase(rhs.getTitleText());
					}
					if (res == 0) {
						// The package tie-break is applied only when lhs has a package name;
						// otherwise equal titles compare as 0.
						if (lhs.hasPackageName()) {
							res = lhs.getPackageName().compareToIgnoreCase(rhs.getPackageName());
						}
					}
				}
				break;
			case 1:
				res = lhs.getTitleText().compareToIgnoreCase(rhs.getTitleText());
				break;
			// Modes 2 and 3 put higher pending-update types first, then higher visible status;
			// they differ only in the final tie-break (date order versus title).
			case 2:
				if (lhs != null && rhs != null) {
					// Subtracting rhs from lhs sorts in descending order; for example, pending
					// types 2 and 1 give -1, so the app with type 2 comes first.
					res = rhs.getPendingUpdateType() - lhs.getPendingUpdateType();
					if (res == 0) {
						res = rhs.getStatusIfNotHidden() - lhs.getStatusIfNotHidden();
					}
					if (res == 0) {
						res = compareApps(lhs, rhs);
					}
				}
				break;
			case 3:
				if (lhs != null && rhs != null) {
					res = rhs.getPendingUpdateType() - lhs.getPendingUpdateType();
					if (res == 0) {
						res = rhs.getStatusIfNotHidden() - lhs.getStatusIfNotHidden();
					}
					if (res == 0) {
						res = lhs.getTitleText().compareToIgnoreCase(rhs.getTitleText());
					}
				}
				break;
			}
			return res;
		}

		@Override
		public int compare(AppInfo2 object1, AppInfo2 object2) {
			return compareItems(object1, object2);
		}

	};
	/**
	 * Puts prioritized apps (priority not -1) before unprioritized ones, newest dates first within
	 * each group. Nulls sort before non-null items.
	 */
	private int compareApps(AppInfo2 lhs, AppInfo2 rhs) {
		// Starts at -1 so that a prioritized lhs paired with an unprioritized rhs falls through
		// and keeps lhs first.
		int res = -1;
		if (lhs != null && rhs != null) {
			if (lhs.getPriority() != -1 && rhs.getPriority() != -1) {
				// Best dates count only when both are set and positive. For example, lhs best time
				// 100 and rhs 200 give rhs.compareTo(lhs) = 1, so the newer rhs sorts first.
				if (lhs.getBestDate() != null && lhs.getBestDate().getTime() > 0
						&& rhs.getBestDate() != null && rhs.getBestDate().getTime() > 0) {
					res = rhs.getBestDate().compareTo(lhs.getBestDate());
				} else {
					res = 0;
				}
				// Each later date is consulted only while the result is still a tie and both
				// values are non-null; a missing value leaves the tie in place.
				if (res == 0 && rhs.getUpdateDate() != null && lhs.getUpdateDate() != null) {
					res = rhs.getUpdateDate().compareTo(lhs.getUpdateDate());
				}
				if (res == 0 && rhs.getPostUpdate() != null && lhs.getPostUpdate() != null) {
					res = rhs.getPostUpdate().compareTo(lhs.getPostUpdate());
				}
				if (res == 0) {
					res = lhs.getTitleText().compareTo(rhs.getTitleText());
				}
			} else if (lhs.getPriority() == -1) {
				// An unprioritized lhs sorts after a prioritized rhs. If both are unprioritized,
				// the newer install date comes first.
				if (rhs.getPriority() != -1) {
					res = 1;
				} else {
					if (rhs.getInstallDate() != null && lhs.getInstallDate() != null) {
						res = rhs.getInstallDate().compareTo(lhs.getInstallDate());
					} else {
						res = 0;
					}
				}
			}
		} else {
			// Null handling: a null rhs with a non-null lhs gives 1, two nulls give 0, and a null
			// lhs with a non-null rhs keeps the initial -1.
			if (rhs == null) {
				if (lhs != null) {
					res = 1;
				} else {
					res = 0;
				}
			}
		}
		return res;
	}

	/**
	 * Must stay below sortComparator, because field initializers run in source order and an
	 * earlier position would hand the list a null comparator.
	 */
	private SectionedInfoList<AppInfo2> appList = new SectionedInfoList<>(sortComparator);
	private AppInfoRecyclerAdapter adapter;

	/**
	 * Sets the fields directly instead of through arguments, so they survive recreation only
	 * through onSaveInstanceState.
	 */
	public static AppListFragment newInstance(int typeFlag, int excludeFlags, String title) {
		AppListFragment fragment = new AppListFragment();
		fragment.appType = typeFlag;
		fragment.excludeTypes = excludeFlags;
		fragment.title = title;
		return fragment;
	}

	/**
	 * Uses the argument bundle, which the setArguments override below reads back into appType and
	 * title.
	 */
	public static AppListFragment newTitledInstance(int typeFlag, String title) {
		AppListFragment fragment = new AppListFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("app_type", typeFlag);
		bundle.putString("title", title);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Sends a hidden-updates change for the app's package. The call is skipped silently when the
	 * service is not connected, and a remote failure is only printed.
	 */
	private void setAppFlags(AppInfo2 item, int flags) {
		if (mAppContext.getWorkService() != null) {
			try {
				mAppContext.getWorkService().changeHiddenUpdates(item.getPackageName(), flags);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets or clears one app flag bit in the service, such as 16, 512 or 2048 from the context
	 * menu. Like setAppFlags, it does nothing without a connected service.
	 */
	private void setAppFlagsChecked(AppInfo2 item, boolean checked, int flags) {
		if (mAppContext.getWorkService() != null) {
			try {
				mAppContext.getWorkService().setAppFlag(item.getPackageName(), checked, flags);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses the current appType, so it must run before appType changes, as onClick does, or the old
	 * registration would stay.
	 */
	private void unregisterWorkCallback() {
		try {
			log("Unregister WorkService app callback : " + AppInfo2.flagName(appType));
			if (mAppContext.getWorkService() != null) {
				mAppContext.getWorkService().unregisterAppCallback(appType, workCallback);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Returns null for an out-of-range position instead of throwing.
	 */
	@Override
	protected ListItem getItemAt(int position) {
		if (position >= 0 && position < appList.size()) {
			return appList.getItem(position);
		}
		return null;
	}

	/**
	 * menuFlags is tested as a bitmask: bit 2 adds icons and pins actions to the bar, bit 1
	 * switches the hide entry to its in/out wording. A null item means the action applies to the
	 * selected items.
	 */
	@Override
	protected void prepareContextMenu(final Menu menu, ListItem listItem, int menuFlags) {
		// Any non-AppInfo2 item becomes null, which selects the actions that apply to all selected
		// items.
		final AppInfo2 item = listItem != null && listItem instanceof AppInfo2 ? (AppInfo2) listItem : null;
		// The menu mode is this page's appType.
		int mode = getSelectionFlags();
		if (item != null && item.isMarketOnly()) {
			MenuItem menuItem = menu.add(0, R.id.menu_run, 0, R.string.menu_app_run);
			MenuItemCompat.setShowAsAction(
					menuItem.setIcon(
							(menuFlags & 2) != 0 ? (isLightTheme() ? R.drawable.ic_menu_launch_dark
									: R.drawable.ic_menu_launch)
									: 0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

								@Override
								public boolean onMenuItemClick(MenuItem clickedItem) {
									Intent intent = getActivity().getPackageManager()
											.getLaunchIntentForPackage(item.getPackageName());
									if (intent != null) {
										startActivity(intent);
									}
									return true;
								}
							}),
					(menuFlags & 2) != 0 ? MenuItemCompat.SHOW_AS_ACTION_ALWAYS : MenuItemCompat.SHOW_AS_ACTION_NEVER);
		}
		// The remaining per-item entries apply only to market-only apps.
		if (item != null && item.isMarketOnly()) {
			if (item.hasPackageName() && !item.isHiddenFlag()) {
				MenuItem menuItem = menu.add(0, R.id.menu_uninstall, 0,
						R.string.menu_uninstall);
				MenuItemCompat.setShowAsAction(
						menuItem.setIcon(
								(menuFlags & 2) != 0 ? (
										isLightTheme()
										? R.drawable.ic_menu_delete_dark
										: R.drawable.ic_menu_delete) : 0)
								.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem clickedItem) {
										startActivity(new Intent(Intent.ACTION_DELETE,
												Uri.fromParts("package", item.getPackageName(),
														null)));
										return true;
									}
								}),
						(menuFlags & 2) != 0 ? MenuItemCompat.SHOW_AS_ACTION_ALWAYS
								: MenuItemCompat.SHOW_AS_ACTION_NEVER);
			}
			// Offers a retry through the service when the app's best link differs and it already
			// has a count.
			if (item.hasDifferentBestLink() && item.hasCount()) {
				menu.add(0, R.id.menu_unlink, 0, R.string.menu_app_unlink)
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem clickedItem) {
								if (mAppContext.getWorkService() != null) {
									try {
										mAppContext.getWorkService().retry(item.getPackageName());
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}
								return true;
							}
						});
			}
			// An app without a count can be linked by sending its package name to the service as a
			// link request.
			if (!item.hasCount()) {
				menu.add(0, R.id.menu_link, 0, R.string.menu_app_link) 
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem clickedItem) {
								onSearchTextChanged(item.getPackageName());
								return true;
							}
						});
			}

			// On page type 1, this entry links every listed package at once.
			if (mode == 1) {
				menu.add(0, R.id.menu_link_all, 0, R.string.menu_app_link_all)
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem clickedItem) {
								// Joins the package names of all PackageItems in display order
								// with "|", so packages a and b become "a|b", and sends the result
								// as one link request.
								StringBuilder builder = new StringBuilder();
								for (int i = 0, count = getItemCount(); i < count; i++) {
									ListItem listed = getItemAt(i);
									if (listed instanceof PackageItem) {
										builder.append(builder.length() > 0 ? "|" : "")
												.append(((PackageItem) listed).getPackageName());
									}
								}
								onSearchTextChanged(builder.toString());
								return true;
							}
						});
			}
		}
		// The hide entry needs at least one of the low three menu bits and a non-zero page type.
		if ((menuFlags & 7) != 0 && mode != 0) {
			if (item == null || (item.isMarketOnly() && item.isShownAsUpdate())) {
				// Page types with bit 0x10 set are the hidden pages, so there the entry starts
				// checked and its wording offers to bring apps back out.
				boolean hidden = (mode & 0x10) != 0;
				MenuItemCompat.setShowAsAction(
						menu.add(0, R.id.menu_hide_in, 0,
								(menuFlags & 1) == 0 ? R.string.menu_app_hidden
										: hidden ? R.string.menu_app_hide_out
										: R.string.menu_app_hide_in).setCheckable(true)
								.setChecked(hidden)
								.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem clickedItem) {
										// The clicked item's check state is the old one, so
										// passing its negation sets flag 16 to the new state.
										if (item != null) {
											if (item.isMarketOnly()) {
												setAppFlagsChecked(item, !clickedItem.isChecked(),
														16);
											}
										} else {
											// Each selected market-only app is undimmed and
											// deselected before its flag changes; updateActionMode
											// then runs once after the loop.
											for (ListItem selected : getSelectedItems().values()) {
												if (selected instanceof AppInfo2 && ((AppInfo2) selected).isMarketOnly()) {
													selected.setDimmed(false);
													toggleSelection(selected, false);
													setAppFlagsChecked((AppInfo2) selected,
															!clickedItem.isChecked(), 16);
												}
											}
											updateActionMode();
										}
										return true;
									}
								}),
						(menuFlags & 1) == 0 ? MenuItemCompat.SHOW_AS_ACTION_NEVER : MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			}
		}

		// The entries in this block need bit 2 or bit 4 of menuFlags and a single item.
		if ((menuFlags & 6) != 0) {
			if (item != null) {
				if (item.hasCount() && item.isMarketOnly()) {
					menu.add(0, R.id.menu_exists_links, 0, R.string.menu_exists_links)
							.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem clickedItem) {
									CatalogFragment catalogFragment = CatalogFragment.newInstance(
											null, null, item);
									setFragmentToActivity(catalogFragment, TAG);
									return true;
								}
							});
				}
				// Force-in toggles flag 512 and is offered only for apps that already carry the
				// hidden flag.
				if (item.isHiddenFlag()) {
					menu.add(0, R.id.menu_force_in, 0, R.string.menu_app_force_in).setCheckable(true)
							.setChecked(item.isHiddenOverride())
							.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem menuItem) {
									setAppFlagsChecked(item, !menuItem.isChecked(),
											512);
									return true;
								}
							});
				}
				if (mSettings.isGooglePlayEnabled()) {
					if (item.isMarketOnly() && item.isListed()) {
						menu.add(0, R.id.menu_force_market_update, 0,
								R.string.menu_app_force_market_update).setCheckable(true)
								.setChecked(item.isDebug())
								.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(final MenuItem menuItem) {
										// Turning the option on asks for confirmation first and
										// sets flag 2048 only on the positive button. Declining or
										// cancelling unchecks the entry again. Turning it off
										// applies at once.
										if (!menuItem.isChecked()) {
											MessageDialog dialog = MessageDialog.newInstance(getString(R.string.warning),
													getString(R.string.warning_force_market_update));
											dialog.setMessageTextSize(14);
											dialog.setListener(new MessageDialog.NoOpDialogListener() {
												@Override
												public void onPositiveClick(Bundle data) {
													setAppFlagsChecked(item, !menuItem.isChecked(),
															2048);
												}

												@Override
												public void onNegativeClick() {
													menuItem.setChecked(false);
												}

												@Override
												public void onCancelled() {
													menuItem.setChecked(false);
												}
											});

											dialog.show(getFragmentManager(), "Warning");
										} else {
											setAppFlagsChecked(item, !menuItem.isChecked(),
													2048);
										}
										return true;
									}
								});
					}
				}
				// Per-source hide entries appear on page types 32 and 64, or anywhere the setting
				// enables them.
				if (item.isMarketOnly()) {
					if (mode == 32 || mode == 64 || mSettings.isHideUpdatesMenuEnabled()) {
						if (mSettings.isGooglePlayEnabled()) {
							// The combined entry covers bits 1 and 2 (1 + 2 = 3), so it shows
							// checked only when both are hidden.
							menu.add(0, R.id.menu_hide_update_all, 0,
									R.string.menu_app_hide_update_all)
									.setCheckable(true)
									.setChecked(item.getHiddenUpdates() == 3)
									.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
										@Override
										public boolean onMenuItemClick(MenuItem menuItem) {
											// a negative value clears the given hidden-update bits, a positive one sets them
											setAppFlags(item, 3 * (menuItem.isChecked() ? -1 : 1));
											return true;
										}
									});
						}
						// Bit 1 of the hidden updates: checked clears it (-1) and unchecked sets
						// it (+1).
						menu.add(0, R.id.menu_hide_update_4pda, 0, R.string.menu_app_hide_update_4pda)
								.setCheckable(true)
								.setChecked((item.getHiddenUpdates() & 1) != 0)
								.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

									@Override
									public boolean onMenuItemClick(MenuItem menuItem) {
										setAppFlags(item, 1 * (menuItem.isChecked() ? -1 : 1));
										return true;
									}
								});
						if (mSettings.isGooglePlayEnabled()) {
							// Bit 2 of the hidden updates follows the same sign convention as the
							// entry above; it is offered only with the market setting enabled.
							menu.add(0, R.id.menu_hide_update_market, 0,
									R.string.menu_app_hide_update_market)
									.setCheckable(true)
									.setChecked(
											(item.getHiddenUpdates() & 2) != 0)
									.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

										@Override
										public boolean onMenuItemClick(MenuItem menuItem) {
											setAppFlags(item, 2 * (menuItem.isChecked() ? -1 : 1));
											return true;
										}
									});
						}
					}
				}
			}
		}
	}

	@Override
	protected void onItemClick(View v, ListItem listItem) {
        // An app with a count opens its description pager at that count; an app without one opens
        // the catalog for that app.
        if (listItem instanceof AppInfo2) {
            final AppInfo2 item = (AppInfo2) listItem;
            if (item.hasCount()) {
                setFragmentToActivity(DescriptionPagerFragment.newInstance(
                                item, item, item.getCount()
                        ), TAG
                );
            } else {
                setFragmentToActivity(CatalogFragment.newInstance(null, null, item), TAG);
            }
        }
	}

	@Override
	protected void setItemFilter(final ItemFilter<? super ListItem> filter) {
		appList.setFilter(filter);
	}

	public void setListener(AppListListener listener) {
		this.listener = listener;
	}

	@Override
	protected boolean isSelectable(ListItem item) {
		// Returns true when anything changed, combining the base result with the enable and
		// display-flag updates.
		boolean customized = super.isSelectable(item);
		if (item instanceof PackageItem) {
			// Outside selection mode every item is enabled; during selection only market-only
			// packages can be picked.
			customized |= item.setEnabled(!isSelectionMode() || ((PackageItem)item).isMarketOnly());
			// The service's own apps (AppInfo2) keep their link type in these bits: setting the
			// display flags on them would move every listed app to one page.
			if (!(item instanceof AppInfo2))
				customized |= ((PackageItem)item).setDisplayFlags(mSettings.getDisplayFlags());
		}
		return customized;
	}

	@Override
	protected void onSearch(String text) {
		appList.applyFilter(text);
		refreshAdapter();
	}

	public AppInfoRecyclerAdapter getAppAdapter() {
		if (adapter == null) {
			// The list mode is set from the page type only once, just before the adapter is first
			// built.
			appList.setMode(getSelectionFlags());
			adapter = new AppInfoRecyclerAdapter(getActivity(),	appList, getTitle(), getSelectionFlags());
		}
		return adapter;
	}

	/**
	 * Despite the search name, this sends the text to the service as a link request; the link menu
	 * entries also reuse it.
	 */
	@Override
	protected void onSearchTextChanged(String text) {
		if (mAppContext.getWorkService() != null) {
			try {
				mAppContext.getWorkService().linkApps(text);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected boolean canRemoveItem(ListItem item) {
		boolean removes = super.canRemoveItem(item);
		if (item != null) {
			// Also allows removal when the list's filter test on the item's key returns true.
			removes |= appList.tryFilter(item.describe(), false);
		}
		return removes;
	}

	@Override
	protected int getItemCount() {
		return appList.size();
	}

	@Override
	protected int getSelectionFlags() {
		return appType;
	}

	@Override
	protected void onSelectionStarted() {
		super.onSelectionStarted();
		if (listener != null) {
			listener.onSelectionModeChanged(true);
		}
	}

	@Override
	protected void onSelectionEnded() {
		super.onSelectionEnded();
		if (listener != null) {
			listener.onSelectionModeChanged(false);
		}
	}

	@Override
	public void onWorkServiceConnected() {
		// Type 0 pages (for example, built from arguments missing "app_type") never register.
		if (appType > 0) {
			try {
				log("Register WorkService callback : " + AppInfo2.flagName(appType));
				// The register call's return value becomes the initial refreshing state.
				setRefreshing(mAppContext.getWorkService().registerAppCallback(appType, workCallback));
				// Fetches the badge once at registration and pushes it to the listener, since
				// later updates arrive only through onPageBadgeChanged.
				pageBadge = mAppContext.getWorkService().getAppCount(appType);
				if (listener != null) {
					listener.onBadgeChanged(appType, pageBadge);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The service drives this page through this callback. Single-item updates are staged in two
	 * lists and applied together on commit.
	 */
	private WorkServiceCallback workCallback = new WorkServiceCallback() {
		// Both lists are guarded by the lock on removals, since onAppInfoUpdated stages items on
		// its caller's thread while the commit runs on the UI thread.
		private List<AppInfo2> removals = new ArrayList<>();
		private List<AppInfo2> additions = new ArrayList<>();

		@Override
		public int getExcludeTypes() {
			return excludeTypes;
		}

		@Override
		public void onPageBadgeChanged(int count) {
			// The listener is notified only when the count actually changes.
			if (pageBadge != count) {
				pageBadge = count;
				if (listener != null) {
					listener.onBadgeChanged(appType, pageBadge);
				}
			}
		}
		
		@Override
		public void onAppListUpdated(final List<AppInfo2> apps) {
			// The whole list is replaced on the UI thread; a null list is logged as size 0.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					log("updateAppList(" + (apps != null ? apps.size() : 0) + ")");
					appList.updateItems(apps); 
					updateSelectionState();
					refreshAdapter();
				}
			});
		}

		@Override
		public void onUpdatesStarted() {
		}

		@Override
		public void onAppInfoUpdated(AppInfo2 item) {
			log("updateAppInfo(" + item + ")");
			synchronized (removals) {
				// An item that no longer matches appType and excludeTypes is queued for removal,
				// and any matching item is queued to be added or replaced.
				if (!item.hasFlags(appType, excludeTypes)) {
					removals.add(item);
				} else {
					additions.add(item);
				}
			}
		}

		@Override
		public void onRefreshingChanged(boolean isRefreshing) {
			setRefreshing(isRefreshing);
		}
		
		@Override
		public void onUpdatesCommitted() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppListFragment.this.log("commitUpdates()");
					boolean shouldAnimate = false;
					// Removals are applied before additions, so an item queued in both lists in
					// one batch ends up present.
					synchronized (removals) {
						for (int i = 0; i < removals.size(); i++) {
							appList.remove(removals.get(i).describe());
							shouldAnimate = true;
						}
						for (int i = 0; i < additions.size(); i++) {
							AppInfo2 item = additions.get(i);
							// Sets the item's enabled state for the current selection mode before
							// it joins the list.
							isSelectable(item);
							appList.addItem(item.describe(), item);
							shouldAnimate = true;
						}
						removals.clear();
						additions.clear();
					}
	
					// Redraws only if the batch held at least one change.
					if (shouldAnimate) {
						refreshAdapter();
					}
				}
			});
		}
	};

	@Override
	protected void clearSuggestions() {
		appList.clearFilter();
		refreshAdapter();
	}

	@Override
	public String getLocalTag() {
		return TAG;
	}

	@Override
	public int getPageBadge() {
		return pageBadge;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public RecyclerView.Adapter createAdapter() {
		return getAppAdapter();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mAppContext != null && mAppContext.getWorkService() != null) {
			onWorkServiceConnected();
		}
	}

	@Override
	public void onClick(View v) {
		if (v instanceof ToggleButton) {
			// The toggle switches between page types 64 (checked) and 32. The old registration is
			// dropped first, then the page registers again under the new type.
			unregisterWorkCallback();
			if (((ToggleButton) v).isChecked()) {
				appType = 64;
			} else {
				appType = 32;
			}
			onWorkServiceConnected();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppContext.addCallback(this);
		mSettings.addListener(this);
	}

	@Override
	public boolean onCreateCustomOptionsMenu(SupportMenu menu, SupportMenuInflater inflater) {
		// In page mode no extra menu is added. Type 32 pages get the extra menu, whose action view
		// sends its clicks to onClick.
		if (!isPageMode()) {
			if (appType == 32) {
				inflater.inflate(R.menu.menu_available_updates_ext, menu);
				((SupportMenuItem) menu.findItem(R.id.menu_available_updates_all)).getActionView()
						.setOnClickListener(this);
			}
		} else
			return false;
		return true;
	}

	@Override
	public boolean onCreateCustomSplitActionMenu(SupportMenu menu, SupportMenuInflater inflater) {
		return !isPageMode();
	}

	@Override
	public void onDestroy() {
		// Listeners and the service callback are detached before the list and adapter are emptied,
		// so no late update refills them.
		mSettings.removeListener(this);
		super.onDestroy();
		mAppContext.removeCallback(this);
		unregisterWorkCallback();
		appList.applyMode();
		appList.clear();
		if (adapter != null) {
			adapter.clearItems();
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The restore keys are "appType" and the others, which differ from the argument key
		// "app_type".
		appType = savedInstanceState.getInt("appType");
		title = savedInstanceState.getString("title");
		excludeTypes = savedInstanceState.getInt("excludeTypes");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("appType", appType);
		outState.putString("title", title);
		outState.putInt("excludeTypes", excludeTypes);
	}

	@Override
	public void onSharedPreferenceChanged(String key) {
		super.onSharedPreferenceChanged(key);
		try {
			if ("app_sorting".equals(key)) {
				// A sorting change is applied on the UI thread, because sortComparator reads the
				// setting on every comparison.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						appList.sort();
						refreshAdapter();
					}
				});
			}
			if ("ui_use_context_menu".equals(key)) {
				refreshAdapter();
			}
			if ("ui_color_icon".equals(key)) {
				updateSelectionState();
			}

			if ("full_version".equals(key)) {
				refreshAdapter();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		if (args != null) {
			// A missing key yields 0 for appType and null for title.
			appType = args.getInt("app_type");
			title = args.getString("title");
		}
	}

	/**
	 * Receives selection mode changes and badge counts per page type.
	 */
	public interface AppListListener {
		void onSelectionModeChanged(boolean active);
		void onBadgeChanged(int pageType, int pageBadge);
	}

}
