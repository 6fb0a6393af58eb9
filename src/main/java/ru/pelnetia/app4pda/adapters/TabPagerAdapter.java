/*
 * Backs a ViewPager with fragments supplied by a PageSource, caching each instantiated
 * BaseFragment by position. Fragment removes, attaches and detaches are queued on one pending
 * transaction. finishUpdate commits it with state loss allowed and then executes it at once.
 * invalidate switches the adapter to an empty state with every page marked gone.
 * notifyDataSetChanged is posted to the thread that created the adapter when it is called from any
 * other thread.
 */
package ru.pelnetia.app4pda.adapters;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.ViewGroup;

import ru.pelnetia.app4pda.fragments.base.BaseFragment;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private final String logTag =
            "ListPagerAdapter";
    private FragmentManager fragmentManager;
    /**
     * Pending transaction shared by detachAll, attachAll and destroyItem. It is null when nothing
     * is queued.
     */
    private FragmentTransaction transaction;
    /**
     * Bound to the creating thread's looper because it is made during construction.
     * notifyDataSetChanged posts here.
     */
    private Handler handler = new Handler();
    private PageSource pageSource;

    private SparseArray<BaseFragment> fragments;
    private boolean invalidated;
    private Thread creatorThread = Thread.currentThread();

    public TabPagerAdapter(FragmentManager supportFragmentManager, PageSource pageSource) {
        super(supportFragmentManager);
        fragments = new SparseArray<>();
        this.invalidated = false;
        this.fragmentManager = supportFragmentManager;
        this.pageSource = pageSource;
    }

    /**
     * Passes a null object so the base adapter drops its current primary fragment.
     */
    public void clearPrimaryItem() {
        setPrimaryItem(null, 0, null);
    }

    /**
     * Queues a detach for every cached fragment and commits them all in one finishUpdate.
     */
    public void detachAll(ViewGroup container) {
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.valueAt(i);
            if (transaction == null) {
                transaction = this.fragmentManager.beginTransaction();
            }
            transaction.detach(fragment);
        }
        finishUpdate(container);
    }

    /**
     * Returns the cached fragment, or asks the source for a new one and marks it as a page. A new
     * fragment is not cached until instantiateItem runs.
     */
    public BaseFragment getFragment(int position) {
        BaseFragment fragment = fragments.get(position);
        if (fragment == null) {
            fragment = pageSource.createFragment(position);
            fragment.setIsPageMode();
        }
        return fragment;
    }

    /**
     * Title, badge and icon fall back to "", 0 and 0 for positions not instantiated yet.
     */
    public String getTitleAt(int position) {
        BaseFragment fragment = fragments.get(position);
        return fragment != null ? fragment.getTitle() : "";
    }

    public int getPageBadgeAt(int position) {
        BaseFragment fragment = fragments.get(position);
        return fragment != null ? fragment.getPageBadge() : 0;
    }

    public int getIconResAt(int position) {
        BaseFragment fragment = fragments.get(position);
        return fragment != null ? fragment.getIconRes() : 0;
    }

    /**
     * Nothing in this class clears the flag again. After the first call the adapter reports no
     * pages, and repeated calls send no more notifications.
     */
    public void invalidate() {
        if (!invalidated) {
            invalidated = true;
            notifyDataSetChanged();
        }
    }


    public void attachAll(ViewGroup container) {
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.valueAt(i);
            if (transaction == null) {
                transaction = this.fragmentManager.beginTransaction();
            }
            transaction.attach(fragment);
        }
        finishUpdate(container);
    }

    /**
     * Drops the fragment from the cache and lets the base class handle it. It then queues a full
     * remove on the shared transaction unless the manager is destroyed.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        int index = object instanceof BaseFragment ? fragments.indexOfValue((BaseFragment) object) : -1;
        if (index >= 0) {
            fragments.removeAt(index);
        }
        super.destroyItem(container, position, object);
        if (object instanceof Fragment && !fragmentManager.isDestroyed()) {
            Fragment fragment = (Fragment) object;
            if (transaction == null) {
                transaction = fragmentManager.beginTransaction();
            }
            transaction.remove(fragment);
        }

    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // A destroyed manager can't commit, so the pending transaction is left untouched.
        if (fragmentManager.isDestroyed()) {
            return;
        }
        super.finishUpdate(container);
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            // Runs the commit immediately so fragments are in place before the pager continues.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public int getCount() {
        return invalidated || pageSource == null ? 0 : pageSource.getCount2();
    }

    @Override
    public Fragment getItem(int i) {
        return getFragment(i);
    }


    /**
     * Ids come from the source, so a page keeps its fragment even when positions shift.
     */
    @Override
    public long getItemId(int position) {
        return pageSource != null ? pageSource.getItemIdAt(position) : super.getItemId(position);
    }

    @Override
    public int getItemPosition(Object object) {
        int result;
        if (invalidated) {
            result = POSITION_NONE;
        } else if (object instanceof BaseFragment) {
            BaseFragment fragment = (BaseFragment) object;
            result = pageSource.getPositionOf(fragment);
            int index = fragments.indexOfValue(fragment);
            if (index >= 0) {
                index = fragments.keyAt(index);
            }
            // When the source now places a cached fragment elsewhere, the cache entries swap. A
            // fragment cached at 2 but now at 0 moves to key 0, and whatever was at 0 moves to key
            // 2.
            if ((result >= 0) && (index != result)) {
                BaseFragment replaced;
                fragments.remove(index);
                replaced = fragments.get(result);
                fragments.put(result, fragment);
                if (replaced != null) {
                    fragments.put(index, replaced);
                }
            }
        } else {
            result = super.getItemPosition(object);
        }

        return result;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getTitleAt(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseFragment fragment = (BaseFragment) super.instantiateItem(container, position);
        if (fragment != null) {
            pageSource.onFragmentInstantiated(fragment);
            if (fragment instanceof PageModeAware) {
                ((PageModeAware) fragment).activatePageMode();
            }
            fragments.put(position, fragment);
            // The source hears onPagesChanged once the cache holds as many fragments as getCount
            // reports.
            if (fragments.size() == getCount()) {
                pageSource.onPagesChanged();
            }
        }
        return fragment;
    }

    @Override
    public void notifyDataSetChanged() {
        if (Thread.currentThread() != creatorThread) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    TabPagerAdapter.super.notifyDataSetChanged();
                }
            });
        } else {
            super.notifyDataSetChanged();
        }
    }

    public interface PageSource {

        int getPositionOf(BaseFragment fragment);

        int getCount2();

        long getItemIdAt(int position);

        BaseFragment createFragment(int id);

        void onFragmentInstantiated(BaseFragment fragment);

        void onPagesChanged();
    }

    public interface PageModeAware {
        void activatePageMode();
    }

}
