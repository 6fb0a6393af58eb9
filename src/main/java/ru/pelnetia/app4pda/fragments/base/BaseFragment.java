/*
 * Base class for the app's fragments, covering view caching, theming, the three custom menus, bar
 * coloring and thread handoff. It caches one inflated view per instance and inflates it under the
 * theme chosen in preferences. Once the host MainActivity has an action bar, it builds three
 * custom menus and hands them to that activity's top and bottom menu views. It also colors the
 * action bar, status bar and navigation bar from preferences. It registers as a preference
 * listener in onCreate and unregisters in onDestroy, so theme and color changes arrive through
 * onSharedPreferenceChanged; UI work from other threads is routed through runOnUiThread, and page
 * mode skips action bar setup, bar coloring and back stack listening.
 */
package ru.pelnetia.app4pda.fragments.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.TextView;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.app4pda;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.icon.ImageFetcher;
import ru.pelnetia.app4pda.fragments.MenuFragment;
import ru.pelnetia.app4pda.services.IWorkService;
import ru.pelnetia.app4pda.ui.MainActivity;
import ru.pelnetia.app4pda.views.CustomMenuView;

public abstract class BaseFragment extends Fragment implements
        PrefHelper.PrefChangeListener {

    private static final boolean DEBUG_FRAGMENT_LIFECYCLE = true;
    public static final int DELAY_MENU_ANIMATION = 200;
    public static final int DELAY_ACTION_DEFAULT = 100;
    public static final int DELAY_ACTION_UPDATE = 1000;

    private static final String TAG = "BaseFragment";
    protected app4pda mAppContext;
    protected PrefHelper mSettings;
    private boolean mIsPageMode = false;
    private Snackbar mSnackbar;
    private BaseFragment mParentFragment;
    private boolean mIsThemeChanged = false;
    /**
     * Handler() binds to the Looper of the thread that constructs the fragment, and mUiThread
     * records that same thread; runOnUiThread relies on the two agreeing.
     */
    private Handler mMainThreadHandle = new Handler();
    private Thread mUiThread = Thread.currentThread();
    /**
     * Static, so it is shared by every instance; each onCreate overwrites it with the action bar
     * color resolved from the current theme, and setActionBarColor compares the stored user color
     * against it.
     */
    private static int DEFAULT_COLOR;
    /**
     * The three menus are built only while null, in onActivityCreated, so they outlive view
     * re-creation and are not rebuilt when the activity is re-created for the same instance.
     */
    private android.support.v7.internal.view.menu.MenuBuilder mCustomOptionsMenu;
    private android.support.v7.internal.view.menu.MenuBuilder mCustomSecondOptionsMenu;
    private android.support.v7.internal.view.menu.MenuBuilder mCustomSplitActionMenu;
    /**
     * Forwards only while the fragment is added, so a back stack change that arrives after removal
     * never reaches subclass code; it is registered in onCreate and removed in onDestroy, both
     * only outside page mode.
     */
    private FragmentManager.OnBackStackChangedListener mBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        public void onBackStackChanged() {
            if (isAdded()) {
                BaseFragment.this.onBackStackChanged();
            }
        }
    };
    private int mActionBarColor;
    /**
     * Each flag holds what the matching create hook returned; only a menu whose flag is true is
     * handed to the activity's menu views, and setUserVisibleHint checks the second flag.
     */
    private boolean mIsCustomOptionsMenuCreated;
    private boolean mIsCustomSecondOptionsMenuCreated;
    private boolean mIsCustomSplitActionMenuCreated;
    /**
     * The item with id menu_progress in the custom options menu; when the subclass menu lacks it
     * this stays null and progress visibility falls back to the activity.
     */
    private MenuItem mProgressBar;
    /**
     * Cached root view; onCreateView returns the same instance on later calls, so its state
     * survives the fragment's view being destroyed and re-created.
     */
    protected View mFragmentView;
    private PagerFragmentCallback mPagerFragmentCallback;
    protected ImageFetcher mImageLoader;

    public BaseFragment() {
    }

    /**
     * Returns 0 when the attribute does not resolve to a resource or no activity is attached,
     * since the TypedValue then stays empty.
     */
    public int getThemedResourceId(int themeId) {
        TypedValue tv = getThemedTypedValue(themeId);
        return tv.resourceId;
    }

    /**
     * Only color-typed values are returned; any other type, or no activity, yields 0, which is
     * also the value of fully transparent black, so callers cannot tell the two apart.
     */
    public int getThemedColor(int themeId) {
        TypedValue tv = getThemedTypedValue(themeId);
        if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return tv.data;
        }
        return 0;
    }

    /**
     * A color value wins and becomes a ColorDrawable; otherwise a resource id above 0 is loaded;
     * with neither, null is returned and callers keep their current background.
     */
    public Drawable getThemedDrawable(int themeId) {
        Drawable drawable = null;
        TypedValue tv = getThemedTypedValue(themeId);
        if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            drawable = new ColorDrawable(tv.data);
        }
        if (drawable == null && tv.resourceId > 0) {
            drawable = getResources().getDrawable(tv.resourceId);
        }
        return drawable;
    }

    /**
     * resolveRefs is true, so chains of attribute references are followed; with no activity the
     * new TypedValue keeps type TYPE_NULL and resource id 0.
     */
    private TypedValue getThemedTypedValue(int themeId) {
        TypedValue tv = new TypedValue();
        Activity activity = getActivity();
        if (activity != null) {
            activity.getTheme().resolveAttribute(themeId, tv, true);
        }
        return tv;
    }

    /**
     * These three attribute ids are overridable; setActionBarColor reads them when it falls back
     * to themed drawables instead of the user color.
     */
    public int getActionBarBackgroundAttr() {
        return R.attr.actionBarColor;
    }

    public int getStatusBarBackgroundAttr() {
        return R.attr.statusBarColor;
    }

    public int getSystemBarBackgroundAttr() {
        return R.attr.systemBarColor;
    }

    @Override
    public void onStart() {
        logLifecycle("onStart()");
        super.onStart();
    }

    @Override
    public void onStop() {
        logLifecycle("onStop()");
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        logLifecycle("onCreateView()");
        // A new view is built only when none is cached or the theme flag is raised; after a
        // rebuild the flag is cleared so the next call reuses the view again.
        if (mFragmentView == null || mIsThemeChanged) {
            mIsThemeChanged = false;
            // The inflater is cloned onto a ContextThemeWrapper so subclass layouts take the theme
            // from preferences, whatever theme the activity itself carries.
            int theme = PrefHelper.getInstance(getActivity().getApplicationContext()).getThemeResId();
            Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), theme);
            inflater = inflater.cloneInContext(contextThemeWrapper);
            mFragmentView = onCreateView(inflater, savedInstanceState);
        }
        return mFragmentView;
    }

    /**
     * Subclass hook that builds the real view with the themed inflater; the default null leaves
     * the fragment without a view.
     */
    public View onCreateView(LayoutInflater inflater,
                             Bundle savedInstanceState) {
        return null;
    }

    /**
     * Walks the hierarchy depth first, giving every TextView the small text appearance, including
     * those nested inside child groups.
     */
    private void applyThemeTextView(Context context, ViewGroup parent) {
        final int N = parent.getChildCount();
        for (int i = 0; i < N; i++) {
            View view = parent.getChildAt(i);
            if (view instanceof TextView) {
                ((TextView) view).setTextAppearance(context,
                        android.R.style.TextAppearance_Small);
            }
            if (view instanceof ViewGroup) {
                applyThemeTextView(context, (ViewGroup) view);
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onActivityCreated(Bundle savedInstanceState) {
        logLifecycle("onActivityCreated()");

        super.onActivityCreated(savedInstanceState);
        FragmentActivity fActivity = getActivity();
        // Custom menus are only built for a MainActivity host that already has a support action
        // bar; bar setup below runs for any host.
        if (fActivity instanceof MainActivity) {
            if (((android.support.v7.app.AppCompatActivity) fActivity).getSupportActionBar() != null) {
                MainActivity activity = getSupportActivity();
                // The cast assumes MainActivity hands out a SupportMenuInflater, which the create
                // hooks then use to fill the MenuBuilder instances.
                android.support.v7.internal.view.SupportMenuInflater menuInflater = (android.support.v7.internal.view.SupportMenuInflater) activity.getMenuInflater();
                if (mCustomOptionsMenu == null) {
                    mCustomOptionsMenu = new android.support.v7.internal.view.menu.MenuBuilder(activity);
                    // The create hook fills the menu and the prepare hook adjusts it before any
                    // lookup, so a menu_progress item defined by the subclass is found here.
                    mIsCustomOptionsMenuCreated = onCreateCustomOptionsMenu(mCustomOptionsMenu, menuInflater);
                    onPrepareCustomOptionsMenu(mCustomOptionsMenu);
                    mProgressBar = mCustomOptionsMenu.findItem(R.id.menu_progress);
                }
                if (mCustomSecondOptionsMenu == null) {
                    mCustomSecondOptionsMenu = new android.support.v7.internal.view.menu.MenuBuilder(activity);
                    mIsCustomSecondOptionsMenuCreated = onCreateCustomSecondOptionsMenu(mCustomSecondOptionsMenu, menuInflater);
                    onPrepareCustomSecondOptionsMenu(mCustomSecondOptionsMenu);
                }
                if (mCustomSplitActionMenu == null) {
                    mCustomSplitActionMenu = new android.support.v7.internal.view.menu.MenuBuilder(activity);
                    mIsCustomSplitActionMenuCreated = onCreateCustomSplitActionMenu(mCustomSplitActionMenu, menuInflater);
                    onPrepareCustomSplitActionMenu(mCustomSplitActionMenu);
                }
                // A menu whose create hook returned false is kept but never shown; the top menu
                // also receives this fragment so that it can route item clicks back.
                if (mIsCustomOptionsMenuCreated) {
                    activity.getTopMenu().setMenus(mCustomOptionsMenu, this);
                    onInitializedCustomMenu(mCustomOptionsMenu);
                }
                // Of a pager's pages, the one shown hands on its second menu (see setUserVisibleHint).
                if (mIsCustomSecondOptionsMenuCreated && getUserVisibleHint()) {
                    activity.getTopMenu().setSecondMenu(mCustomSecondOptionsMenu);
                }
                if (mIsCustomSplitActionMenuCreated) {
                    activity.getBottomMenu().setMenus(mCustomSplitActionMenu, this);
                }
            }
        }
        // Runs after the menus exist so that the bottom menu view being recolored already holds
        // this fragment's split menu.
        setActionBar();
        setActionBarColor();
    }

    /**
     * A pager's page that comes into view hands the bar its second menu, so that the menu's items
     * act on the page shown.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && mIsCustomSecondOptionsMenuCreated) {
            getSupportActivity().getTopMenu().setSecondMenu(mCustomSecondOptionsMenu);
        }
    }

    /**
     * Subclasses return true to have the filled menu shown; the default false keeps it hidden.
     */
    public boolean onCreateCustomOptionsMenu(android.support.v4.internal.view.SupportMenu menu, android.support.v7.internal.view.SupportMenuInflater inflater) {
        return false;
    }

    public boolean onCreateCustomSecondOptionsMenu(android.support.v4.internal.view.SupportMenu menu, android.support.v7.internal.view.SupportMenuInflater inflater) {
        return false;
    }

    public boolean onCreateCustomSplitActionMenu(android.support.v4.internal.view.SupportMenu menu, android.support.v7.internal.view.SupportMenuInflater inflater) {
        return false;
    }

    /**
     * Called only after the options menu has been handed to the activity's top menu.
     */
    public void onInitializedCustomMenu(android.support.v4.internal.view.SupportMenu menu) {
    }

    public void onPrepareCustomOptionsMenu(android.support.v4.internal.view.SupportMenu menu) {
    }

    public void onPrepareCustomSecondOptionsMenu(android.view.Menu menu) {
    }

    public void onPrepareCustomSplitActionMenu(android.view.Menu menu) {

    }

    public android.view.Menu getCustomSplitActionMenu() {
        return mCustomSplitActionMenu;
    }

    /**
     * In page mode nothing is set and options menu participation is never requested.
     */
    protected void setActionBar() {
        if (!isPageMode()) {
            ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getTitle());
                actionBar.setSubtitle(getSubtitle());
                boolean isHideIcon = false;
                TypedValue tvHi = new TypedValue();
                getActivity().getTheme().resolveAttribute(R.attr.actionBarHideIcon, tvHi, true);
                // Each theme flag counts only when the attribute resolves to a boolean; a missing
                // attribute leaves it false.
                if (tvHi.type == TypedValue.TYPE_INT_BOOLEAN) isHideIcon = (tvHi.data != 0);

                boolean isMaterial = false;
                TypedValue tvM = new TypedValue();
                getActivity().getTheme().resolveAttribute(R.attr.materialMenu, tvM, true);
                if (tvM.type == TypedValue.TYPE_INT_BOOLEAN) isMaterial = (tvM.data != 0);

                // Material themes skip the up button and icon; other themes get the up arrow plus
                // either a transparent icon or the launcher icon.
                if(!isMaterial) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    if (isHideIcon)
                        actionBar.setIcon(android.R.color.transparent);
                    else
                        actionBar.setIcon(R.mipmap.ic_launcher);
                }
            }
            setHasOptionsMenu(true);
        }
    }

    /**
     * Resolves actionBarSize to pixels; 0 with no activity, and -1 when the attribute has no
     * value.
     */
    protected int getActionBarSize() {
        int actionBarSize = 0;
        Activity activity = getActivity();
        if (activity != null) {
            TypedValue tv = new TypedValue();
            int[] abSzAttr = new int[]{R.attr.actionBarSize};
            TypedArray a = activity.obtainStyledAttributes(tv.data, abSzAttr);
            actionBarSize = a.getDimensionPixelSize(0, -1);
            a.recycle();
        }
        return actionBarSize;
    }

    public CharSequence getSubtitle() {
        return null;
    }

    public String getTitle() {
        return null;
    }

    public int getIconRes() {
        return 0;
    }

    /**
     * Title and subtitle are re-read from the getters on the UI thread, and the update is skipped
     * if the activity is gone by then.
     */
    public void updateTitle() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity activity = getSupportActivity();
                if (activity != null) {
                    ActionBar actionBar = activity.getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setTitle(getTitle());
                        actionBar.setSubtitle(getSubtitle());
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        logLifecycle("onAttach(Activity)");
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        logLifecycle("onAttach(Context)");
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        logLifecycle("onResume()");
        super.onResume();
    }

    @Override
    public void onPause() {
        logLifecycle("onPause()");
        super.onPause();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        System.gc();
        // Settings are fetched before the first logLifecycle call because log checks mSettings;
        // the cast requires the application class to be app4pda.
        mAppContext = (app4pda) getActivity().getApplicationContext();
        mSettings = PrefHelper.getInstance(mAppContext);

        logLifecycle("onCreate()");
        super.onCreate(savedInstanceState);

        mSettings.addListener(this);

        mImageLoader = ImageFetcher.getInstance(mAppContext);

        // Updated here, before onActivityCreated runs setActionBarColor, so the comparison there
        // uses the current theme's color.
        DEFAULT_COLOR = getThemedColor(R.attr.actionBarColor);
        // Page mode is restored before the check below, so a restored page does not register the
        // back stack listener.
        if (savedInstanceState != null)
            onRestoreInstanceState(savedInstanceState);
        if (!isPageMode()) {
            getFragmentManager().addOnBackStackChangedListener(
                    mBackStackChangedListener);
        }
    }

    /**
     * Height of the activity content view; 0 with no activity and also before the first layout
     * pass.
     */
    protected int getScreenHeight() {
        Activity activity = getActivity();
        if (activity == null) {
            return 0;
        }
        View root = activity.findViewById(android.R.id.content);
        return root.getHeight();
    }

    protected boolean isLightTheme() {
        TypedValue tvLightTheme = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.isLightTheme, tvLightTheme, true);
        if (tvLightTheme.type == TypedValue.TYPE_INT_BOOLEAN) return (tvLightTheme.data != 0);
        return false;
    }

    protected boolean isPageMode() {
        return mIsPageMode;
    }

    public void setIsPageMode() {
        mIsPageMode = true;
    }

    /**
     * Writes only when extended logging is enabled; the tag comes from the subclass, and the title
     * falls back to the hex identity hash so instances without titles can still be told apart.
     */
    protected void log(String message) {
        if (mSettings != null && mSettings.isExtendedLog()) {
            String tag = getLocalTag();
            String title = getTitle() != null ? getTitle() : Integer.toHexString(super.hashCode());
            Log.d(tag, "[" + title + "] " + message);
        }
    }

    private void logLifecycle(String message) {
        log(message);
    }

    /**
     * A theme change only reaches the subclass hook, while a color change recolors the bars at
     * once.
     */
    @Override
    public void onSharedPreferenceChanged(String key) {
        if (key != null) {
            if (key.equals("ui_theme")) {
                onThemeChanged();
            }
            if (key.equals("ui_theme_color")) {
                setActionBarColor();
            }
        }
    }

    protected void onThemeChanged() {
    }

    protected void onThemeColorChanged(int themeColor) {
        log("onThemeColorChanged(#" + Integer.toHexString(themeColor) + ")");
    }

    /**
     * The color last chosen by setActionBarColor, either the stored user color or the fixed
     * material color.
     */
    int getActionBarColor() {
        return mActionBarColor;
    }

    @Override
    public void onDestroy() {
        logLifecycle("onDestroy()");
        super.onDestroy();
        // Mirrors the registration condition in onCreate, and the preference listener added there
        // is removed here as well.
        if (!isPageMode()) {
            getFragmentManager().removeOnBackStackChangedListener(
                    mBackStackChangedListener);
        }
        mSettings.removeListener(this);
        mBackStackChangedListener = null;

        System.gc();
    }

    public void setFragmentToActivity(Fragment fragment, String tag) {
        getSupportActivity().showFragment(fragment, tag);
    }

    @Override
    public void onDetach() {
        logLifecycle("onDetach()");
        super.onDetach();
    }

    protected void onBackStackChanged() {

    }

    protected void hideKeyboard() {
        MainActivity activity = getSupportActivity();
        if (activity != null) {
            activity.hideKeyboard();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "hide_title" and read back by onRestoreInstanceState, which onCreate calls
        // when state exists.
        outState.putBoolean("hide_title", isPageMode());
    }

    public void onRestoreInstanceState(Bundle inState) {
        mIsPageMode = inState.getBoolean("hide_title");
    }

    /**
     * Returns null while detached, and the cast throws ClassCastException for any other host
     * activity type.
     */
    public final MainActivity getSupportActivity() {
        return (MainActivity) getActivity();
    }

    public interface PagerFragmentCallback {
        void onPagerChanged();

        void onPagerVisibilityChanged(boolean visible);
    }


    public void setPagerFragmentCallback(PagerFragmentCallback callback) {
        mPagerFragmentCallback = callback;
    }

    public PagerFragmentCallback getPagerFragmentCallback() {
        return mPagerFragmentCallback;
    }

    @Override
    public void onDestroyView() {
        logLifecycle("onDestroyView()");
        // The snackbar is dismissed and the pager callback dropped before the view is torn down.
        cancelSnackbar();
        mPagerFragmentCallback = null;
        super.onDestroyView();
        // Before Honeycomb the cached view is detached from its old parent so the next
        // onCreateView can return it; a view that still has a parent cannot be added to another.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && mFragmentView !=null) {
            ViewParent parent = mFragmentView.getParent();
            if(parent != null && parent instanceof ViewGroup) ((ViewGroup) parent).removeView(mFragmentView);
        }
    }

    /**
     * The progress item in the custom menu takes precedence over the activity's own indeterminate
     * progress indicator.
     */
    public void setSupportProgressBarIndeterminateVisibility(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressBar != null) {
                    mProgressBar.setVisible(visible);
                } else if (getSupportActivity() != null) {
                    getSupportActivity().setSupportProgressBarIndeterminateVisibility(visible);
                }
            }
        });
    }

    protected IWorkService getWorkService() {
        return ((app4pda) getContext().getApplicationContext()).getWorkService();
    }

    /**
     * Clearing the field after dismissal makes a second call a no-op.
     */
    public void cancelSnackbar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSnackbar != null) {
                    mSnackbar.dismiss();
                    mSnackbar = null;
                }
            }
        });
    }

    public void showSnackbar(final int label, final int length, final int actionLabel, final View.OnClickListener clickListener) {
        showSnackbar(getText(label), length, actionLabel, clickListener);
    }

    /**
     * Nothing is shown while the cached view is not on screen; an action is attached only when
     * both the label id is non-zero and a listener is given.
     */
    public void showSnackbar(final CharSequence message, final int length, final int actionLabel, final View.OnClickListener clickListener) {
        if (mFragmentView.isShown()) {
            mSnackbar = Snackbar.make(mFragmentView, message, length);
            if (actionLabel != 0 && clickListener != null) {
                mSnackbar.setAction(actionLabel, clickListener);
            }
            mSnackbar.show();
        }
    }

    /**
     * Calls post() if caller and UI thread are not the same.
     *
     * @param action action to run
     */
    public void runOnUiThread(Runnable action) {
        // Compared by identity with the constructing thread: on that thread the action runs
        // synchronously before the method returns, otherwise it is queued on the handler.
        if (Thread.currentThread() != mUiThread) {
            mMainThreadHandle.post(action);

        } else {
            action.run();
        }
    }

    /**
     * Runs delayed in default UI thread handler
     *
     * @param action     action to run
     * @param delayMilis delay time, milliseconds
     */
    public void runOnUiThreadDelayed(Runnable action, int delayMilis) {
        // Always posted, even from the UI thread, so the action never runs before this method
        // returns.
        mMainThreadHandle.postDelayed(action, delayMilis);
    }

    private void setActionBarColor() {
        Drawable actionBarDrawable, actionBarSplitDrawable;
        Drawable sysbarDrawable;
        Drawable statbarDrawable;
        boolean isApplyBackground;
        int mThemeColor;
        // Only theme indices 5 and 6 take the stored user color, defaulting to the theme's own bar
        // color; every other theme uses the fixed material color and no custom background.
        if (mSettings.getThemeIndex() == 6 || mSettings.getThemeIndex() == 5) {
            isApplyBackground = true;
            mThemeColor = mSettings.getInt("ui_theme_color", DEFAULT_COLOR);
        } else{
            isApplyBackground = false;
            mThemeColor = getResources().getColor(R.color.material_actionbar_background);
        }

        mActionBarColor = mThemeColor;
        if (!isPageMode()) {
            if (!isDetached()) {
                MainActivity activity = getSupportActivity();
                // A stored color equal to DEFAULT_COLOR falls back to the themed drawables, the
                // same as a theme without custom background.
                if (mActionBarColor != DEFAULT_COLOR && isApplyBackground) {
                    actionBarDrawable = new ColorDrawable(mActionBarColor);
                    actionBarSplitDrawable = new ColorDrawable(mActionBarColor);
                } else {
                    actionBarDrawable = getThemedDrawable(getActionBarBackgroundAttr());
                    actionBarSplitDrawable = getThemedDrawable(R.attr.backgroundSplit);
                }

                // A null drawable leaves that bar's current background untouched.
                if (actionBarDrawable != null && activity.getSupportActionBar() != null) {
                    activity.getSupportActionBar().setBackgroundDrawable(actionBarDrawable);
                }
                if (actionBarSplitDrawable != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        activity.getBottomMenu().setBackground(actionBarSplitDrawable);
                    else
                        activity.getBottomMenu().setBackgroundDrawable(actionBarSplitDrawable);
                }

                // Below KitKat the status and navigation bars are left alone. On Lollipop and
                // later the user color is used as is, while on KitKat it is mixed half and half
                // with the theme's mask color when one exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (isApplyBackground) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            statbarDrawable = new ColorDrawable(mActionBarColor);
                            sysbarDrawable = new ColorDrawable(mActionBarColor);
                        } else {
                            int colorMask = getThemedColor(R.attr.actionBarColorMask);
                            if (colorMask != 0) {
                                // Example: base 0xFF2196F3 with mask 0xFF000000 at 0.5 gives red
                                // 16, green 75, blue 121 after truncation.
                                statbarDrawable = new ColorDrawable(mixTwoColors(mActionBarColor, colorMask, 0.5f));
                                sysbarDrawable = new ColorDrawable(mixTwoColors(mActionBarColor, colorMask, 0.5f));
                            } else {
                                statbarDrawable = new ColorDrawable(mActionBarColor);
                                sysbarDrawable = new ColorDrawable(mActionBarColor);
                            }
                        }
                    } else {
                        statbarDrawable = getThemedDrawable(getStatusBarBackgroundAttr());
                        sysbarDrawable = getThemedDrawable(getSystemBarBackgroundAttr());
                    }
                    com.readystatesoftware.systembartint.SystemBarTintManager tintManager = activity.getTintManager();
                    // Status bar tinting defaults on and navigation bar tinting defaults off. The
                    // translucent window flag is added first so the tint manager's view shows
                    // behind the bar.
                    if (mSettings.getBoolean("ui_set_color_status_bar", true)) {
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                        tintManager.getConfig();
                        tintManager.setStatusBarTintEnabled(true);
                        tintManager.setStatusBarTintDrawable(statbarDrawable);
                    }
                    if (mSettings.getBoolean("ui_set_color_system_bar", false)) {
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                        tintManager.getConfig();
                        tintManager.setNavigationBarTintEnabled(true);
                        tintManager.setNavigationBarTintDrawable(sysbarDrawable);
                    }
                }
            }
        }
        // The subclass hook fires for custom-background themes even in page mode or when detached,
        // because it sits outside those checks.
        if (isApplyBackground) {
            onThemeColorChanged(mActionBarColor);
        }
    }

    /**
     * Toggles status bar tinting without changing the drawable; setThemeStatusBar re-enables it
     * with the drawable set earlier.
     */
    protected void setDefaultStatusBar() {
        com.readystatesoftware.systembartint.SystemBarTintManager tintManager = getSupportActivity().getTintManager();
        tintManager.getConfig();
        tintManager.setStatusBarTintEnabled(false);
    }

    protected void setThemeStatusBar() {
        com.readystatesoftware.systembartint.SystemBarTintManager tintManager = getSupportActivity().getTintManager();
        tintManager.getConfig();
        tintManager.setStatusBarTintEnabled(true);
    }

    /**
     * Mixes base color with a mask color
     *
     * @param baseColor  base color
     * @param maskColor  mask color
     * @param coefficien weight of the base color in result
     * @return mixed color
     */
    private int mixTwoColors(int baseColor, int maskColor, float coefficien) {
        // Per channel, the result is base times coefficient plus mask times the rest, truncated to
        // an int; alpha is dropped, so the result is always opaque.
        final float BACKCoefficientL = 1F - coefficien;

        int r = (int) (Color.red(baseColor) * coefficien + Color.red(maskColor) * (BACKCoefficientL));
        int g = (int) (Color.green(baseColor) * coefficien + Color.green(maskColor) * (BACKCoefficientL));
        int b = (int) (Color.blue(baseColor) * coefficien + Color.blue(maskColor) * (BACKCoefficientL));

        return Color.rgb(r, g, b);
    }

    public MenuFragment.MenuCallback getMenuCallback() {
        return null;
    }

    public boolean isMenuEnabled() {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public BaseFragment getParentBaseFragment() {
        return mParentFragment;
    }

    public void invalidateOptionsMenu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getSupportActivity() != null)
                    getSupportActivity().supportInvalidateOptionsMenu();
            }
        });
    }

    /**
     * The prepare hook receives the stored menu, which stays null until onActivityCreated has
     * built it.
     */
    public void invalidateCustomOptionsMenu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onPrepareCustomOptionsMenu(mCustomOptionsMenu);
            }
        });
    }

    public void invalidateCustomSecondOptionsMenu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onPrepareCustomSecondOptionsMenu(mCustomSecondOptionsMenu);
            }
        });
    }

    public void invalidateCustomSplitActionMenu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After the subclass adjusts its items, the bottom menu view recomputes its
                // visibility.
                onPrepareCustomSplitActionMenu(mCustomSplitActionMenu);

                MainActivity activity = getSupportActivity();
                if (activity != null) {
                    CustomMenuView menuView = activity.getBottomMenu();
                    if (menuView != null) {
                        menuView.updateVisibility();
                    }
                }
            }
        });
    }

    /**
     * Measured size, so 0 before the first measure pass or when no view was built.
     */
    public int getWidth() {
        if (mFragmentView != null) {
            return mFragmentView.getMeasuredWidth();
        } else {
            return 0;
        }
    }

    public int getHeight() {
        if (mFragmentView != null) {
            return mFragmentView.getMeasuredHeight();
        } else {
            return 0;
        }
    }

    public int getPageBadge() {
        return 0;
    }

    public void onDrawerOpened() {

    }

    public void onDrawerClosed() {

    }

    public abstract String getLocalTag();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home/up button pops the fragment back stack and consumes the event.
            case android.R.id.home:
                getFragmentManager().popBackStack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPrepareOptionsMenu(android.support.v4.internal.view.SupportMenu menu) {
    }

    /**
     * Final bridge: casts the framework menu to SupportMenu so subclasses override only the
     * SupportMenu overload.
     */
    @Override
    public final void onPrepareOptionsMenu(android.view.Menu menu) {
        onPrepareOptionsMenu((android.support.v4.internal.view.SupportMenu) menu);
    }
}
