/*
 * Hosts the main screen: a pager of app-list pages chosen by a bit-flag setting, plus the toolbar,
 * drawer and split menus that lead to the other screens. onCreate binds the work service,
 * registers a connectivity receiver and a settings listener, and builds pageIds from the
 * "main_active_pages" setting. The pager then calls createPageFragment for each id. Each
 * AppListFragment reports its counts through pageStateListener, which feeds the shared badgeCount
 * shown in the toolbar badge and tab strip. The work service reports loading state and notices
 * through workCallback. Settings changes are routed by key in onSharedPreferenceChanged. onDestroy
 * undoes the registrations made in onCreate.
 */
package ru.pelnetia.app4pda.fragments;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.internal.view.SupportMenu;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.internal.view.SupportMenuInflater;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;
import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.app4pda;
import ru.pelnetia.app4pda.backup.AppDatabase;
import ru.pelnetia.app4pda.backup.LicenseChecker;
import ru.pelnetia.app4pda.backup.NetworkUtils;
import ru.pelnetia.app4pda.dialog.ChoiceDialog;
import ru.pelnetia.app4pda.dialog.LoginDialog;
import ru.pelnetia.app4pda.dialog.MessageDialog;
import ru.pelnetia.app4pda.dialog.PostViewDialog;
import ru.pelnetia.app4pda.fragments.base.BaseFragment;
import ru.pelnetia.app4pda.fragments.base.BasePagerFragment;
import ru.pelnetia.app4pda.fragments.base.BaseRecyclerFragment;
import ru.pelnetia.app4pda.items.ActionItem;
import ru.pelnetia.app4pda.items.BadgeItem;
import ru.pelnetia.app4pda.items.ListItem;
import ru.pelnetia.app4pda.items.NamedDate;
import ru.pelnetia.app4pda.services.IWorkService;
import ru.pelnetia.app4pda.services.MainCallback;
import ru.pelnetia.app4pda.ui.MainActivity;
import ru.pelnetia.app4pda.util.AppUtils;
import ru.pelnetia.app4pda.views.BadgeDrawable;

public class MainFragment extends BasePagerFragment implements ru.pelnetia.app4pda.ActivityMenuCallback, ChoiceDialog.ChoiceListener, LicenseChecker.FullVersionListener {
    private static String TAG = "MainFragment";


    /**
     * Sum of the latest counts reported by the non-favourite pages; kept in step by onBadgeChanged
     * and shown by badgeIcon and the home-screen badge.
     */
    private int badgeCount = 0;
    /**
     * Created in onCreateCustomOptionsMenu; null until the options menu has been built, so every
     * update checks for null.
     */
    private BadgeDrawable badgeIcon;

    /**
     * Page ids in pager order; a pager position indexes this list, and each id is also the
     * selection flag passed to that page's AppListFragment.
     */
    private ArrayList<Integer> pageIds = new ArrayList<Integer>();
    /**
     * Flags of the pages currently shown, always including 2 (apps); getPositionOf uses it to drop
     * pages that were switched off.
     */
    private int activePagesFlag;
    /**
     * Pager position of the apps page, returned by getDefaultPosition.
     */
    private int defaultPosition;

    /**
     * True while the work service reports loading; hides the update menu item.
     */
    private boolean updateRunning = false;
    /**
     * True while a list page is in selection mode; the split action menu is then disabled and
     * dimmed.
     */
    private boolean splitMenuDisabled = false;

    private AppListFragment.AppListListener pageStateListener = new AppListFragment.AppListListener() {
        // Last count reported per page view type, so a new report can replace the old one in
        // badgeCount rather than add to it.
        private SparseIntArray counts = new SparseIntArray();

        @Override
        public void onBadgeChanged(int viewType, final int count) {
            // SparseIntArray.get returns 0 for a page that has not reported yet, so its first
            // report simply adds its count.
            final int prevCount = counts.get(viewType);
            counts.put(viewType, count);
            // all pages except favourites count towards the badge
            if ((viewType & 0x1007) != 0) {
                // Example: the apps page (2) reports 3, then 5; badgeCount gains 3, then loses 3
                // and gains 5, for a net 5. The favourites page (8) fails the mask test, so its
                // counts never reach the badge.
                badgeCount -= prevCount;
                badgeCount += count;
            }
            // Captured before posting so the UI runnable redraws only when this page's count
            // actually changed.
            final boolean needUpdate = !(prevCount == count);
            // The badge drawable and tab strip are views, so their update is posted to the UI
            // thread whatever thread reported the count.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (needUpdate) {
                        if (badgeIcon != null)
                            badgeIcon.setCount(badgeCount);
                        updateTabStrip();
                    }
                }
            });
        }

        @Override
        public void onSelectionModeChanged(boolean active) {
            // While items are being selected, the drawer is locked and the split menu is disabled,
            // so its buttons can't act on the selection by mistake.
            getSupportActivity().setDrawerEnabled(!active);
            splitMenuDisabled = active;
            invalidateCustomSplitActionMenu();
        }

    };

    private MainCallback.Stub workCallback = new MainCallback.Stub() {

        @Override
        public void onLoadingChanged(boolean isLoading) {
            // Stored and then read by onPrepareCustomOptionsMenu, which hides the update button
            // while a load runs.
            updateRunning = isLoading;
            invalidateCustomOptionsMenu();
        }

        @Override
        public void onAppsLoaded(List<NamedDate> noticeList) {
            // Notices are shown only when the list has entries and the fragment is resumed,
            // because the dialogs need an active fragment manager; otherwise this batch is not
            // shown.
            if (noticeList.size() > 0 && isResumed()) {
                showAdsDialog(noticeList, 0);
            }
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Each page may need different toolbar items, so the menu is rebuilt on every page
            // switch.
            invalidateOptionsMenu();
        }
    };

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onCreate for connectivity changes; a refresh is asked for only when a
            // connection is up and the service is bound.
            if (NetworkUtils.isConnected(context)) {
                if (mAppContext.getWorkService() != null) {
                    try {
                        mAppContext.getWorkService().refresh();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    /**
     * Warns that no Play Store token is stored and offers to open AuthGoogleFragment. Without a
     * token it shows only when forced by showLogin or after a version change; with a token it
     * never shows.
     */
    private void checkGoogleAccount(boolean showLogin) {
        if (!mSettings.hasPlayStoreToken() && (showLogin || mSettings.isVersionChanged())) {
            MessageDialog dl = MessageDialog.newInstance(null, getString(R.string.google_accounts_check_failed));
            dl.setListener(new MessageDialog.NoOpDialogListener() {
                @Override
                public int getPositiveLabel() {
                    return R.string.action_auth;
                }
                @Override
                public void onPositiveClick(Bundle bn) {
                    AuthGoogleFragment fragment = new AuthGoogleFragment();
                    setFragmentToActivity(fragment, TAG);
                }
            });
            dl.show(getFragmentManager(), TAG);
        }
    }
    /**
     * Maps a page id to its tab title; ids not listed here get an empty title.
     */
    private String getPageTitle(int pageId) {
        switch (pageId) {
            case 2:
                return getString(R.string.page_apps);
            case 4:
                return getString(R.string.page_games);
            case 4096:
                return getString(R.string.page_emulators);
            case 8:
                return getString(R.string.page_fav);
            case 1:
                return getString(R.string.page_no_links);
            default:
                return "";
        }
    }
    /**
     * Rebuilds pageIds from the flags in a fixed order: favourites, apps, games, emulators, no
     * links. Apps is added whatever the flags say. Example: 4 gives [2, 4], activePagesFlag 6 and
     * defaultPosition 0. The default 4111 (4096+8+4+2+1) gives [8, 2, 4, 4096, 1] and
     * defaultPosition 1.
     */
    private void setActivePages(int activePages) {
        pageIds.clear();
        if ((activePages & 8) != 0) {
            pageIds.add(8);
        }
        pageIds.add(2);
        if ((activePages & 4) != 0) {
            pageIds.add(4);
        }
        if ((activePages & 0x1000) != 0) {
            pageIds.add(4096);
        }
        if ((activePages & 1) != 0) {
            pageIds.add(1);
        }
        // OR-ing in 2 keeps activePagesFlag in line with pageIds, which always holds the apps
        // page.
        activePagesFlag = activePages | 2;
        // Called after every rebuild, so the default position always points at the apps page in
        // the new order.
        setCurrentPage(2);
    }
    private void setCurrentPage(int pageId) {
        // indexOf returns -1 for an id that is not in pageIds; setActivePages passes only 2, which
        // is always present.
        defaultPosition = pageIds.indexOf(pageId);
    }
    private void showAdsDialog(final List<NamedDate> noticeList, final int i) {
        final NamedDate notice = noticeList.get(i);
        MessageDialog dialog = MessageDialog.newInstanceWithCallback(getString(R.string.attention), Html.fromHtml(notice.getName()), new MessageDialog.NoOpDialogListener() {
            @Override
            public int getPositiveLabel() {
                return R.string.action_i_read;
            }

            @Override
            public int getNegativeLabel() {
                return R.string.action_later;
            }

            @Override
            public void onPositiveClick(Bundle bn) {
                // Stores the date of the last notice the user confirmed under "notice_update",
                // before the next dialog opens.
                mSettings.putLong("notice_update", notice.getDate().getTime());
                if (i < noticeList.size() - 1) {
                    showAdsDialog(noticeList, i + 1);
                }
            }
        });
        dialog.show(getFragmentManager(), "AdsDialog");
    }
    /**
     * Offers the paid version. "Buy" opens the URL from the "license_buy_url" parse rule in a
     * browser. The neutral "rule" button stays open while it shows the post from
     * "license_buy_rule_url". Either action does nothing when its URL is empty.
     */
    private void showLicenseDialog() {
        if (getActivity() != null) {
            MessageDialog dialog = MessageDialog.newInstance(getString(R.string.licensing_not_allow), Html.fromHtml(getString(R.string.licensing_not_allow_message)));
            dialog.setListener(new MessageDialog.NoOpDialogListener() {
                @Override
                public int getPositiveLabel() {
                    return R.string.action_buy;
                }

                @Override
                public void onPositiveClick(Bundle bn) {
                    String url = mSettings.getParseRule("license_buy_url");
                    if (!TextUtils.isEmpty(url)) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                }

                @Override
                public void onNeutralClick() {
                    String url = mSettings.getParseRule("license_buy_rule_url");
                    if (!TextUtils.isEmpty(url)) {
                        PostViewDialog.fromFindPostUrl(getString(R.string.app_name), url).show(getFragmentManager(), "PostViewDialog LicenseBuyRule");
                    }
                }

            });
            dialog.setNeutralButtonKeepOpen(getString(R.string.action_rule), true);
            dialog.setMessageTextSize(14);
            dialog.show(getFragmentManager(), "Warning");
        }
    }
    /**
     * Shown when a login-only drawer item is picked while logged out; its neutral button opens
     * LoginDialog, which reports to the drawer's menu fragment.
     */
    private void showLoginDialog() {
        if (getActivity() != null) {
            MessageDialog dialog = MessageDialog.newInstance(getString(R.string.warning), getString(R.string.warning_no_login));
            dialog.setNeutralButton(getString(R.string.auth));
            dialog.setListener(new MessageDialog.NoOpDialogListener(){
                @Override
                public void onNeutralClick() {
                    LoginDialog dialog2 = new LoginDialog();
                    dialog2.setListener(getSupportActivity().getMenuFragment());
                    dialog2.show(getFragmentManager(), MainFragment.TAG);
                }
            });
            dialog.show(getFragmentManager(), "Warning");
        }
    }
    /**
     * Runs once, on a delay from onCreate. If logged out, it shows LoginDialog and, on result code
     * 1 or 2, forces the Google account check; other results skip the check. If logged in, the
     * Google check runs only when the version has changed.
     */
    private void checkLoginState() {
        if (!mSettings.isLoggedIn()) {
            LoginDialog dialog = new LoginDialog();
            dialog.setListener(new LoginDialog.LoginListener(){

                @Override
                public void onMessage(String message) {
                    Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResult(int resultCode) {
                    if (resultCode == 1 || resultCode == 2) {
                        checkGoogleAccount(true);
                    }
                }
            });
            dialog.show(getFragmentManager(), MainFragment.TAG);
        } else {
            checkGoogleAccount(false);
        }
    }

    @Override
    public long getItemIdAt(int position) {
        int base = TAG.hashCode()*10;
        return pageIds.get(position)+base;
    }
    @Override
    protected void populateSuggestions(ArrayList<ListItem> items, MatrixCursor cursor, String query) {
        super.populateSuggestions(items, cursor, query);
        ActionItem actionItem = new ActionItem(query, getString(R.string.search_in_catalog), 30, query);
        items.add(actionItem);
        // The cursor row mirrors the item just added to items; its id column is always "0".
        cursor.addRow(new Object[]{String.valueOf(0), actionItem.getTitleText()});
    }
    @Override
    public void onFragmentInstantiated(BaseFragment fragment) {
        // Each list page gets pageStateListener so its badge counts and selection-mode changes
        // reach this fragment.
        super.onFragmentInstantiated(fragment);
        if (fragment instanceof AppListFragment) {
            ((AppListFragment)fragment).setListener(pageStateListener);
        }
    }
    @Override
    protected void setSearchQuery(ListItem item, boolean submit) {
        // The catalog action from populateSuggestions opens CatalogFragment with the typed text;
        // all other suggestions keep the base search behaviour.
        if (item.getViewType() == 30) {
            setFragmentToActivity(CatalogFragment.newInstance(item.getDisplayText().toString(), null, null), TAG);
            hideKeyboard();
        } else {
            super.setSearchQuery(item, submit);
        }
    }

    @Override
    public void onFullVersionChanged(boolean fullVersion) {
        MainActivity mainActivity = getSupportActivity();
        if (mainActivity != null) {
            MenuFragment menuFragment = mainActivity.getMenuFragment();
            if (menuFragment!=null) {
                menuFragment.rebuildItems();
            }
        }

    }

    @Override
    public int getPositionOf(BaseFragment fragment) {
        if (fragment instanceof AppListFragment) {
            if ((((AppListFragment) fragment).getSelectionFlags()&activePagesFlag) == 0) {
                return PagerAdapter.POSITION_NONE;
            } else {
                return pageIds.indexOf(((AppListFragment) fragment).getSelectionFlags());
            }
        }
        return super.getPositionOf(fragment);
    }
    @Override
    public BaseFragment createFragment(int i) {
        return createPageFragment(i);
    }
    @Override
    public void onPagesChanged() {
        log("onFinishLoadPages()");
        if (mAppContext.getWorkService() != null) {
            onWorkServiceConnected();
        }
        super.onPagesChanged();
    }
    @Override
    public int getCount2() {
        return pageIds.size();
    }
    @Override
    public void onItemSelected(int item) {
        mSettings.setAppSorting(item);
    }
    @Override
    protected int getDefaultPosition() {
        return defaultPosition;
    }
    /**
     * Builds the page at pager position i; the page id doubles as the list's selection flags and
     * picks its tab title.
     */
    public BaseRecyclerFragment createPageFragment(int i) {
        log("getItemFragment("+i+")");
        int selectionFlags = pageIds.get(i);
        return AppListFragment.newInstance(selectionFlags, 272, getPageTitle(selectionFlags));
    }

    @Override
    public void onWorkServiceConnected() {
        log("onWorkServiceConnected()");
        runOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mAppContext.getWorkService() != null) {
                            updateRunning = mAppContext.getWorkService().registerCallback(workCallback);
                            invalidateCustomOptionsMenu();
                            mAppContext.getWorkService().refresh();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }, DELAY_ACTION_UPDATE);
    }

    @Override
    public int getActionBarBackgroundAttr() {
        return R.attr.actionBarColorMain;
    }
    @Override
    public String getLocalTag() {
        return TAG;
    }
    @Override
    public MenuFragment.MenuCallback getMenuCallback() {
        return menuCallback;
    }
    @Override
    public int getStatusBarBackgroundAttr() {
        return R.attr.statusBarColorMain;
    }
    @Override
    public boolean isMenuEnabled() {
        return true;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Options menu handling and the pager listener are set here, once the activity exists and
        // the pager can accept the listener.
        setHasOptionsMenu(true);
        setPageChangeListener(pageChangeListener);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The home item is taken as handled here and is not passed to the base class.
            case android.R.id.home:
                result = true;
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActivity() != null && getSupportActivity().getMenuFragment() != null) {
            getSupportActivity().getMenuFragment().rebuildItems();
        }

        // Paired with unregisterReceiver in onDestroy; a receiver left registered would outlive
        // this fragment.
        getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        mAppContext.addCallback(this);
        mAppContext.bindWorkService();

        mSettings.addListener(this);

        // A missing or unreadable setting becomes 0, which setActivePages still turns into a
        // single apps page.
        setActivePages(AppUtils.parseIntOrZero(mSettings.getString("main_active_pages", "4111")));

        runOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed runnable may run after the fragment has been detached, so it does
                // nothing without an activity. Otherwise it cancels that notification and clears
                // the update records in the database.
                if (getActivity()!=null) {
                    NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(21590);
                    AppDatabase.getInstance(mAppContext).clearUpdates();
                }
            }
        }, DELAY_ACTION_UPDATE);

        runOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                checkLoginState();
            }
        }, DELAY_ACTION_DEFAULT);
    }
    @Override
    public boolean onCreateCustomOptionsMenu(SupportMenu menu, SupportMenuInflater inflater) {
        inflater.inflate(R.menu.menu_apps_ext, menu);
        final MenuItem item = menu.findItem(R.id.menu_available_updates);
        // Kept in a field so badge reports that come in later can update the icon without
        // rebuilding the menu.
        badgeIcon = new BadgeDrawable(mAppContext, badgeCount);
        item.setIcon(badgeIcon);

        badgeIcon.setCount(badgeCount);
        return true;
    }
    @Override
    public boolean onCreateCustomSecondOptionsMenu(SupportMenu menu, SupportMenuInflater inflater) {
        inflater.inflate(R.menu.menu_apps_ext2, menu);
        return true;
    }
    @Override
    public boolean onCreateCustomSplitActionMenu(SupportMenu menu, SupportMenuInflater inflater) {
        inflater.inflate(R.menu.menu_apps, menu);
        return true;
    }
    @Override
    public void onDestroy() {
        // Each registration made in onCreate is undone here: the settings listener, the service
        // callback and the connectivity receiver.
        mSettings.removeListener(this);
        super.onDestroy();

        // The service callback is removed only while the service is still bound, because
        // getWorkService can return null.
        if (mAppContext.getWorkService() != null) {
            try {
                mAppContext.removeCallback(this);
                mAppContext.getWorkService().unregisterCallback();
                log("Unregister WorkService main callback");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        getActivity().unregisterReceiver(connectivityReceiver);
    }
    @Override
    public void onInitializedCustomMenu(SupportMenu menu) {

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toolbar items go through the same menuCallback as the drawer, so both menus lead to the
        // same screens.
        return menuCallback.onItemSelected(item.getItemId());
    }
    @Override
    public void onPrepareCustomOptionsMenu(SupportMenu menu) {
        super.onPrepareCustomOptionsMenu(menu);
        // Only menus that are present, have visible items and come with settings are adjusted.
        if (menu != null && menu.hasVisibleItems() && mSettings != null) {
            SupportMenuItem searchItem = (SupportMenuItem) menu.findItem(R.id.menu_search);
            // The search item is touched only when its visibility differs from the
            // "search_button_main" setting.
            if (searchItem != null && searchItem.isVisible() != mSettings.isSearchButtonMain()) {
                searchItem.setVisible(mSettings.isSearchButtonMain());
            }
            SupportMenuItem updateItem = (SupportMenuItem) menu.findItem(R.id.menu_update);
            if (updateItem != null) {
                updateItem.setVisible(!updateRunning);
            }
        }
    }
    @Override
    public void onPrepareCustomSplitActionMenu(Menu menu) {
        if (menu != null) {
            SparseBooleanArray buttonsState = mSettings.getActionbarButtons();
            for (int i = 0; i < menu.size(); i++) {
                SupportMenuItem item = (SupportMenuItem)menu.getItem(i);
                item.setShowAsAction(SupportMenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setVisible(buttonsState.get(item.getItemId()));
                item.setEnabled(!splitMenuDisabled);
                Drawable icon = item.getIcon();
                if (icon != null) icon.setAlpha(splitMenuDisabled ? 85 : 255);
            }
        }
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // The page flags are restored after the position; setActivePages rebuilds pageIds and also
        // sets defaultPosition back to the apps page.
        super.onRestoreInstanceState(savedInstanceState);
        setCurrentPosition(savedInstanceState.getInt("current_page"));
        setActivePages(savedInstanceState.getInt("active_pages_flag"));
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without a pager, position 1 is saved.
        outState.putInt("current_page", getViewPager() != null?getViewPager().getCurrentItem():1);
        outState.putInt("active_pages_flag", activePagesFlag);
    }
    @Override
    public void onSharedPreferenceChanged(String key) {
        try {
            if (key != null) {
                IWorkService work = mAppContext.getWorkService();
                if (key.equals("search_button_main")) {
                    invalidateCustomOptionsMenu();
                }
                if (key.equals("tabs_badger")) {
                    updateTabStrip();
                }
                if (key.equals("home_badger")) {
                    // Applies or clears the launcher badge at once, using the current badgeCount.
                    if (mSettings.isHomeBadger()) {
                        ShortcutBadger.applyCount(mAppContext, badgeCount);
                    } else {
                        ShortcutBadger.removeCount(mAppContext);
                    }
                }
                // Any key for a single split-bar button rebuilds the split menu, which reads those
                // flags in onPrepareCustomSplitActionMenu.
                if (key.startsWith("actionbar_buttons_")) {
                    invalidateCustomSplitActionMenu();
                }
                if (key.equals("hide_not_launched_apps") && work != null) {
                    work.resume();
                }
                if (key.equals("ui_mark_color")) {

                }
                if (key.equals("ui_animation")) {

                }
                if (key.equals("google_play_show_update") && work != null) {
                    try {
                        // The second argument is true only for this key; the "full_version" branch
                        // passes false with the same full-version value.
                        work.setFlags(mSettings.isFullVersion(), true);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                if (key.equals("full_version")) {
                    // On a change of version the service flags are updated, and in the full
                    // version the service is also set inactive. The second options menu is then
                    // rebuilt and the result is logged.
                    boolean isFullVersion = mSettings.isFullVersion();
                    if (work != null) {
                        try {
                            work.setFlags(isFullVersion, false);
                            if (isFullVersion) {
                                work.setActive(false);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                    invalidateCustomSecondOptionsMenu();
                    if (isFullVersion) {
                        Log.i(TAG, "License valid.");
                    } else {
                        Log.i(TAG, "License no valid.");
                    }
                }
                // A changed Google account or changed cookies means new credentials, so a refresh
                // is requested.
                if (key.equals("google_account_email") || "cookies".equals(key)) {
                    if (work != null) {
                        work.refresh();
                    }
                }
                if ("image_cache_size".equals(key)) {
                    mImageLoader.setMaxCacheSize(mSettings.getImageCacheSize());
                }
                if ("version_level".equals(key) && work != null) {
                    work.shutdown();
                }

                if ("main_active_pages".equals(key)) {
                    // The pages are rebuilt from the new flags, and refreshPages lets the pager
                    // drop or add pages through getPositionOf.
                    setActivePages(AppUtils.parseIntOrZero(mSettings.getString(key, "4111")));
                    refreshPages();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void setActionBar() {
        ActionBar actionBar = getSupportActivity().getSupportActionBar();

        TypedValue hideIconValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.actionBarHideIcon, hideIconValue, true);
        boolean hideIcon = hideIconValue.type == TypedValue.TYPE_INT_BOOLEAN && hideIconValue.data != 0;

        TypedValue hideTitleValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.actionBarHideTitle, hideTitleValue, true);
        boolean hideTitle = hideTitleValue.type == TypedValue.TYPE_INT_BOOLEAN && hideTitleValue.data != 0;

        TypedValue materialMenuValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.materialMenu, materialMenuValue, true);
        boolean materialMenu = materialMenuValue.type == TypedValue.TYPE_INT_BOOLEAN && materialMenuValue.data != 0;

        if (!materialMenu) {
            if (hideIcon) {
                if (hideTitle) {
                    actionBar.setIcon(R.drawable.icon_transparent_long);
                } else {
                    actionBar.setIcon(R.drawable.icon_transparent);
                }
            } else {
                actionBar.setIcon(R.mipmap.ic_launcher);
            }
        }

        if (hideTitle) {
            actionBar.setTitle(null);
        } else {
            // The title shows the paid variant of the app name when the full version is active.
            actionBar.setTitle(mSettings.isFullVersion() ? R.string.app_name_plus : R.string.app_name);
        }

        actionBar.setSubtitle(null);
    }

    /**
     * Drives both the drawer and the toolbar menu. onItemPrepared filters the drawer items, and
     * onItemSelected opens the screen for an item id.
     */
    private MenuFragment.MenuCallback menuCallback = new MenuFragment.MenuCallback() {
        @Override
        public int getMenuResId() {
            return R.menu.menu_apps;
        }

        @Override
        public ListItem onItemPrepared(ListItem item) {
            // With colour icons turned on, the badge items are marked disabled.
            if (item instanceof BadgeItem) {
                ((BadgeItem)item).setDisabled(mSettings!=null && mSettings.isColorIcons());
            }

            // Both history settings default to true, so the history items show unless they are
            // turned off.
            boolean hasHistoryInstalls = mSettings != null && mSettings.getBoolean("history_installations", true);
            boolean hasHistoryDownloads = mSettings != null && mSettings.getBoolean("history_downloads", true);
            switch (item.getCount()) {
                case R.id.menu_history_installs:
                    if (!hasHistoryInstalls) {
                        // Returning null leaves the item out of the built menu.
                        item = null;
                    }
                    break;
                case R.id.menu_history_downloads:
                    if (!hasHistoryDownloads) {
                        item = null;
                    }
                    break;
                case R.id.menu_my_devices:
                    // "My devices" stands in for history. It is shown only when both history items
                    // are turned off.
                    if (hasHistoryInstalls || hasHistoryDownloads) {
                        item = null;
                    }
                    break;
                case R.id.menu_group_moderate:
                case R.id.menu_moderate_complaints:
                case R.id.menu_moderate_hidden:
                case R.id.menu_moderate_not_found:
                    // The moderation items are shown only when the full version is active; with no
                    // settings available they stay.
                    if (mSettings != null && !mSettings.isFullVersionActive()) {
                        item = null;
                    }
                    break;
                default:
                    break;
            }
            return item;
        }

        @Override
        public boolean onItemSelected(int item) {
            // The result says whether the id was handled. Unknown ids, and the licensed items
            // picked without the full version, return false.
            boolean result = true;
            switch (item) {
                case R.id.menu_update:
                    if (mAppContext.getWorkService() != null) {
                        try {
                            mAppContext.getWorkService().refresh();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case R.id.menu_catalog:
                    CatalogPagerFragment catalog = new CatalogPagerFragment();
                    setFragmentToActivity(catalog, TAG);
                    break;
                case R.id.menu_sorting:
                    SparseArray<CharSequence> items = new SparseArray<CharSequence>();
                    items.put(0, getString(R.string.sorting_by_date_update));
                    items.put(1, getString(R.string.sorting_by_name));
                    items.put(2, Html.fromHtml(getString(R.string.sorting_by_update_date)));
                    items.put(3, Html.fromHtml(getString(R.string.sorting_by_update_name)));
                    ChoiceDialog dialog = ChoiceDialog.newInstance(getString(R.string.sorting), items, mSettings.getAppSorting());
                        // Target fragment request code 1 sends the choice back to onItemSelected,
                        // which saves it as the app sorting.
                        dialog.setTargetFragment(MainFragment.this, 1);
                        dialog.show(getFragmentManager(), "MainFragment");
                    break;
                case R.id.menu_available_updates:
                    // Opens a separate list showing only available updates, the same screen the
                    // badge icon stands for.
                    AppListFragment updates = AppListFragment.newInstance(32, 272, getString(R.string.available_updates));
                    setFragmentToActivity(updates, TAG);
                    break;
                case R.id.menu_downloads:
                    DownloadsFragment downloads = new DownloadsFragment();
                    setFragmentToActivity(downloads, TAG);
                    break;
                case R.id.menu_history_installs:
                    if (mSettings.isLoggedIn()) {
                        HistoryInstallsPagerFragment history = new HistoryInstallsPagerFragment();
                        setFragmentToActivity(history, TAG);
                    } else {
                        showLoginDialog();
                    }
                    break;
                case R.id.menu_history_downloads:
                    if (mSettings.isLoggedIn()) {
                        HistoryDownloadsPagerFragment historyDownloads = new HistoryDownloadsPagerFragment();
                        setFragmentToActivity(historyDownloads, TAG);
                    } else {
                        showLoginDialog();
                    }
                    break;
                case R.id.menu_my_devices:
                    if (mSettings.isLoggedIn()) {
                        MyDeviceFragment myDevice = new MyDeviceFragment();
                        setFragmentToActivity(myDevice, TAG);
                    } else {
                        showLoginDialog();
                    }
                    break;
                case R.id.menu_digest:
                    if (mSettings.isLoggedIn()) {
                        // Off Wi-Fi, the digest is opened only after a size warning, unless the
                        // user has chosen not to be asked again. On Wi-Fi, or with the warning
                        // turned off, it opens directly.
                        if (!NetworkUtils.isWifiConnected(getActivity()) && !mSettings.getBoolean("digest_warning_big_size", false)) {
                            final MessageDialog dialog2 = MessageDialog.newInstance(getString(R.string.warning), getString(R.string.warning_digest_big_size));
                            dialog2.setCheckBoxText(getString(R.string.not_ask));
                            dialog2.setListener(new MessageDialog.NoOpDialogListener(){
                                @Override
                                public int getPositiveLabel() {
                                    return R.string.action_open;
                                }
                                @Override
                                public void onPositiveClick(Bundle bn) {
                                    // Ticking "don't ask" counts only if the user then opens the
                                    // digest; that is when the choice is saved and the warning is
                                    // skipped in future.
                                    if (dialog2.isCheckBoxChecked()) {
                                        mSettings.put("digest_warning_big_size", Boolean.valueOf(true));
                                    }
                                    DigestPagerFragment digest = DigestPagerFragment.newInstance(false);
                                    setFragmentToActivity(digest, TAG);
                                }
                            });
                            dialog2.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                  @Override
                                  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                      // While the checkbox is ticked the negative button is
                                      // disabled, so a "don't ask" choice can only be confirmed by
                                      // opening.
                                      Button button = dialog2.getButton(Dialog.BUTTON_NEGATIVE);
                                      if (button != null) {
                                          button.setEnabled(!isChecked);
                                      }
                                  }
                            });
                            dialog2.show(getFragmentManager(), "Digest Warning");
                        } else {
                            DigestPagerFragment digest = DigestPagerFragment.newInstance(false);
                            setFragmentToActivity(digest, TAG);
                        }
                    } else {
                        showLoginDialog();
                    }
                    break;
                case R.id.menu_digest_light:
                    // Without the full version, the licence dialog is shown instead and the item
                    // is reported as not handled.
                    if (mSettings.isFullVersion()) {
                        DigestPagerFragment digest = DigestPagerFragment.newInstance(true);
                        setFragmentToActivity(digest, TAG);
                    } else {
                        result = false;
                        showLicenseDialog();
                    }
                    break;
                case R.id.menu_chart_month:
                    if (mSettings.isFullVersion()) {
                        ChartPagerFragment chart = new ChartPagerFragment();
                        setFragmentToActivity(chart, TAG);
                    } else {
                        result = false;
                        showLicenseDialog();
                    }
                    break;
                case R.id.menu_moderate_complaints:
                    // Moderation screens open only in the active full version; otherwise picking
                    // the item does nothing, though it still counts as handled.
                    if (mSettings.isFullVersionActive()) {
                        ModeratorJobPagerFragment job = new ModeratorJobPagerFragment();
                        setFragmentToActivity(job, TAG);
                    }
                    break;
                case R.id.menu_moderate_hidden:
                    if (mSettings.isFullVersionActive()) {
                        // Both moderation lists use ModeratorHiddenFragment; the argument, 4 here
                        // and 5 for "not found", picks the list.
                        ModeratorHiddenFragment hidden = ModeratorHiddenFragment.newInstance(4);
                        setFragmentToActivity(hidden, TAG);
                    }
                    break;
                case R.id.menu_moderate_not_found:
                    if (mSettings.isFullVersionActive()) {
                        ModeratorHiddenFragment hidden = ModeratorHiddenFragment.newInstance(5);
                        setFragmentToActivity(hidden, TAG);
                    }
                    break;
                case R.id.menu_system_apps:
                    // System apps and hidden apps use AppListFragment with their own selection
                    // flags, rather than a page of this pager.
                    AppListFragment system = AppListFragment.newTitledInstance(256, getString(R.string.systems));
                    setFragmentToActivity(system, TAG);
                    break;
                case R.id.menu_hidden:
                    AppListFragment hidden = AppListFragment.newTitledInstance(16, getString(R.string.hidden));
                    setFragmentToActivity(hidden, TAG);
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }
    };
}
