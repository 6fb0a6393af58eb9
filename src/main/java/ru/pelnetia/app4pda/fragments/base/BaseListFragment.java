/*
 * Shows one ListView fed by an adapter handed in through setAdapter, titled from the "title"
 * argument. The adapter and the item-click listener may arrive before the view exists: both are
 * kept in fields and applied when onCreateView builds the list. Context menus are split into two
 * hooks, an inflate hook and then a prepare hook, always called in that order. The instance is
 * retained across configuration changes, so the stored adapter, listener and title outlive a
 * recreated view.
 */
package ru.pelnetia.app4pda.fragments.base;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.adapters.Logger;

public class BaseListFragment extends BaseFragment {
    private static final String TAG = "BaseListFragment";
    protected String mTitle;
    private ListView mListView;
    private BaseAdapter mAdapter;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private ContextMenu mContextMenu;

    /**
     * The overridden setArguments reads "title" straight away, so mTitle is set before the
     * fragment is attached.
     */
    public static BaseListFragment newInstance(String title) {
        BaseListFragment baseListFragment = new BaseListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        baseListFragment.setArguments(bundle);
        return baseListFragment;
    }

    @Override
    public String getLocalTag() {
        return "BaseListFragment";
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    /**
     * Posts to the UI thread so the refresh can be requested from any thread; setAdapter must have
     * been called first.
     */
    public void notifyAdapterDataSetChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The window clears the menu before each call, so it is inflated every time.
        mContextMenu = menu;
        // The casts assume the menu was registered for an AdapterView, whose menuInfo is an
        // AdapterContextMenuInfo.
        this.onCreateContextMenu(getActivity().getMenuInflater(), mContextMenu, v, (AdapterView.AdapterContextMenuInfo) menuInfo);
        onPrepareContextMenu(mContextMenu, v, (AdapterView.AdapterContextMenuInfo) menuInfo);
    }

    public void onCreateContextMenu(MenuInflater inflater, ContextMenu contextMenu, View v, AdapterView.AdapterContextMenuInfo menuInfo) {
    }

    /**
     * Final, so subclasses customise through onPreCreateView, which runs before the list is built
     * and is where they can call setAdapter.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, Bundle savedInstance) {
        setRetainInstance(true);
        onPreCreateView();
        View view = inflater.inflate(R.layout.fragment_animated_list, null);
        if (mAdapter == null) {
        }
        mListView = (ListView) view.findViewById(android.R.id.list);
        // setAdapter only stores the adapter, so one set after this point is not attached to the
        // list already on screen.
        mListView.setAdapter(mAdapter);
        if (mOnItemClickListener != null) {
            mListView.setOnItemClickListener(mOnItemClickListener);
        }
        return view;
    }

    public void onPreCreateView() {
    }

    public void onPrepareContextMenu(ContextMenu menu, View v, AdapterView.AdapterContextMenuInfo menuInfo) {
    }

    public void setAdapter(BaseAdapter adapter) {
        mAdapter = adapter;
        // mTitle is still null here if setArguments has not yet run.
        if (mAdapter instanceof Logger)
            ((Logger) mAdapter).log(mTitle);
    }

    @Override
    public void setArguments(Bundle args) {
        if (args != null) {
            mTitle = args.getString("title");
        }
        // With no "title" the fallback is "BaseListFragment:" plus the tag, and getTag() is null
        // before the fragment is added with a tag.
        if (mTitle == null) {
            mTitle = "BaseListFragment:" + getTag();
        }
        super.setArguments(args);
    }

    public void setListViewItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        // The listener is always stored, so a later onCreateView reapplies the latest one.
        if (mListView != null) {
            mListView.setOnItemClickListener(onItemClickListener);
        }
        mOnItemClickListener = onItemClickListener;
    }
}
