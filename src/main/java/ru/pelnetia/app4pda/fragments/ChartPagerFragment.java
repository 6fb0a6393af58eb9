/*
 * Hosts two chart tabs, apps and games, each a ChartFragment whose chart type equals the tab's
 * position. The pager takes the tab count from getCount2 and builds each page with createFragment;
 * the title and subtitle are fixed strings.
 */
package ru.pelnetia.app4pda.fragments;

import android.os.Bundle;
import android.support.v4.internal.view.SupportMenu;
import android.support.v7.internal.view.SupportMenuInflater;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.adapters.TabPagerAdapter;
import ru.pelnetia.app4pda.fragments.base.BaseFragment;
import ru.pelnetia.app4pda.fragments.base.BasePagerFragment;

public class ChartPagerFragment extends BasePagerFragment implements TabPagerAdapter.PageSource {

    private final String tag = "ChartPagerFragment";

    /**
     * Any position other than 0 or 1 gets an empty title.
     */
    private String getPageTitle(int position) {
        String title = "";

        switch (position) {
            case 0:
                title = getString(R.string.page_apps);
                break;
            case 1:
                title = getString(R.string.page_games);
                break;
        }

        return title;
    }

    @Override
    public long getItemIdAt(int position) {
        // The id is the tag's hash times 10 plus the position, so the two tabs get different ids
        // that stay the same every time the pager is rebuilt.
        return tag.hashCode() * 10 + position;
    }

    public String getSubtitleText() {
        return getString(R.string.chart_novelty_month);
    }

    @Override
    public BaseFragment createFragment(int position) {
        // The position doubles as the chart type that ChartFragment sends: 0 for apps, 1 for
        // games.
        return ChartFragment.newInstance(getPageTitle(position), position);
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
        return getSubtitleText();
    }

    @Override
    public String getTitle() {
        return getString(R.string.chart_novelty);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public boolean onCreateCustomOptionsMenu(SupportMenu menu, SupportMenuInflater inflater) {
        // Both custom menus report success without adding any items.
        return true;
    }

    @Override
    public boolean onCreateCustomSplitActionMenu(SupportMenu menu, SupportMenuInflater inflater) {
        return true;
    }

}
