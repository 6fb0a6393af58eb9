/*
 * Hosts two digest pages, apps at position 0 and games at position 1. Each page is a
 * DigestFragment that gets its position as the app type, along with the pager's light and draft
 * flags. Outside light mode, and with the full version active, an options menu switches to a draft
 * digest or edits the stored draft topic ids. The draft flag is set directly on a new pager after
 * newInstance, so it travels in the field and in the saved state rather than in the arguments.
 */
package ru.pelnetia.app4pda.fragments;

import android.os.Bundle;
import android.support.v4.internal.view.SupportMenu;
import android.support.v7.internal.view.SupportMenuInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.adapters.TabPagerAdapter;
import ru.pelnetia.app4pda.dialog.DigestDraftSettingsDialog;
import ru.pelnetia.app4pda.fragments.base.BaseFragment;
import ru.pelnetia.app4pda.fragments.base.BasePagerFragment;

public class DigestPagerFragment extends BasePagerFragment implements TabPagerAdapter.PageSource {

	private final String tag = "DigestPagerFragment";
	
	private boolean lightMode = false;// default value

    private boolean draftMode = false;

	public static DigestPagerFragment newInstance(boolean lightMode) {
        DigestPagerFragment fragment = new DigestPagerFragment();
		
		Bundle args = new Bundle();
		args.putBoolean("is_light_digest", lightMode);
		fragment.setArguments(args);
		
        return fragment;
    }

	/**
	 * newInstance never puts is_draft_digest, so for pagers it creates draftMode reads false here.
	 */
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		
		if (args != null) {
			lightMode = args.getBoolean("is_light_digest");
			draftMode = args.getBoolean("is_draft_digest");
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		lightMode = state.getBoolean("is_light_digest");
        draftMode = state.getBoolean("is_draft_digest");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		 outState.putBoolean("is_light_digest", lightMode);
        outState.putBoolean("is_draft_digest", draftMode);
	}

	@Override
	public String getTitle() {
		return getString(R.string.digest);
	}

	@Override
	public String getLocalTag() {
		return tag;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Light digests, and builds where the full version is not active, get no extra menu.
		if (!lightMode && mSettings.isFullVersionActive()) {
			inflater.inflate(R.menu.menu_digist_ext, menu);
		}
	}

	@Override
	public void onPrepareOptionsMenu(SupportMenu menu) {
		super.onPrepareOptionsMenu(menu);

		// The two entries are shown one at a time: settings only in draft mode, and the draft
		// switch only outside it.
		MenuItem draftSettings = menu.findItem(R.id.menu_digest_draft_settings);
        if (draftSettings != null) {
            draftSettings.setVisible(draftMode);
        }

        MenuItem draft = menu.findItem(R.id.menu_digest_draft);
        if (draft != null) {
            draft.setVisible(!draftMode);
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            case R.id.menu_digest_draft:

                // Opens a draft pager when either stored topic id is positive. Otherwise the
                // settings dialog is shown first; it stores both ids and opens the draft pager
                // only if one of them is positive.
                final int draftAppsId = mSettings.getInt("digest_draft_apps_topic_id", 0);
                final int draftGamesId = mSettings.getInt("digest_draft_games_topic_id", 0);
                if (draftAppsId > 0 || draftGamesId > 0) {
                    DigestPagerFragment fragment = newInstance(false);
                    fragment.draftMode = true;
                    setFragmentToActivity(fragment, tag);
                } else {
                    DigestDraftSettingsDialog dialog = DigestDraftSettingsDialog.newInstance(draftAppsId, draftGamesId, new DigestDraftSettingsDialog.TopicIdsListener() {
                        @Override
                        public void onTopicIdsChanged(int newAppsTopicId, int newGamesTopicId) {
                            mSettings.putInt("digest_draft_apps_topic_id", newAppsTopicId);
                            mSettings.putInt("digest_draft_games_topic_id", newGamesTopicId);
                            if (newAppsTopicId > 0 || newGamesTopicId > 0) {
                                DigestPagerFragment fragment = newInstance(false);
                                fragment.draftMode = true;
                                setFragmentToActivity(fragment, tag);
                            }
                        }

                    });
                    dialog.show(getFragmentManager(), "NewAppDialog");
                }


                return true;

            // Only stores the edited ids; pages already shown are not reloaded.
            case R.id.menu_digest_draft_settings:
                final int appId = mSettings.getInt("digest_draft_apps_topic_id", 0);
                final int gameId = mSettings.getInt("digest_draft_games_topic_id", 0);

                DigestDraftSettingsDialog dialog = DigestDraftSettingsDialog.newInstance(appId, gameId, new DigestDraftSettingsDialog.TopicIdsListener() {
                    @Override
                    public void onTopicIdsChanged(int newAppsTopicId, int newGamesTopicId) {
                        mSettings.putInt("digest_draft_apps_topic_id", newAppsTopicId);
                        mSettings.putInt("digest_draft_games_topic_id", newGamesTopicId);
                    }

                });
                dialog.show(getFragmentManager(), "NewAppDialog");
                return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public BaseFragment createFragment(int position) {
		// The position doubles as the app type, so 0 loads the apps digest and 1 the games digest.
		return DigestFragment.newInstance(getPageTitle(position), position, lightMode, draftMode);
	}

	@Override
	public int getCount2() {
		return 2;
	}
	
	@Override
	public long getItemIdAt(int position) {
		// Gives each page its own id, computed in int arithmetic and then widened to long;
		// positions 0 and 1 give ids that differ by 1.
		return tag.hashCode() * 10 + position;
	}
	
	public String getSubtitleText() {
		// Light mode takes precedence over draft mode; a plain digest has no subtitle.
		return lightMode ? getString(R.string.digest_light) : ((draftMode) ? getString(R.string.digest_draft) : null);
	}
	
	@Override
	public CharSequence getSubtitle() {
		return getSubtitleText();
	}
	
	@Override
	public boolean onCreateCustomOptionsMenu(SupportMenu menu, SupportMenuInflater inflater) {
		return true;
	}
	
	@Override
	public boolean onCreateCustomSplitActionMenu(SupportMenu menu, SupportMenuInflater inflater) {
		return true;
	}
	
	/**
	 * Positions other than 0 and 1 get an empty title.
	 */
	private String getPageTitle(int position) {
		String title = null;
		
		switch (position) {
		default:
			title = "";
			break;
		case 0: 
			title = getString(R.string.page_apps);
			break;
		case 1: 
			title = getString(R.string.page_games);
			break;
		}

		return title;
	}

}
