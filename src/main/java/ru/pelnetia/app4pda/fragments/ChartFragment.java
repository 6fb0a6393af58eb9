/*
 * Loads one novelty chart, apps or games as chosen by appType, and ranks each row against entries
 * kept in the local database. configureRequest sends the chart type, parseItem works out each
 * row's rank, and onPageLoaded removes old entries on a background thread. dataSource is assigned
 * only in onActivityCreated, so all three methods depend on that having run.
 */
package ru.pelnetia.app4pda.fragments;

import android.os.Bundle;

import org.json.JSONObject;

import ru.pelnetia.app4pda.backup.AppDatabase;
import ru.pelnetia.app4pda.backup.HttpHelper;
import ru.pelnetia.app4pda.fragments.base.BaseRemoteAppFragment;
import ru.pelnetia.app4pda.items.ListItem;
import ru.pelnetia.app4pda.items.RankChangeItem;

public class ChartFragment extends BaseRemoteAppFragment {

    private final String tag = "ChartFragment";

    private String title;
    /**
     * Sent as app_chart; ChartPagerFragment passes its tab position here, 0 or 1.
     */
    private int appType;

    private AppDatabase dataSource;

    public static ChartFragment newInstance(String title, int appType) {
        ChartFragment fragment = new ChartFragment();
        Bundle args = new Bundle();
        args.putInt("app_type", appType);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void configureRequest(HttpHelper.HttpRequest request) {
        request.addParam("app_chart", appType);

        dataSource.release();
    }

    @Override
    public ListItem parseItem(JSONObject object) {
        RankChangeItem node = new RankChangeItem();
        node.readJson(object);
        // The row's position is getItemCount() plus one at parse time, so with 4 items already
        // counted it is 5. That position is passed to replaceChartEntry together with the row's
        // count and its date in milliseconds, and the returned value becomes the current rank.
        node.setPreviousRank(getItemCount() + 1);
        node.setCurrentRank(dataSource.replaceChartEntry(node.getCount(), getItemCount() + 1, node.getDate().getTime()));
        return node;
    }

    @Override
    public void onPageLoaded(int count) {
        // clearOldCharts runs on its own new thread, off the thread that delivered the page.
        new Thread(new Runnable() {
            @Override
            public void run() {
                dataSource.clearOldCharts();
            }
        }).start();
    }

    @Override
    public String getLocalTag() {
        return tag;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        dataSource = AppDatabase.getInstance(mAppContext);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        title = savedInstanceState.getString("title");
        appType = savedInstanceState.getInt("app_type");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putInt("app_type", appType);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            appType = args.getInt("app_type");
            title = args.getString("title");
        }
    }

}
