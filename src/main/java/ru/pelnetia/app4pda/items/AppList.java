/*
 * Holds AppInfo2 items in a sorted, filterable map keyed by string and grouped by an Integer.
 * Alongside it, the class keeps a loaded marker that clear resets, a list of pending keys, and a
 * set of names whose items carry bit 32. The two flag queries walk every entry by index and skip
 * null items.
 */
package ru.pelnetia.app4pda.items;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.pelnetia.app4pda.collection.SortedFilterMap;

public class AppList extends SortedFilterMap<String, Integer, AppInfo2> {

	private final String listName = "AppList";
	private boolean loaded;
	private ArrayList<String> pendingKeys = new ArrayList<>();
	/**
	 * Used as a set, since each value is 1; getHiddenCount returns its size.
	 */
	private Map<String, Integer> hiddenNames = new HashMap<>();

	public AppList() {
		super();
		loaded = false;
	}

	public ArrayList<AppInfo2> getAppsByFlags(int flagAll, int flagNot) {
		ArrayList<AppInfo2> list = new ArrayList<>();
		for (int i = 0; i < super.size(); i++) {
			AppInfo2 appInfo = super.getAt(i);
			if (appInfo != null && appInfo.hasFlags(flagAll, flagNot))
				list.add(appInfo);
		}
		return list;
	}

    @Override
    public AppInfo2 putInGroup(String packageName, Integer status, AppInfo2 appInfo) {
		// Records the key passed in, while updateHiddenName uses describe, so both keys must
		// agree.
		if (appInfo != null && appInfo.hasFlag(32))
			hiddenNames.put(packageName, 1);
		return super.putInGroup(packageName, status, appInfo);
	}

	public void updateHiddenName(AppInfo2 appInfo) {
		if (appInfo != null)
			if (appInfo.hasFlag(32))
				hiddenNames.put(appInfo.describe(), 1);
			else hiddenNames.remove(appInfo.describe());
	}

	public void removePending(String pkg) {
		pendingKeys.remove(pkg);
	}

	public ArrayList<String> getNamesByFlag(int flag) {
		ArrayList<String> list = new ArrayList<>();
		AppInfo2 appInfo;
		for (int i = 0; i < super.size(); i++) {
			appInfo = super.getAt(i);
			if (appInfo != null && appInfo.hasFlag(flag)) {
				list.add(appInfo.describe());
			}
		}
		return list;
	}

	public void removeItem(String key) {
		super.remove(key);
	}

	public boolean isLoaded() {
		return loaded;
	}

	@Override
    public void clear() {
		super.clear();
		loaded = false;
	}

	public void markLoaded() {
		loaded = true;
	}

	public void addPending(String pkg) {
		pendingKeys.add(pkg);
	}

    public int getHiddenCount() {
        return hiddenNames.size();
    }

    /**
     * Unlike removeItem, this also drops the key from the pending list.
     */
    public void removeKey(String packageName) {
        super.remove(packageName);
        pendingKeys.remove(packageName);
    }

}
