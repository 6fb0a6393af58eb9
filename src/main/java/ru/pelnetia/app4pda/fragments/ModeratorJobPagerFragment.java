/*
 * Hosts two ModeratorJobFragment pages, where each position also serves as the app type sent to
 * the server. A hiddenOnly flag taken from the arguments switches both pages to hidden complaints
 * and changes the subtitle. Every page the adapter creates is given one shared listener that
 * refreshes the pager pages on the UI thread. The options menu either opens a hidden-only copy of
 * this pager or a sort chooser that saves the mode and reloads both pages.
 */
package ru.pelnetia.app4pda.fragments;

import android.os.Bundle;
import android.support.v4.internal.view.SupportMenu;
import android.support.v7.internal.view.SupportMenuInflater;
import android.util.SparseArray;
import android.view.MenuItem;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.dialog.ChoiceDialog;
import ru.pelnetia.app4pda.fragments.base.BaseFragment;
import ru.pelnetia.app4pda.fragments.base.BasePagerFragment;

public class ModeratorJobPagerFragment extends BasePagerFragment {

	private static String tag = "ModeratorJobPagerFragment";
	private boolean hiddenOnly = false;

	/**
	 * One listener serves every page. It posts refreshPages to the UI thread, so the refresh runs
	 * there whatever thread a page reports from.
	 */
	private ModeratorJobFragment.OnJobChangedListener jobListener = new ModeratorJobFragment.OnJobChangedListener() {
		@Override
		public void onChanged() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshPages();
				}
			});
		}
	};

	/**
	 * Position 0 is titled as blocked complaints and 1 as unlock complaints; any other position
	 * gets an empty title.
	 */
	private String getComplaintPageTitle(int typePosition) {
		String title = "";
		switch (typePosition) {
		case 0:
			title = getString(R.string.page_complaint_block);
			break;
		case 1:
			title = getString(R.string.page_complaint_unlock);
			break;
		}
		return title;
	}

	@Override
	public long getItemIdAt(int position) {
		// The product is computed in int arithmetic and then widened to long. Pages 0 and 1
		// therefore get the consecutive ids base*10 and base*10+1.
		return tag.hashCode() * 10 + position;
	}

	@Override
	public void onFragmentInstantiated(BaseFragment fragment) {
		super.onFragmentInstantiated(fragment);
		if (fragment instanceof ModeratorJobFragment)
			((ModeratorJobFragment) fragment)
					.setJobListener(jobListener);
	}

	@Override
	public BaseFragment createFragment(int position) {
		// The page position is passed as appType, so page 0 requests app_type 0 and page 1
		// requests app_type 1, both with this pager's hidden flag.
		return ModeratorJobFragment.newInstance(getComplaintPageTitle(position),
				position, hiddenOnly);
	}

	@Override
	public int getCount2() {
		return 2;
	}

	@Override
	public String getLocalTag() {
		return tag;
	}

	@Override
	public CharSequence getSubtitle() {
		return getString(hiddenOnly ? R.string.moderate_complaints_hidden
				: R.string.moderate_complaints);
	}

	@Override
	public String getTitle() {
		return getString(R.string.moderate);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// hiddenOnly is taken from the arguments, so a recreated hidden-only pager keeps its mode.
		if (getArguments() != null)
			hiddenOnly = getArguments().getBoolean("hiddenOnly", false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onCreateCustomOptionsMenu(SupportMenu menu,
			SupportMenuInflater menuInflater) {
		// The hidden-only pager shows no extra menu, so the hidden entry is only offered from the
		// normal pager.
		if (!hiddenOnly)
			menuInflater.inflate(R.menu.menu_moderators_jobs_ext, menu);
		return true;
	}

	@Override
	public boolean onCreateCustomSplitActionMenu(SupportMenu menu,
			SupportMenuInflater menuInflater) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_hidden:
			// The flag is set on the field for immediate use and in the arguments so that onCreate
			// restores it after recreation.
			ModeratorJobPagerFragment fragment = new ModeratorJobPagerFragment();
			fragment.hiddenOnly = true;
			Bundle args = new Bundle();
			args.putBoolean("hiddenOnly", true);
			fragment.setArguments(args);
			setFragmentToActivity(fragment, tag);
			break;
		case R.id.menu_sorting:
			SparseArray<CharSequence> modes = new SparseArray<CharSequence>();
			// The keys 0–2 are the values stored through setSortMode.
			modes.put(0, getString(R.string.sorting_by_date_update));
			modes.put(1, getString(R.string.sorting_by_install_date));
			modes.put(2, getString(R.string.sorting_by_name));
			ChoiceDialog dialog = ChoiceDialog.newInstance(getString(R.string.sorting), modes,
					mSettings.getSortMode());
			dialog.setListener(new ChoiceDialog.ChoiceListener() {
				@Override
				public void onItemSelected(int mode) {
					mSettings.setSortMode(mode);
					// The pages ask again from their first page in the new order.
					for (int i = 0; i < getCount2(); i++) {
						ModeratorJobFragment page = (ModeratorJobFragment) getPagerAdapter().getFragment(i);
						page.resetPage();
						page.onRetry();
					}
				}
			});
			dialog.show(getFragmentManager(),"SortingDialog");
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

}
