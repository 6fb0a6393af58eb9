/*
 * Lists the account's devices from devices.php as DeviceItem rows and offers per-device actions:
 * unlink the license, copy or remove favourites, clear install or download history, and remove the
 * device. Each action goes through confirmAndSend. After confirmation it builds a "|"-joined list
 * of Base64 device ids from the current selection plus the tapped device and sends the request. On
 * reply it updates the list locally: it drops removed devices from the selection, zeroes cleared
 * counters, clears the license state or applies a copied favourite count. It then clears the
 * selection.
 */
package ru.pelnetia.app4pda.fragments;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.Html;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.dialog.MessageDialog;
import ru.pelnetia.app4pda.fragments.base.BaseRemoteAppFragment;
import ru.pelnetia.app4pda.items.DeviceItem;
import ru.pelnetia.app4pda.items.ListItem;
import ru.pelnetia.app4pda.backup.HttpHelper.EmptyJsonListener;
import ru.pelnetia.app4pda.backup.HttpHelper.HttpRequest;

public class MyDeviceFragment extends BaseRemoteAppFragment {

	private final String localTag = "MyDeviceFragment";

	@Override
	public void configureRequest(HttpRequest request) {
		request.setScriptName("devices.php");
		request.addParam("action", "getDevices");
	}

	/**
	 * The non-short-circuit "|" makes setEnabled run for every DeviceItem on every check. In
	 * selection mode the current device is disabled and any other device enabled; outside it every
	 * device is enabled. Whatever setEnabled returns is ORed with the base answer.
	 */
	@Override
	protected boolean isSelectable(ListItem item) {
		boolean selectable = super.isSelectable(item);
		return selectable
				| ((item instanceof DeviceItem) && item
						.setEnabled(!isSelectionMode()
								|| !((DeviceItem) item).isCurrentDevice()));
	}

	@Override
	public ListItem parseItem(JSONObject data) {
		// A row that fails to parse yields null instead of ending the whole list parse.
		DeviceItem device = null;
		try {
			device = new DeviceItem();
			device.readJson(data);
		} catch (Exception e) {
			e.printStackTrace();
			device = null;
		}
		return device;
	}

	@Override
	protected boolean populateMenu(Menu menu, ListItem item, int menuFlags) {
		final DeviceItem device = item instanceof DeviceItem ? (DeviceItem) item
				: null;
		if (device != null) {
			// Offered only to a device holding a license; it goes to checkLicense.php with the
			// "unregister" action instead of devices.php.
			if (device.hasLicense())
				menu.add(Menu.NONE, R.id.menu_unlink_license, Menu.NONE,
						R.string.menu_unlink_license)
						.setOnMenuItemClickListener(
								new MenuItem.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(
											MenuItem menuItem) {
										final String message = getString(R.string.unlink_license_message);
										confirmAndSend(device,
												"checkLicense.php",
												"unregister", message);
										return true;
									}
								});
			// Copying favourites is enabled only when the device has at least one favourite and is
			// not the current device.
			menu.add(Menu.NONE, R.id.menu_copy_favs, Menu.NONE,
					R.string.menu_copy_favs)
					.setEnabled(
							device.getFavApps() > 0
									&& !device.isCurrentDevice())
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem menuItem) {
									final String message = getString(R.string.menu_copy_favs_message);
									confirmDeviceAction(device, "copy_favs",
											message);
									return true;
								}
							});
			menu
					.add(Menu.NONE, R.id.menu_remove_favs, Menu.NONE,
							R.string.menu_remove_favs)
					.setEnabled(device.getFavApps() > 0)
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem menuItem) {
									final String message = getString(R.string.menu_remove_favs_message);
									confirmDeviceAction(device, "del_favs",
											message);
									return true;
								}
							});
			menu.add(Menu.NONE, R.id.menu_remove_history_installs, Menu.NONE,
					R.string.menu_remove_history_installs)
					.setEnabled(device.getInstallApps() > 0)
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									final String message = getString(R.string.menu_remove_history_installs_message);
									confirmDeviceAction(device,
											"del_installs", message);
									return true;
								}
							});
			menu.add(Menu.NONE, R.id.menu_remove_history_downloads, Menu.NONE,
					R.string.menu_remove_history_downloads)
					.setEnabled(device.getDownloadFiles() > 0)
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									final String message = getString(R.string.menu_remove_history_downloads_message);
									confirmDeviceAction(device,
											"del_downloads", message);
									return true;
								}
							});
		}
		// Removal is added even when the item is not a DeviceItem. Then device is null, the entry
		// stays enabled, and only the selected devices are sent; the current device itself can
		// never be removed here.
		MenuItem remove = menu
				.add(Menu.NONE, R.id.menu_remove_device, Menu.NONE,
						R.string.menu_remove_device)
				.setEnabled(device == null || !device.isCurrentDevice())
				.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem menuItem) {
								final String message = getString(R.string.menu_remove_device_message);
								confirmDeviceAction(device, "del", message);
								return true;
							}
						});
		// When bit 2 of menuFlags is clear the remove entry is always shown as an action,
		// otherwise never.
		MenuItemCompat
				.setShowAsAction(remove,
						(menuFlags & 2) == 0 ? MenuItem.SHOW_AS_ACTION_ALWAYS
								: MenuItem.SHOW_AS_ACTION_NEVER);
		// The menu counts as populated only if at least one added entry is visible.
		return menu.hasVisibleItems();
	}

	private void confirmDeviceAction(DeviceItem item, String action,
			String message) {
		confirmAndSend(item, "devices.php", action, message);
	}

	/**
	 * Nothing is sent until the dialog's positive button is pressed, and the key list is built at
	 * that moment, so it reflects the selection at confirmation time.
	 */
	private void confirmAndSend(final DeviceItem item, final String scriptname,
			final String action, final String message) {
		MessageDialog dialog = MessageDialog.newInstanceWithCallback(getString(R.string.warning),
				message, new MessageDialog.NoOpDialogListener() {
					@Override
					public void onPositiveClick(Bundle data) {
						// Base64-encoded ids of the selected devices, joined with "|"
						StringBuilder deviceKeys = new StringBuilder();
						// Selected devices come first. For example, selected ids a and b with
						// tapped device c give "enc(a)|enc(b)|enc(c)", where enc is the Base64
						// encoding of each id's bytes.
						if (getSelectedItems() != null
								&& getSelectedItems().size() > 0)
							for (ListItem i : getSelectedItems().values()) {
								if (deviceKeys.length() > 0)
									deviceKeys.append("|");
								deviceKeys
										.append(Base64.encodeToString(
												((DeviceItem) i).getDeviceId()
														.getBytes(),
												Base64.DEFAULT));
							}
						if (item != null) {
							if (deviceKeys.length() > 0)
								deviceKeys.append("|");
							deviceKeys.append(Base64.encodeToString(
									item.getDeviceId().getBytes(),
									Base64.DEFAULT));
						}
						// With no selection and no tapped device the list is empty and no request
						// is made.
						if (deviceKeys.length() > 0) {
							setSupportProgressBarIndeterminateVisibility(true);
							HttpRequest request = new HttpRequest(getActivity());
							request.setScriptName(scriptname);
							request.addParam("action", action);
							// For the license script with a tapped device, only that device's raw
							// id is sent as device_key. Every other request posts the joined list
							// as device_keys.
							if (scriptname == "checkLicense.php"
									&& item != null)
								request.addParam("device_key",
										item.getDeviceId());
							else
								request.addPostParam("device_keys",
										deviceKeys.toString());
							requester.requestJson(request,
									new EmptyJsonListener() {
										@Override
										public void onErrors(JSONArray errors) {
											setSupportProgressBarIndeterminateVisibility(false);
											// Each error gets its own snackbar, whose "more"
											// action shows the full text in a dialog. This path
											// neither clears the selection nor touches the list.
											for (int i = 0; i < errors.length(); i++) {
												final CharSequence desc = Html
														.fromHtml(errors
																.optJSONObject(i)
																.optString(
																		"error"));
												showSnackbar(
														desc,
														0,
                                                        R.string.action_more,
														new View.OnClickListener() {
															@Override
															public void onClick(
																	View v) {
																MessageDialog.newInstance(null, desc).show(getFragmentManager(), "LicenseVerifyErrorDesc");
															}
														});
											}
										}

										@Override
										public void onResponse(
												final JSONObject result) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (action.equals("del")) {

														// For "del", the reply's "removed" array names the
														// deleted devices. A tapped device is passed to
														// startSelection directly; otherwise each removed id
														// is looked up among the selected items and passed
														// through startSelection. The list is redrawn only
														// if any of those calls returned true.
														if (result != null
																&& result
																		.has("removed")) {
															JSONArray removed = result
																	.optJSONArray("removed");
															if (removed != null) {
																boolean refresh = false;
																if (item != null)
																	refresh |= startSelection(item);
																else if (getSelectedItems() != null) {
																	for (int i = 0; i < removed
																			.length(); i++) {
																		ListItem itemI = getSelectedItems()
																				.findItem(
																						removed.optString(i));
																		if (itemI != null)
																			refresh |= startSelection(itemI);
																	}
																}
																if (refresh)
																	refreshAdapter();
															}
														}

													} else if (item != null) {
														// The clearing actions zero the matching counter on
														// the tapped device, so the menu's enabled state
														// matches the server without a reload.
														if (action
																.equals("del_downloads"))
															item.setDownloadFiles(0);
														if (action
																.equals("del_favs"))
															item.setFavApps(0);
														if (action
																.equals("del_installs"))
															item.setInstallApps(0);
														if (action
																.equals("unregister")) {
															// Unregistering the current device also clears the
															// stored device id and license email in settings.
															item.clearLicense();
															if (item
																	.isCurrentDevice()) {
																mSettings
																		.setDeviceId(null);
																mSettings
																		.setLicenseEmail(null);
															}
														}
														if (action
																.equals("copy_favs")
																&& result != null
																&& result
																		.has("data")) {
															JSONArray array = result
																	.optJSONArray("data");
															// The reply is applied only when "data" holds
															// exactly one entry, giving the target device's id
															// and its new favourite count.
															if (array.length() == 1) {
																JSONObject object = array
																		.optJSONObject(0);
																String deviceId = object
																		.optString("device_id");
																int favs = object
																		.optInt("favs");
																// This local item is the target device found by id
																// in the list, not the device the menu was opened
																// on.
																ListItem item = findItem(deviceId);
																if (item != null
																		&& item instanceof DeviceItem)
																	((DeviceItem) item)
																			.setFavApps(favs);
															}
														}
														refreshAdapter();
													}
													// Reached for every response, including a null one:
													// the selection is cleared and the progress
													// indicator hidden.
													clearSelection();
													setSupportProgressBarIndeterminateVisibility(false);
												}
											});
										}
									});
						}
					}
				});
		dialog.show(getFragmentManager(), "RemoveDialog");
	}

	@Override
	public String getLocalTag() {
		return localTag;
	}

	@Override
	public String getTitle() {
		return getString(R.string.my_devices);
	}
}
