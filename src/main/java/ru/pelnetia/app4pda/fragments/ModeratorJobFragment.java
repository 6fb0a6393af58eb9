/*
 * Shows one page of moderator complaints loaded from moderators.php and lets the moderator act on
 * each of them. Each request carries the account email, the sort mode, the current extMode, and
 * this page's app type and hidden flag; every returned JSON row becomes a ComplaintItem. Tapping a
 * complaint opens a ModeratorLinkFragment. Context-menu actions first ask for confirmation, then
 * send a "checked", "hidden" or "unhidden" request, keeping the item disabled until the reply
 * arrives. extMode survives recreation and a toggle negates it and reloads; a registered
 * OnJobChangedListener is told after each page load and after each startSelection that returns
 * true.
 */
package ru.pelnetia.app4pda.fragments;

import android.os.Bundle;
import android.support.v4.internal.view.SupportMenu;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v7.internal.view.SupportMenuInflater;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ToggleButton;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.dialog.MessageDialog;
import ru.pelnetia.app4pda.fragments.base.BaseRemoteAppFragment;
import ru.pelnetia.app4pda.items.ComplaintItem;
import ru.pelnetia.app4pda.items.ListItem;
import ru.pelnetia.app4pda.backup.HttpHelper.EmptyJsonListener;
import ru.pelnetia.app4pda.backup.HttpHelper.HttpRequest;

public class ModeratorJobFragment extends BaseRemoteAppFragment {

	/**
	 * Set through setJobListener by the hosting pager; it may stay null, so every use checks it
	 * first.
	 */
	private OnJobChangedListener jobListener;
	private String title;
	private int appType;
	private boolean hidden;
	private final String localTag = "ModeratorJobFragment";
	/**
	 * Sent as "ext" with every request from this fragment. It starts at 1 and the toggle negates
	 * it. Its sign and its absolute value choose the card type, the completion handling and which
	 * parameters the checked request carries.
	 */
	private int extMode = 1;


	/**
	 * The values go both into the fields and into the arguments bundle. The fields serve this
	 * fresh instance, and onCreate reads the bundle back when the system recreates the fragment
	 * without calling this factory.
	 */
	public static ModeratorJobFragment newInstance(String title, int appType, boolean hidden) {
		ModeratorJobFragment f = new ModeratorJobFragment();
		f.title = title;
		f.appType = appType;
		f.hidden = hidden;
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putInt("app_type", appType);
		args.putBoolean("hidden", hidden);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			title = args.getString("title");
			appType = args.getInt("app_type");
			hidden = args.getBoolean("hidden");
		}
	}

	/**
	 * The email, action, ext and sorting travel as plain parameters, while app_type and hidden (as
	 * 1 or 0) go as POST parameters. So each of the pager's pages asks for its own type, in the
	 * order chosen in settings.
	 */
	@Override
	public void configureRequest(HttpRequest request) {
		request.setScriptName("moderators.php");
		request.addParam("email", mSettings.getGoogleAccountEmail());
		request.addParam("action", "get");
		request.addParam("ext", extMode);
		request.addParam("sorting", mSettings.getSortMode());
		request.addPostParam("app_type", appType);
		request.addPostParam("hidden", hidden ? 1 : 0);
	}

	public void setJobListener(final OnJobChangedListener listener) {
		this.jobListener = listener;
	}

	@Override
	public ListItem parseItem(JSONObject data) {
		ComplaintItem complaint = new ComplaintItem();
		complaint.readJson(data);
		return complaint;
	}

	@Override
	protected void openItem(final View view, final ListItem item) {
		if (item instanceof ComplaintItem) {
			// When the absolute value of extMode is 3 the complaint becomes a plain card;
			// otherwise it becomes the card with market data. With the starting value 1, or -1
			// after a toggle, it is the market card.
			final ModeratorLinkFragment linkFragment = ModeratorLinkFragment
					.newInstance(
							Math.abs(extMode) == 3 ? ((ComplaintItem) item)
									.toCard()
									: ((ComplaintItem) item)
											.toCardWithMarket());
			// The completion listener is attached only when the absolute value of extMode is not
			// 1. With 1 or -1, finishing the link fragment changes nothing in this list.
			if (Math.abs(extMode) != 1)
				linkFragment
						.setCompletionListener(new ModeratorLinkFragment.CompletionListener() {
							@Override
							public void onComplete() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// extMode of 1, zero or negative marks the complaint as
										// taken by the current account and redraws. Any other
										// positive mode passes the item through startSelection and
										// redraws only if that returns true, which also notifies
										// jobListener.
										if (extMode == 1 || extMode <= 0) {
											((ComplaintItem) item)
													.setModerator(mSettings
															.getGoogleAccountEmail());
											refreshAdapter();
										} else if (startSelection(item))
											refreshAdapter();
									}
								});
							}
						});

			setFragmentToActivity(linkFragment, localTag);
		}
	}

	/**
	 * Every path returns false; the entries do their work through their own click listeners.
	 */
	@Override
	protected boolean populateMenu(final Menu menu, final ListItem item, final int menuFlags) {
		if (item != null) {
			// Header icon and title are set only for a context menu, and the icon only when the
			// item is a ComplaintItem whose package icon mImageLoader can supply.
			if (menu instanceof ContextMenu) {
				if (item instanceof ComplaintItem)
					((ContextMenu) menu)
							.setHeaderIcon(mImageLoader.getIcon(((ComplaintItem) item)
									.getPackageName()));
				((ContextMenu) menu).setHeaderTitle(item.getTitleText());
			}

			if (item instanceof ComplaintItem) {
				menu.add(getString(R.string.menu_checked)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(final MenuItem menuItem) {
						final String message = getString(R.string.menu_checked_message);
						MessageDialog dialog = MessageDialog.newInstance(
								menuItem.getTitle(), message);
						dialog.setListener(new MessageDialog.NoOpDialogListener() {
							@Override
							public void onPositiveClick(Bundle data) {
								// The item is disabled and redrawn before the request goes out, so
								// it cannot be acted on twice while the request is pending; both
								// the error and the response path enable it again.
								item.setEnabled(false);
								refreshAdapter();
								setSupportProgressBarIndeterminateVisibility(true);
								HttpRequest request = new HttpRequest(
										getActivity());
								request.setScriptName("moderators.php");
								request.addParam("action", "checked");
								// app_url (taken from item.getCount()) is left out when the
								// absolute value of extMode is 2, and package is left out when it
								// is 3. With 1 or -1 both are sent.
								if (Math.abs(extMode) != 2)
									request.addParam("app_url",
											item.getCount());
								if (Math.abs(extMode) != 3)
									request.addParam("package",
											((ComplaintItem) item)
													.getPackageName());
								request.addParam("ext", extMode);
								requester.requestJson(request,
										new EmptyJsonListener() {

											@Override
											public void onErrors(JSONArray errors) {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														setSupportProgressBarIndeterminateVisibility(false);
														item.setEnabled(true);
														refreshAdapter();
													}
												});
											}

											@Override
											public void onResponse(JSONObject result) {
												// A null result leaves the list as it was apart from
												// enabling the item again below.
												if (result != null) {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															// A positive mode hands the item to startSelection;
															// zero or negative stamps the account as moderator
															// instead. For example, after the toggle turns 1
															// into -1, a checked complaint stays in the list
															// showing the account rather than going through
															// startSelection.
															if (extMode > 0) {
																if (startSelection(item))
																	refreshAdapter();
															} else {
																((ComplaintItem) item)
																		.setModerator(mSettings
																				.getGoogleAccountEmail());
																refreshAdapter();
															}
														}
													});
												}
												setSupportProgressBarIndeterminateVisibility(false);
												item.setEnabled(true);
											}
										});
							}
						});
						dialog.show(getFragmentManager(), "DeleteDialog");
						return true;
					}
				});
				// The label, the confirmation text and the action sent all follow this page's
				// hidden flag: a hidden page offers unhide and sends "unhidden", any other page
				// offers hide and sends "hidden".
				menu.add(getString(hidden ? R.string.menu_app_unhide : R.string.menu_app_hide))
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(final MenuItem menuItem) {
							final String message = getString(hidden ? R.string.menu_app_unhide_message : R.string.menu_app_hide_message);
							MessageDialog dialog = MessageDialog.newInstance(
									menuItem.getTitle(), message);
							dialog.setListener(new MessageDialog.NoOpDialogListener() {
								@Override
								public void onPositiveClick(Bundle data) {
									item.setEnabled(false);
									refreshAdapter();
									setSupportProgressBarIndeterminateVisibility(true);
									HttpRequest request = new HttpRequest(
											getActivity());
									request.setScriptName("moderators.php");
									request.addParam("action",
											hidden ? "unhidden" : "hidden");
									request.addParam("app_url",
											item.getCount());
									request.addParam("package",
											((ComplaintItem) item)
													.getPackageName());
									request.addParam("ext", extMode);
									requester.requestJson(request,
											new EmptyJsonListener() {

												@Override
												public void onErrors(JSONArray errors) {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															setSupportProgressBarIndeterminateVisibility(false);
															item.setEnabled(true);
															refreshAdapter();
														}
													});
												}

												@Override
												public void onResponse(JSONObject result) {
													if (result != null) {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																if (startSelection(item))
																	refreshAdapter();
															}
														});
													}
													setSupportProgressBarIndeterminateVisibility(false);
													item.setEnabled(true);
												}
											});
								}
							});
							dialog.show(getFragmentManager(), "DeleteDialog");
							return true;
						}
					});

			}

			// Added for any item, not only complaints, when info is enabled in settings; it shows
			// item.getLabel() with clickable links at text size 14.
			if (mSettings.isInfoEnabled()) {
				menu.add(getString(R.string.menu_info)).setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem menuItem) {
								MessageDialog dialog = MessageDialog
										.newInstance(menuItem.getTitle(),
												item.getLabel());
								dialog.enableLinks();
								dialog.setMessageTextSize(14);
								dialog.show(getFragmentManager(), "info");
								return true;
							}
						});
			}
		}
		return false;
	}

	@Override
	public void onPageLoaded(int count) {
		// After the base class handles the loaded count, the listener is told, so the pager can
		// refresh its pages and badges.
		super.onPageLoaded(count);
		if (jobListener != null)
			jobListener.onChanged();
	}

	@Override
	protected boolean startSelection(ListItem item) {
		// The listener hears only about a selection change that the base class reports as true.
		boolean res = super.startSelection(item);
		if (res && jobListener != null)
			jobListener.onChanged();
		return res;
	}

	@Override
	public String getLocalTag() {
		return localTag;
	}

	@Override
	public int getPageBadge() {
		// The tab badge is simply the number of items this page currently holds.
		return getItemCount();
	}

	@Override
	public CharSequence getSubtitle() {
		return null;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public boolean onCreateCustomOptionsMenu(SupportMenu menu,
			SupportMenuInflater menuInflater) {
		return false;
	}

	@Override
	public boolean onCreateCustomSecondOptionsMenu(SupportMenu menu,
			SupportMenuInflater menuInflater) {
		// Only the checked item's action view gets toggleClickListener, which acts only when that
		// view is a ToggleButton.
		menuInflater.inflate(R.menu.menu_moderators_jobs_ext2, menu);
		((SupportMenuItem) menu.findItem(R.id.menu_moderators_checked)).getActionView()
				.setOnClickListener(toggleClickListener);
		return true;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// extMode is read back under "flag", the key onSaveInstanceState uses; without this a
		// recreated page would start again at 1.
		extMode = savedInstanceState.getInt("flag");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("flag", extMode);
	}

	private View.OnClickListener toggleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view instanceof ToggleButton) {
				// flip the sign of the ext mode and reload
				extMode = -extMode;
				// resetPage comes before onRetry, so the reload starts from the first page and
				// uses the negated ext parameter.
				resetPage();
				onRetry();
			}
		}
	};

	/**
	 * Implemented by the pager, which refreshes its pages whenever a page loads or a selection
	 * changes.
	 */
	public interface OnJobChangedListener {
		public void onChanged();
	}

}
