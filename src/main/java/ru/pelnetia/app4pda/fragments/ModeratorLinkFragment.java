/*
 * Shows moderation links for an app or package from moderators.php and lets a moderator block,
 * unblock, force, hide or open related link lists. The base fragment drives loading: onPageStart
 * resets state and, on the first page, places the linked item and a header on top;
 * configureRequest builds each page query; and parseItem turns rows into headers or LinkerItem
 * rows. checkedCount is shared by parsing, the block reply, the "checked" action and child
 * listeners. It is compared with getItemCount() to switch the check menu item to done and to fire
 * completionListener. Rows opened from the menu get a nested instance whose listeners write status
 * back into the originating row.
 */
package ru.pelnetia.app4pda.fragments;

import android.os.Bundle;
import android.support.v4.internal.view.SupportMenu;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.internal.view.SupportMenuInflater;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.HttpHelper.EmptyJsonListener;
import ru.pelnetia.app4pda.backup.HttpHelper.HttpRequest;
import ru.pelnetia.app4pda.dialog.MessageDialog;
import ru.pelnetia.app4pda.dialog.MessageDialog.NoOpDialogListener;
import ru.pelnetia.app4pda.fragments.base.BaseRemoteAppFragment;
import ru.pelnetia.app4pda.items.AppItem;
import ru.pelnetia.app4pda.items.DigestItem;
import ru.pelnetia.app4pda.items.LinkerItem;
import ru.pelnetia.app4pda.items.ListItem;
import ru.pelnetia.app4pda.items.PackageOwner;

public class ModeratorLinkFragment extends BaseRemoteAppFragment {

	/**
	 * The app or package whose links are listed. With null, no filter is sent and no top rows are
	 * added. Saved as "linked_info".
	 */
	private ListItem linkedItem;
	/**
	 * Every row parseItem returned since the first page began, headers included; the "checked"
	 * action walks it. The top rows added in onPageStart are not in it.
	 */
	private List<ListItem> parsedItems = new ArrayList<ListItem>();
	/**
	 * Rows counted as checked: each search header, each LinkerItem already linked when parsed, the
	 * two top rows from onPageStart, and each row whose setLinkStatus(true) later returns true.
	 * When it equals getItemCount() the list is complete.
	 */
	private int checkedCount;

    /**
     * Set by a parent instance through the setters below; either may stay null, and each call site
     * checks for that.
     */
    private LinkChangeListener linkChangeListener;
    private CompletionListener completionListener;


    public static ModeratorLinkFragment newInstance(ListItem linkedItem) {
        ModeratorLinkFragment fragment = new ModeratorLinkFragment();
        fragment.linkedItem = linkedItem;
        return fragment;
    }

	@Override
	public void configureRequest(HttpRequest req) {
		req.setScriptName("moderators.php");
		req.addParam("action", "get");
		// A package name filters by package; otherwise getCount() is sent as app_url. Any other
		// linked item sends no filter.
		if (linkedItem != null && linkedItem instanceof PackageOwner) {
			if (((PackageOwner) linkedItem).hasPackageName())
				req.addParam("package", ((PackageOwner) linkedItem).getPackageName());
			else
				req.addParam("app_url", linkedItem.getCount());
		}
	}

	public void setLinkChangeListener(LinkChangeListener listener) {
		this.linkChangeListener = listener;
	}

	public void setCompletionListener(CompletionListener listener) {
		this.completionListener = listener;
	}

	@Override
	public ListItem parseItem(JSONObject json) {
		ListItem item;
		// A search_header object becomes a type-11 section header and is counted as checked at
		// once, so headers do not keep the list from completing.
		if (json.has("search_header")) {
			String datetime = json.optString("search_header");
			item = new DigestItem(datetime, 11);
			checkedCount ++;
		} else {
			item = new LinkerItem();
			item.readJson(json);
			// Display mode 0 when the list is filtered by package name, 1 when it is filtered by
			// getCount().
			if (linkedItem != null && linkedItem instanceof PackageOwner) {
				((LinkerItem) item).setDisplayMode(((PackageOwner) linkedItem).hasPackageName() ? 0 : 1);
			}
			// A row that is already linked counts as checked from the start.
			checkedCount += ((LinkerItem) item).isLinked() ? 1 : 0;
		}
		parsedItems.add(item);
		return item;
	}

	/**
	 * Replaces the selection with this one row.
	 */
	private void selectSingle(LinkerItem link) {
		clearSelection();
		toggleSelection(link, true);
	}

	/**
	 * Blocks or unblocks links on the server. With a row, it first makes that row the only
	 * selection; with null (the selection menu), it acts on whatever is selected. Selected rows
	 * are disabled while the request is out and re-enabled on both reply and error.
	 */
	private void setLinkBlocked(LinkerItem link, final boolean blocked) {
		if (link != null)
			selectSingle(link);

		for (ListItem listItem : getSelectedItems().values())
			listItem.setEnabled(false);
		refreshAdapter();

		setSupportProgressBarIndeterminateVisibility(true);
		HttpRequest req = new HttpRequest(getActivity());
		req.setScriptName("moderators.php");
		req.addParam("action", blocked ? "block" : "unblock");
		// One "links" post value per selected link, as "getCount():getTargetName()".
		for (int i = 0; i < getSelectedItems().size(); i++) {
			ListItem listItem = getSelectedItems().getAt(i);
			if (listItem != null && listItem instanceof LinkerItem)
				req.addPostParam("links", listItem.getCount() + ":" + ((LinkerItem) listItem).getTargetName());
		}

		// Both callbacks switch to the UI thread before touching rows, the menu or the progress
		// bar.
		requester.requestJson(req, new EmptyJsonListener() {
			@Override
			public void onResponse(JSONObject json) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < getSelectedItems().size(); i++) {
							ListItem listItem = getSelectedItems().getAt(i);
							if (listItem != null && listItem instanceof LinkerItem) {
								LinkerItem link = (LinkerItem) listItem;
                                link.setBlocked(blocked);
								if (linkChangeListener != null)
									linkChangeListener.onLinkChanged(link.getCount(), link.getTargetName(), blocked);
                                // A row is counted only when setLinkStatus(true) returns true.
                                // Reaching getItemCount() tells the parent that this list is done.
                                if (link.setLinkStatus(true)) {
                                    checkedCount++;
                                    invalidateCustomOptionsMenu();
                                    if (checkedCount == getItemCount() && completionListener != null)
                                        completionListener.onComplete();
                                }
                            }
						}

						for (ListItem listItem : getSelectedItems().values())
							listItem.setEnabled(true);
						// Action mode closes only on success; on error the selection stays, so the
						// action can be repeated.
						finishActionMode();
						refreshAdapter();
						setSupportProgressBarIndeterminateVisibility(false);
					}
				});
			}

			@Override
			public void onErrors(JSONArray json) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (ListItem listItem : getSelectedItems().values())
							listItem.setEnabled(true);
						refreshAdapter();
						setSupportProgressBarIndeterminateVisibility(false);
					}
				});
			}
		});
	}

	/**
	 * Adds or deletes the forced link for one row, sending getCount() as app_url and
	 * getTargetName() as package. Link type 64 marks a forced link.
	 */
	private void setLinkForced(final LinkerItem link, final boolean forced) {
		setSupportProgressBarIndeterminateVisibility(true);

		HttpRequest req = new HttpRequest(getActivity());
		req.setScriptName("moderators.php");
		req.addParam("action", forced ? "add" : "del");
		req.addParam("app_url", link.getCount());
		req.addParam("package", link.getTargetName());

		requester.requestJson(req, new EmptyJsonListener() {
			@Override
			public void onResponse(JSONObject json) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The local flag changes only when the reply carries a non-null object;
						// the progress bar is hidden in both cases.
						if (json != null) {
							if (forced) {
								link.addLinkType(64);
							} else {
								link.removeLinkType(64);
							}
							refreshAdapter();
						}

						setSupportProgressBarIndeterminateVisibility(false);
					}
				});
			}

			@Override
			public void onErrors(JSONArray json) {
				setSupportProgressBarIndeterminateVisibility(false);
			}
		});

	}

	@Override
	protected boolean populateMenu(Menu menu, final ListItem listItem, int menuFlags) {
		if (listItem != null && menu instanceof ContextMenu) {
			if (listItem instanceof LinkerItem)
                ((ContextMenu) menu).setHeaderIcon(mImageLoader.getIcon(((LinkerItem) listItem).getTargetName()));
			((ContextMenu) menu).setHeaderTitle(listItem.getTitleText());
		}

		// A null selection is never cast. A row that is not a LinkerItem gets only the info entry.
		if (listItem == null || listItem instanceof LinkerItem) {
			// Block is hidden for a row that is already blocked or that carries forced link type
			// 64.
			if ((listItem == null || !((LinkerItem) listItem).isBlocked()) && (listItem == null || !((LinkerItem) listItem).hasLinkType(64))) {
				menu.add(getString(R.string.menu_link_block))
						.setIcon(listItem == null ? R.drawable.ic_menu_lock : 0)
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem clickedItem) {
								String message = getString(R.string.menu_link_block_message);
								MessageDialog dialog = MessageDialog.newInstance(clickedItem.getTitle(), message);
								dialog.setListener(new NoOpDialogListener() {

									@Override
									public void onPositiveClick(Bundle state) {
										setLinkBlocked((LinkerItem) listItem, true);
									}
								});
								dialog.show(getFragmentManager(), "ModeratorLinkDialog");

								return true;
							}
						});
			}

			if (listItem == null || ((LinkerItem) listItem).isBlocked()) {
				menu.add(getString(R.string.menu_link_unblock))
						.setIcon(listItem == null ? R.drawable.ic_menu_unlock : 0)
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem clickedItem) {
								String message = getString(R.string.menu_link_unblock_message);
								MessageDialog dialog = MessageDialog.newInstance(clickedItem.getTitle(), message);
								dialog.setListener(new NoOpDialogListener() {

									@Override
									public void onPositiveClick(Bundle state) {
										setLinkBlocked((LinkerItem) listItem, false);
									}
								});
								dialog.show(getFragmentManager(), "ModeratorLinkDialog");

								return true;
							}
						});
			}
		}

		// Force and unforce are offered only for single unblocked rows, and link type 64 decides
		// which of the two appears.
		if (listItem instanceof LinkerItem) {
			if (!((LinkerItem) listItem).isBlocked()) {
				if (((LinkerItem) listItem).hasLinkType(64)) {
					menu.add(getString(R.string.menu_unforce_link))
							.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem clickedItem) {
									String message = getString(R.string.menu_unforce_link_message);
									MessageDialog dialog = MessageDialog.newInstance(clickedItem.getTitle(), message);
									dialog.setListener(new NoOpDialogListener() {
										@Override
										public void onPositiveClick(Bundle state) {
											setLinkForced((LinkerItem) listItem, false);
										}
									});
									dialog.show(getFragmentManager(), "ModeratorLinkDialog");

									return true;
								}
							});
				} else {
					menu.add(getString(R.string.menu_force_link))
							.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

								@Override
								public boolean onMenuItemClick(MenuItem clickedItem) {
									String message = getString(R.string.menu_force_link_message);
									MessageDialog dialog = MessageDialog.newInstance(clickedItem.getTitle(), message);
									dialog.setListener(new NoOpDialogListener() {

										@Override
										public void onPositiveClick(Bundle state) {
											setLinkForced((LinkerItem) listItem, true);
										}
									});
									dialog.show(getFragmentManager(), "ModeratorLinkDialog");

									return true;
								}

							});
				}
			}
            if (mSettings.isAdmin()) {
                // App entries appear only when the linked item's getCount() is 0. Link type 1024
                // selects unhide over hide.
                if (linkedItem != null && linkedItem.getCount() == 0) {
                    if (((LinkerItem) listItem).hasLinkType(1024)) {
                        menu.add(getString(R.string.menu_app_unhide))
                                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem clickedItem) {
                                        String message = getString(R.string.menu_app_unhide_message);
                                        MessageDialog dialog = MessageDialog.newInstance(clickedItem.getTitle(), message);
                                        dialog.setListener(new NoOpDialogListener() {

                                            @Override
                                            public void onPositiveClick(Bundle state) {
                                                setHidden((LinkerItem) listItem, false);
                                            }
                                        });
                                        dialog.show(getFragmentManager(), "ModeratorLinkDialog");

                                        return true;
                                    }
                                });
                    } else {
                        menu.add(getString(R.string.menu_app_hide))
                                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem clickedItem) {
                                        String message = getString(R.string.menu_app_hide_message);
                                        MessageDialog dialog = MessageDialog.newInstance(clickedItem.getTitle(), message);
                                        dialog.setListener(new NoOpDialogListener() {

                                            @Override
                                            public void onPositiveClick(Bundle state) {
                                                setHidden((LinkerItem) listItem, true);
                                            }
                                        });
                                        dialog.show(getFragmentManager(), "ModeratorLinkDialog");

                                        return true;
                                    }
                                });
                    }

                    menu.add(0, R.id.menu_links_by_app_id, 0, getString(R.string.menu_links_by_app_id))
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // Opens a nested list for this row built from toCard(). Its
                                    // CountListener and LinkStateListener carry completion and
                                    // block changes back into this row.
                                    ModeratorLinkFragment fragment = ModeratorLinkFragment.newInstance(((LinkerItem) listItem).toCard());
                                    fragment.setCompletionListener(new CountListener(listItem));
                                    fragment.setLinkChangeListener(new LinkStateListener(listItem));
                                    setFragmentToActivity(fragment, "LinkerFragment");
                                    return true;
                                }
                            });
                }

                // Offered only when the linked item is a PackageOwner with no package name; it
                // reopens the row with toCardWithMarket().
                if (linkedItem != null && linkedItem instanceof PackageOwner && ((PackageOwner) linkedItem).getPackageName() == null) {
                    menu.add(0, R.id.menu_links_by_package_name, 0, getString(R.string.menu_links_by_package_name))
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    ModeratorLinkFragment fragment = ModeratorLinkFragment.newInstance(((LinkerItem) listItem).toCardWithMarket());
                                    fragment.setCompletionListener(new CountListener(listItem));
                                    fragment.setLinkChangeListener(new LinkStateListener(listItem));
                                    setFragmentToActivity(fragment, "LinkerFragment");
                                    return true;
                                }
                            });
                }

            }
		}

		// A single row gets an info dialog showing its label; a selection gets select-all instead.
		if (listItem != null)
			menu.add(R.string.menu_info).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					MessageDialog dialog = MessageDialog.newInstance(menuItem.getTitle(), listItem.getLabel());
					dialog.setMessageTextSize(14);
					dialog.show(getFragmentManager(), "info");
					return true;
				}
			});
		else
			MenuItemCompat.setShowAsAction(menu.add(0, R.id.menu_select_all, 0, R.string.menu_select_all)
					.setIcon(R.drawable.ic_menu_select_all)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem menuItem) {
							selectAll();
							return true;
						}
					}), MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return menu.hasVisibleItems();

	}

	@Override
	public void onPageLoaded(int count) {
		invalidateCustomOptionsMenu();
	}

	@Override
	public String getLocalTag() {
		return "LinkerFragment";
	}

	@Override
	public String getTitle() {
		return getString(R.string.moderate);
	}

	@Override
	protected void onPageStart() {
		super.onPageStart();

		// A page of 0 or less starts over: parsed rows and the count are cleared before new rows
		// arrive.
		if (getPage() <= 0) {
			parsedItems.clear();
			checkedCount = 0;
		}

		// The linked item and a header are placed on top of the list when its first page loads.
		if (getPage() <= 0 && linkedItem != null && linkedItem instanceof PackageOwner) {
			List<ListItem> items = new ArrayList<ListItem>();
			items.add(linkedItem);

			if (((PackageOwner) linkedItem).hasPackageName()) {
				items.add(new DigestItem(getString(R.string.moderate_linked_topic), 11));
			} else {
				items.add(new DigestItem(getString(R.string.moderate_linked_app), 11));
			}
			// The linked item and its header count as checked, so they do not hold the list short
			// of complete.
			checkedCount = 2;
			replaceItems(items);
		}
	}

	@Override
	public boolean onCreateCustomOptionsMenu(SupportMenu menu, SupportMenuInflater inflater) {
		inflater.inflate(R.menu.menu_moderators_ext, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// After confirmation, sends the "checked" action for the linked item. On a non-null reply,
		// the check item turns done and disabled, the parent is notified, and every parsed row is
		// marked linked. Only rows whose setLinkStatus(true) returns true add to the count.
		case R.id.menu_moderators_check: {
            String message = getString(R.string.menu_checked_message);
            MessageDialog dialog = MessageDialog.newInstance(getTitle(), message);
            dialog.setListener(new NoOpDialogListener() {
                @Override
                public void onPositiveClick(Bundle state) {
                    setSupportProgressBarIndeterminateVisibility(true);
                    HttpRequest req = new HttpRequest(getActivity());
					req.setScriptName("moderators.php");
					req.addParam("action", "checked");
                    // Package name when present, otherwise getCount() as app_url, as in
                    // configureRequest.
                    if (linkedItem != null && linkedItem instanceof PackageOwner && ((PackageOwner) linkedItem).hasPackageName())
                         req.addParam("package", ((PackageOwner) linkedItem).getPackageName());
                    else req.addParam("app_url", linkedItem.getCount());

					requester.requestJson(req, new EmptyJsonListener() {
						@Override
						public void onResponse(JSONObject json) {
							if (json != null) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
                                        // item is the menu item that opened the dialog, captured
                                        // from the enclosing method.
                                        item.setIcon(R.drawable.ic_done_all);
                                        item.setEnabled(false);

                                        if (completionListener != null)
                                            completionListener.onComplete();

                                        for (int i = 0; i < parsedItems.size(); i++) {
                                            ListItem listItem = parsedItems.get(i);
                                            if (listItem instanceof LinkerItem && ((LinkerItem) listItem).setLinkStatus(true))
                                                checkedCount++;
                                        }
                                        refreshAdapter();

									}
								});
							}
							// Hidden whether the reply was null or not.
							setSupportProgressBarIndeterminateVisibility(false);
						}

						@Override
						public void onErrors(JSONArray json) {
							setSupportProgressBarIndeterminateVisibility(false);
						}
					});
				}
			});
			dialog.show(getFragmentManager(), "CheckDialog");
			break;
		}
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onPrepareCustomOptionsMenu(SupportMenu menu) {
		super.onPrepareCustomOptionsMenu(menu);

		// The item is hidden when there are no rows. Example: linked item, header and three rows
		// with one linked give size 5 and checkedCount 3, so the item shows ic_done and is
		// enabled. Once the other two rows are marked, the count reaches 5 and the item shows
		// ic_done_all and is disabled.
		MenuItem item = menu.findItem(R.id.menu_moderators_check);
		if (item != null) {
			int size = getItemCount();
			item.setVisible(size > 0);
			item.setIcon(checkedCount == size ? R.drawable.ic_done_all : R.drawable.ic_done);
			item.setEnabled(checkedCount == size ? false : true);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the linked item written in onSaveInstanceState, so the filter and top rows
		// survive recreation.
		linkedItem = savedInstanceState.getParcelable("linked_info");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("linked_info", linkedItem);
	}

    public interface LinkChangeListener {
        /**
         * appId and packageName are compared with the row's getCount() and getTargetName(); both
         * must match.
         */
        void onLinkChanged(int appId, String packageName, boolean blocked);
    }

    /**
     * Fired when every row of a list counts as checked, or directly when the "checked" action
     * succeeds.
     */
    public interface CompletionListener {
        void onComplete();
    }

    /**
     * Given to a nested list. When that list completes, the row it was opened from is marked
     * linked. If that adds to checkedCount, the menu is refreshed and this list may complete in
     * turn, so completion climbs up through the nested lists.
     */
    private class CountListener implements CompletionListener {
        private final ListItem linkItem;

        private CountListener(ListItem linkItem) {
            this.linkItem = linkItem;
        }

        @Override
        public void onComplete() {
            if (linkItem != null && linkItem instanceof LinkerItem && ((LinkerItem) linkItem).setLinkStatus(true)) {
                checkedCount++;
                invalidateCustomOptionsMenu();
                if (checkedCount == getItemCount() && completionListener != null)
                    completionListener.onComplete();
            }
        }
    }

    /**
     * Given to a nested list; copies its block changes onto the row it was opened from and ignores
     * changes for other links.
     */
    private class LinkStateListener implements LinkChangeListener {
        private final ListItem linkItem;

        private LinkStateListener(ListItem linkItem) {
            this.linkItem = linkItem;
        }

        @Override
        public void onLinkChanged(int appId, String packageName, boolean blocked) {
            if (linkItem != null && linkItem instanceof LinkerItem
                    && appId == linkItem.getCount() && packageName.equals(((LinkerItem) linkItem).getTargetName()))
                ((LinkerItem) linkItem).setBlocked(blocked);
        }
    }
}
