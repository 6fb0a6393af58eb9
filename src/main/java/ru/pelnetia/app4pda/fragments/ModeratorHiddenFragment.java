/*
 * Lists apps returned by the moderators.php "get" action for the signed-in Google account,
 * filtered by ext and ordered by sorting. The base fragment calls configureRequest to build each
 * page request and parseItem on each JSON row, and every row is tagged with link type 1024. The
 * sorting menu opens a choice dialog whose listener changes sorting, resets paging and reloads.
 * ext and sorting are kept across recreation in the saved-state bundle.
 */
package ru.pelnetia.app4pda.fragments;

import android.os.Bundle;
import android.support.v4.internal.view.SupportMenu;
import android.support.v7.internal.view.SupportMenuInflater;
import android.util.SparseArray;
import android.view.MenuItem;

import org.json.JSONObject;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.HttpHelper.HttpRequest;
import ru.pelnetia.app4pda.dialog.ChoiceDialog;
import ru.pelnetia.app4pda.dialog.ChoiceDialog.ChoiceListener;
import ru.pelnetia.app4pda.fragments.base.BaseRemoteAppFragment;
import ru.pelnetia.app4pda.items.ListItem;
import ru.pelnetia.app4pda.items.PackageInfo2;

public class ModeratorHiddenFragment extends BaseRemoteAppFragment {

	private final String tag = "ModeratorHiddenFragment";

	/**
	 * Sent as the "ext" parameter; only the value 4 gives the "hidden" subtitle, and any other
	 * value gives "not found".
	 */
	private int ext;

	/**
	 * Magnitude is the column (0 name, 1 date hidden) and sign is the direction; it starts at 1.
	 */
	private int sorting = 1;

	public static ModeratorHiddenFragment newInstance(int ext) {
		ModeratorHiddenFragment fragment = new ModeratorHiddenFragment();
		fragment.ext = ext;
		return fragment;
	}

	@Override
	public void configureRequest(HttpRequest req) {
		req.setScriptName("moderators.php");
		req.addParam("email", mSettings.getGoogleAccountEmail());
		req.addParam("action", "get");
		req.addParam("ext", ext);
		req.addParam("sorting", sorting);
	}

	@Override
	public ListItem parseItem(JSONObject json) {
		PackageInfo2 item = new PackageInfo2();
		item.readJson(json);
		item.addLinkType(1024);

		return item;
	}

	@Override
	public String getLocalTag() {
		return tag;
	}

	@Override
	public CharSequence getSubtitle() {
		return getString(ext == 4 ? R.string.moderate_hidden : R.string.moderate_not_found);
	}

	@Override
	public String getTitle() {
		return getString(R.string.moderate);
	}

	@Override
	public boolean onCreateCustomOptionsMenu(SupportMenu menu, SupportMenuInflater inflater) {
		inflater.inflate(R.menu.menu_moderators_hidden, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_sorting: {
			SparseArray<CharSequence> tabs = new SparseArray<CharSequence>();
			tabs.put(0, getString(R.string.sorting_by_name));
			tabs.put(1, getString(R.string.sorting_by_date_hidden));

			// Math.abs drops the direction so the dialog highlights the column index.
			ChoiceDialog dialog = ChoiceDialog.newInstance(getString(R.string.sorting), tabs, Math.abs(sorting));
			dialog.setListener(sortListener);
			dialog.show(getFragmentManager(), tag);
			break;
		}

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	// Choosing the current sort column again reverses the order; the sign of sorting holds the direction
	private ChoiceListener sortListener = new ChoiceListener() {

		@Override
		public void onItemSelected(int itemId) {
			// Picking name (0) while already sorted by name is ignored, because 0 has no sign to
			// flip. Example: from 1, picking 1 gives -1, picking 1 again gives 1, picking 0 gives
			// 0, and picking 0 again changes nothing.
			if (itemId != 0 || Math.abs(sorting) != itemId) {
				sorting = Math.abs(sorting) == itemId ? -sorting : itemId;
				// The list restarts from page 0 in the new order instead of appending to it.
				resetPage();
				onRetry();
			}
		}
	};

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Keys must match those written in onSaveInstanceState.
		ext = savedInstanceState.getInt("appFlag");
		sorting = savedInstanceState.getInt("sorting");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("appFlag", ext);
		outState.putInt("sorting", sorting);
	}
}
