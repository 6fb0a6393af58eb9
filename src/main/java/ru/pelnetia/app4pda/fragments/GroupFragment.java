/*
 * Shows a grid of group items that another component supplies through setItems. The fragment loads
 * nothing itself, and its retry action only calls the registered OnRefreshListener. Tapping a
 * group opens a catalog fragment for it. The items list is shared with the adapter and refilled in
 * place on the UI thread.
 */
package ru.pelnetia.app4pda.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.adapters.AbsInfoRecyclerAdapter;
import ru.pelnetia.app4pda.collection.SortedFilterMap;
import ru.pelnetia.app4pda.fragments.base.BaseRecyclerFragment;
import ru.pelnetia.app4pda.items.GroupItem2;
import ru.pelnetia.app4pda.items.ListItem;

public class GroupFragment extends BaseRecyclerFragment {

	private String title;
	
	private final String tag = "GroupFragment";
	
	private AbsInfoRecyclerAdapter adapter;
	
	private ArrayList<ListItem> items = new ArrayList<ListItem>();
	
	private OnRefreshListener listener;
	
	
	public static GroupFragment newInstance(String title) {
		GroupFragment fragment = new GroupFragment();
		
		Bundle args = new Bundle();
		args.putString("title", title);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		title = state.getString("title");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", title);
	}
	
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		
		if (args != null) {
			title = args.getString("title");
		}
	}
	
	@Override
	protected float getColumnWidth() {
		// Each column is twice the group icon size wide, with at least two columns from
		// getMinSpanCount.
		return 2 * getResources().getDimension(R.dimen.group_icon_size);
	}
	
	@Override
	protected int getMinSpanCount() {
		return 2;
	}
	
	@Override
	protected boolean useGridLayout() {
		return true;
	}
	
	@Override
	protected boolean populateMenu(Menu menu, ListItem item, int menuFlags) {
		return false;
	}
	
	@Override
	protected ListItem getItemAt(int position) {
		return position >= 0 && position < items.size() ? items.get(position) : null;
	}
	
	@Override
	protected void onItemClick(View v, ListItem item) {
		// Taps on any other item type are ignored.
		if (item instanceof GroupItem2) {
			setFragmentToActivity(CatalogFragment.newInstance(null, (GroupItem2) item, null), tag);
		}
	}
	
	@Override
	protected void setItemFilter(SortedFilterMap.ItemFilter<? super ListItem> filter) {
	}
	
	@Override
	protected void onSearch(String query) {
	}
	
	@Override
	protected void clearSuggestions() {
	}
	
	@Override
	protected int getItemCount() {
		return items.size();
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
	public RecyclerView.Adapter createAdapter() {
		if (adapter == null) {
			adapter = new AbsInfoRecyclerAdapter(getActivity(), items, getSelectionFlags());
		}
		return adapter;
	}

	@Override
	public void onRetry() {
		// Without a listener, retry does nothing and the refresh indicator is left as it is.
		if (listener != null) {
			listener.onRefresh();
		}
	}
	
	/**
	 * The copy runs inside the posted runnable, so the caller's list is read only when it runs. It
	 * then refreshes the adapter and stops the refresh indicator.
	 */
	public void setItems(final List<GroupItem2> items) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				GroupFragment.this.items.clear();
				GroupFragment.this.items.addAll(items);
				refreshAdapter();
				setRefreshing(false);
			}

		});
	}
	
	public void setListener(OnRefreshListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Callback that onRetry uses to ask the owner for fresh groups.
	 */
	public interface OnRefreshListener {
		void onRefresh();
	}

}
