/*
 * Hosts the app's single content area and navigation drawer, and turns incoming intents into the
 * fragment shown there. onCreate loads preferences, builds the toolbar, drawer toggle and top
 * menu, then picks the first content fragment from the launch intent: a state screen for a shared
 * app link or package archive, a download prompt for a viewed link, or the main screen.
 * showFragment, replaceFragment and back-stack changes keep currentFragment in step with the
 * content frame, and updateToggleState derives the drawer lock and toggle state from it. A package
 * lookup that completes after onSaveInstanceState is parked in pendingFragment and committed in
 * the next onResume. Permissions are requested one second after creation, and their results feed
 * device and account details into the preferences.
 */
package ru.pelnetia.app4pda.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import com.b.a.a_2.b_2;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.app4pda;
import ru.pelnetia.app4pda.backup.DownloadService;
import ru.pelnetia.app4pda.backup.HttpHelper;
import ru.pelnetia.app4pda.backup.NetworkUtils;
import ru.pelnetia.app4pda.backup.PackageHelper;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.icon.IconUploader;
import ru.pelnetia.app4pda.icon.ImageFetcher;
import ru.pelnetia.app4pda.dialog.MessageDialog;
import ru.pelnetia.app4pda.fragments.CatalogFragment;
import ru.pelnetia.app4pda.fragments.DescriptionOnlyFragment;
import ru.pelnetia.app4pda.fragments.DescriptionPagerFragment;
import ru.pelnetia.app4pda.fragments.DownloadsFragment;
import ru.pelnetia.app4pda.fragments.MainFragment;
import ru.pelnetia.app4pda.fragments.MenuFragment;
import ru.pelnetia.app4pda.fragments.SettingsFragment;
import ru.pelnetia.app4pda.fragments.StateFragment;
import ru.pelnetia.app4pda.fragments.base.BaseFragment;
import ru.pelnetia.app4pda.fragments.base.BasePagerFragment;
import ru.pelnetia.app4pda.items.AppInfo2;
import ru.pelnetia.app4pda.items.ExtendedNode;
import ru.pelnetia.app4pda.items.GroupItem2;
import ru.pelnetia.app4pda.items.RemoteApp;
import ru.pelnetia.app4pda.services.WorkService;
import ru.pelnetia.app4pda.util.AppUtils;
import ru.pelnetia.app4pda.views.CustomMenuView;
import ru.pelnetia.app4pda.widget.DrawerToggle;

public class MainActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {

    /**
     * Fragment last placed in or found in R.id.frame_content; updateToggleState and onDestroy act
     * on it, and onCreate leaves it null when the launch only opens a download prompt.
     */
    private Fragment currentFragment;
    private DrawerLayout drawerLayout;
    private MenuFragment menuFragment;
    private CustomMenuView bottomMenu;
    private CustomMenuView topMenu;
    private Toolbar toolbar;
    private DrawerToggle drawerToggle;
    /**
     * Created in onCreate after setContentView and handed out through getTintManager.
     */
    private com.readystatesoftware.systembartint.SystemBarTintManager tintManager;
    private app4pda app;

    private IconUploader iconUploader;
    private ImageFetcher imageLoader;

    /**
     * Called when the image fetcher has a bitmap for an app. The icon is uploaded only for
     * favourite apps and only while NetworkUtils reports no mobile connection, with the package
     * name and icon version passed to the uploader.
     */
    private ImageFetcher.BitmapListener imageListener = new ImageFetcher.BitmapListener() {
        @Override
        public void onBitmapReady(Bitmap bitmap, ExtendedNode application) {
            if (application.isFavorite()) {
                if (!NetworkUtils.isMobileConnected(MainActivity.this)) {
                    iconUploader.upload(bitmap, application.getPackageName(), application.getIconVersion());
                }
            }
        }

    };

    private PrefHelper settings;

    /**
     * Shows a warning when none of three WebView package names is installed. The positive button
     * opens the store page for the Google WebView package and the negative one closes; both finish
     * the activity, so the app does not go on without a WebView. onCreate calls this only on
     * Lollipop and later.
     */
    private void checkWebView() {

        PackageHelper helper = PackageHelper.getInstance(this);

        if (helper != null) {
            if (!helper.isInstalled("com.google.android.webview") && !helper.isInstalled("com.android.webview") && !helper.isInstalled("android.webkit.WebView")) {
                final MessageDialog warningDialog = MessageDialog.newInstance(getString(R.string.warning), getString(R.string.warning_webview_not_installed));
                warningDialog.setListener(new MessageDialog.NoOpDialogListener() {

                    @Override
                    public int getNegativeLabel() {
                        return R.string.action_close;
                    }

                    @Override
                    public int getPositiveLabel() {
                        return R.string.action_install;
                    }


                    // The buttons get their listeners once the dialog is shown, since getButton
                    // can return null before then; each null check skips a missing button.
                    @Override
                    public void onShown() {
                        Button button = warningDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        if (button != null) {
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(settings.getPlayStoreIntent("com.google.android.webview"));
                                    finish();
                                }
                            });
                        }

                        button = warningDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        if (button != null) {
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });
                        }

                    }
                });
                warningDialog.show(getSupportFragmentManager(), "Warning WebView");
            }
        }
    }

    /**
     * Puts a DownloadsFragment into the content frame, on the back stack under the tag
     * "DownloadsFragment", unless getVisibleFragment already returns one. The intent itself is not
     * read.
     */
    private void handleDownloadIntent(Intent intent) {
        Fragment visibleFragment = getVisibleFragment();
        if (visibleFragment instanceof DownloadsFragment == false) {
            showFragment(new DownloadsFragment(), "DownloadsFragment");
        }
    }

    public com.readystatesoftware.systembartint.SystemBarTintManager getTintManager() {
        return tintManager;
    }

    /**
     * Replaces the content frame and records the fragment as currentFragment before the commit
     * runs. A BaseFragment is tagged with its own local tag and its menu callback is passed to the
     * drawer menu; a null tag leaves the change off the back stack, so back will not return to the
     * previous screen. commit is asynchronous, so the fragment may not be attached yet when this
     * returns.
     */
    public void showFragment(Fragment fragment, String tag) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (fragment instanceof BaseFragment) {
            fragmentTransaction.replace(R.id.frame_content, fragment, ((BaseFragment) fragment).getLocalTag());
        } else {
            fragmentTransaction.replace(R.id.frame_content, fragment);
        }
        currentFragment = fragment;
        if (tag != null) {
            fragmentTransaction.addToBackStack(tag);
        }
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();

        if (fragment instanceof BaseFragment) {
            menuFragment.setMenuCallback(((BaseFragment) fragment).getMenuCallback());
        }
    }

    /**
     * Writes a debug line only when settings exist and extended logging is on; the prefix is the
     * activity title or, without one, the hex identity hash, so lines from different instances can
     * be told apart.
     */
    protected void logMessage(String message) {
        if (settings != null && settings.isExtendedLog()) {
            CharSequence idstr = getTitle() != null ? getTitle() : Integer.toHexString(super.hashCode());
            Log.d(MainActivity.class.getSimpleName(),
                    "[" + idstr + "] " +
                            message);
        }

    }

    /**
     * Locking closed both hides the drawer and blocks swipe opening; the enabled flag is also what
     * onBackPressed and onKeyDown check before touching the drawer.
     */
    public void setDrawerEnabled(boolean enabled) {
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.setEnabled(enabled);
    }

    public CustomMenuView getBottomMenu() {
        return bottomMenu;
    }

    /**
     * Same transaction as showFragment, but the drawer menu callback is left as it was; when the
     * tag puts the change on the back stack, onBackStackChanged updates it later through
     * updateToggleState.
     */
    public void replaceFragment(Fragment fragment, String tag) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (fragment instanceof BaseFragment) {
            fragmentTransaction.replace(R.id.frame_content, fragment, ((BaseFragment) fragment).getLocalTag());
        } else {
            fragmentTransaction.replace(R.id.frame_content, fragment);
        }
        currentFragment = fragment;
        if (tag != null) {
            fragmentTransaction.addToBackStack(tag);
        }
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public CustomMenuView getTopMenu() {
        return topMenu;
    }

    public MenuFragment getMenuFragment() {
        return menuFragment;
    }

    /**
     * With nothing focused, a fresh view stands in so there is still a view to take a window token
     * from.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusedView = getCurrentFocus();
        if (currentFocusedView == null) {
            currentFocusedView = new View(this);
        }
        imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(),
                0);
    }

    /**
     * Finds the package id an incoming intent points to, or null. For an ACTION_SEND of plain text
     * that is present, the text alone decides the result; if that text is missing, the clip items
     * are scanned and the first item whose uri path ends in ".apk" and yields package info gives
     * its package name. For ACTION_VIEW the data uri string is parsed. A clip path like
     * "/x/file.APK" matches because it is lower-cased before the check.
     */
    private String extractSharedPackage(Intent intent) {
        String action = intent.getAction();

        if (Intent.ACTION_SEND.equals(action)) {
            String type = intent.getType();
            if ("text/plain".equals(type)) {
                String url = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (url != null) {
                    return AppUtils.extractPackageId(url);
                }
            }
            // ClipData on intents exists from Jelly Bean on, so older devices only get the text
            // path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    int count = clipData.getItemCount();
                    for (int i = 0; i < count; i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        if (item != null) {
                            Uri uri = item.getUri();
                            // text-only clip items carry no uri
                            String path = uri != null ? uri.getPath() : null;

                            if (path != null && path.toLowerCase().endsWith(".apk")) {
                                PackageInfo packageInfo = PackageHelper.getInstance(this).getPackageInfo(archivePath(uri), 0);
                                if (packageInfo != null) {
                                    return packageInfo.packageName;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = intent.getData();
            if (data != null) {
                return AppUtils.extractPackageId(data.toString());
            }
        }

        return null;
    }

    /**
     * Package archives are read from a file path: a content uri, as other apps share files, is
     * copied to a file in the cache first.
     */
    private String archivePath(Uri uri) {
        // Non-content uris, such as file ones, are read at their own path.
        if (!"content".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Every shared content uri is copied to the same cache file name, so each share overwrites
        // the previous copy. If the copy fails the partial file is deleted, but its path is still
        // returned.
        File file = new File(getCacheDir(), "shared.apk");
        try {
            AppUtils.copyToFile(getContentResolver().openInputStream(uri), file);
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        }
        return file.getPath();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An open drawer is closed first; only when it is closed or locked does back go to the
     * fragment back stack or leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isEnabled() && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Re-reads the fragment now in the content frame, since popping changes it without going
     * through showFragment, and then resets the drawer and toggle to match.
     */
    @Override
    public void onBackStackChanged() {
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_content);
        updateToggleState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigChanged(newConfig);
        }
    }

    /**
     * Applies the preferred language to this context's resources unless the default locale already
     * has that language. "default" takes the language of the system configuration; any other value
     * is used as a language code, so "ru" on a device whose default is "en" builds new
     * Locale("ru") and updates the configuration. Only the language part is kept.
     */
    private void setLocale(String lang) {
        Locale locale;
        Resources systemResources;

        Locale myLocale = Locale.getDefault();
        if (!myLocale.getLanguage().equals(lang)) {
            if ("default".equals(lang)) {
                locale = new Locale(Resources.getSystem().getConfiguration().locale.getLanguage());
            } else {
                locale = new Locale(lang);
            }
            systemResources = getBaseContext().getResources();
            Configuration config = systemResources.getConfiguration();
            config.locale = locale;
            systemResources.updateConfiguration(config, systemResources.getDisplayMetrics());
        }
    }

    /**
     * Order matters here: preferences are loaded before the theme, language and cache size are
     * read from them, and setTheme, setLocale and requestWindowFeature come before super.onCreate
     * and setContentView, which a window feature request must precede. The permission request is
     * posted to run one second later, after onCreate has returned. The launch intent decides the
     * first content fragment only on a fresh start; on recreation the fragment saved under
     * "mContent" is restored instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        app = (app4pda) getApplicationContext();
        settings = PrefHelper.getInstance(app);
        settings.load();

        app.initServices();

        requestManager = HttpHelper.getInstance(app);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestAppPermissions();
            }
        }, 1000);

        logMessage("onCreate()");
        setTheme(settings.getThemeResId());
        setLocale(settings.getLanguage());

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        iconUploader = IconUploader.getInstance(app);

        imageLoader = ImageFetcher.getInstance(app);
        // The disk cache named "images" is sized by the preference; the listener set next is the
        // one that uploads favourite icons.
        imageLoader.openCache(this, "images", settings.getImageCacheSize());
        imageLoader.setListener(imageListener);

        setContentView(R.layout.frame_content);

        tintManager = new com.readystatesoftware.systembartint.SystemBarTintManager(this);

        // Without an action bar from the theme, the layout's toolbar becomes the support action
        // bar and is handed to the drawer toggle; otherwise the toolbar is hidden and the toggle
        // gets null.
        boolean isSystem = getSupportActionBar() == null;
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (isSystem) {
            setSupportActionBar(toolbar);
        } else {
            toolbar.setVisibility(View.GONE);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        drawerToggle = new DrawerToggle(this, /* host Activity */
                drawerLayout,                    /* DrawerLayout object */
                isSystem ? toolbar : null,
                true,
                R.drawable.ic_drawer,
                R.string.app_name,
                R.string.app_name
        ) {
            // Both drawer callbacks cast whatever sits in R.id.frame_menu to BaseFragment and
            // forward the event; the top menu's second menu is shown only while the drawer is
            // open.
            @Override
            public void onDrawerClosed(View drawerView) {
                BaseFragment fragment = ((BaseFragment) getSupportFragmentManager().findFragmentById(R.id.frame_menu));
                fragment.onDrawerClosed();
                topMenu.setVisibleSecondMenu(false);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                BaseFragment fragment = ((BaseFragment) getSupportFragmentManager().findFragmentById(R.id.frame_menu));
                fragment.onDrawerOpened();
                topMenu.setVisibleSecondMenu(true);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }
        };

        // Toggle taps act by state. In state X the back stack is popped at once and, when there
        // was nothing to pop, the activity finishes; the share screens, which are not on the back
        // stack, close this way. In any other state the main screen resets the toggle and every
        // other screen pops back one step.
        drawerToggle.setToggleListener(
                new DrawerToggle.ToggleListener() {
                    @Override
                    public void onToggle(com.b.a.a_2.b_2 newState) {
                        if (newState == b_2.X) {
                            if (!getSupportFragmentManager().popBackStackImmediate()) {
                                finish();
                            }
                        } else {
                            Fragment current = getSupportFragmentManager().findFragmentById(R.id.frame_content);
                            if (current instanceof MainFragment) {
                                drawerToggle.reset();
                            } else {
                                getSupportFragmentManager().popBackStack();
                            }
                        }
                    }
                }
        );
        drawerLayout.setDrawerListener(drawerToggle);

        // The top menu sits right-aligned in the action bar's custom view slot, which is why
        // custom display is switched on just after.
        topMenu = new CustomMenuView(this);
        topMenu.setGravity(Gravity.RIGHT);
        getSupportActionBar().setCustomView(topMenu, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.RIGHT));

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setSupportProgressBarIndeterminateVisibility(false);

        bottomMenu = (CustomMenuView) findViewById(R.id.frame_bottom_menu);

        // The drawer menu fragment comes from the layout; showFragment and updateToggleState push
        // menu callbacks into it.
        menuFragment = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.frame_menu);

        // A shared link or archive that yields a package starts a lookup behind a StateFragment in
        // state 1; a SEND with no package gives state 0. Both lock the drawer and put the toggle
        // in state X, so the toggle closes the activity. A VIEW intent whose link yields a package
        // id also takes this first branch, because sharedPackage is checked before the action.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            String action = intent.getAction();
            String sharedPackage = extractSharedPackage(intent);
            if (Intent.ACTION_SEND.equals(action) || sharedPackage != null) {
                if (sharedPackage != null) {
                    System.out.println(sharedPackage);
                    currentFragment = StateFragment.newInstance(1);
                    fetchPackageInfo(sharedPackage);
                } else {
                    currentFragment = StateFragment.newInstance(0);
                }
                setDrawerEnabled(false);
                drawerToggle.setState(b_2.X, 0);
            } else if (Intent.ACTION_VIEW.equals(action)) {
                Uri data = intent.getData();
                if (data != null) {
                    downloadFile(data.toString());
                    currentFragment = null;
                } else {
                    currentFragment = new MainFragment();
                }
            } else {
                currentFragment = new MainFragment();
            }
        } else {
            currentFragment = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
        }

        // The first fragment is committed without a back stack entry, so back from it leaves the
        // activity.
        if (currentFragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_content, currentFragment);
            fragmentTransaction.commit();
        }

        // Registered after the first commit; onDestroy removes it.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            checkWebView();
        }

        // A DOWNLOAD_OPEN launch adds the downloads screen on top of the fragment chosen above.
        if ("ru.pelnetia.app4pda.intent.action.DOWNLOAD_OPEN".equals(getIntent().getAction())) {
            handleDownloadIntent(getIntent());
        }

    }

    private void downloadFile(String url) {

        final MessageDialog dialog = MessageDialog.newInstance(getString(R.string.downloads_start), url);

        Bundle args = new Bundle();
        args.putString("url", url);

        dialog.setArguments(args);
        dialog.setListener(new MessageDialog.NoOpDialogListener() {
            @Override
            public void onPositiveClick(Bundle arguments) {
                String url = arguments.getString("url");
                if (url != null) {
                    String fileName = url.substring(url.lastIndexOf("/"));
                    fileName = AppUtils.decodeUrl(fileName);

                    DownloadService.startDownload(MainActivity.this, url, fileName, 0, 0, false, false);
                }
                // When the activity was opened just for this prompt, the frame is empty and the
                // activity finishes once the download has been started.
                FragmentManager fm = getSupportFragmentManager();
                if (fm.findFragmentById(R.id.frame_content) == null) {
                    finish();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "DownloadFileDialog");
    }

    /**
     * Looks up a package on the server with a single "package" parameter. onErrors switches the
     * state screen to state 2. onResponse reads the first entry of the "data" array into a
     * RemoteApp and shows its description pager on the main thread without a back stack entry,
     * then sets the state screen, if still shown, to state 0. A missing or empty array leaves only
     * that last step.
     */
    private void fetchPackageInfo(String packageId) {
        HttpHelper.HttpRequest httpRequest = new HttpHelper.HttpRequest(app);
        httpRequest.addParam("package", packageId);

        requestManager.requestJson(httpRequest, new HttpHelper.EmptyJsonListener() {
            @Override
            public void onErrors(JSONArray errors) {
                // Errors arrive on the request's worker thread; the screen is changed on the main one.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                FragmentManager fm = getSupportFragmentManager();
                Fragment fragment = fm.findFragmentById(R.id.frame_content);
                if (fragment instanceof StateFragment) {
                    ((StateFragment) fragment).showState(2);
                }
                    }
                });
            }

            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    if (response.has("data")) {
                        JSONArray array = response.optJSONArray("data");
                        if (array != null && array.length() > 0) {
                            final JSONObject item = array.optJSONObject(0);
                            final RemoteApp remoteApp = new RemoteApp();
                            remoteApp.readJson(item);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DescriptionPagerFragment fragment = DescriptionPagerFragment.newInstance(
                                            null,
                                            remoteApp,
                                            remoteApp.getCount()
                                    );
                                    // A commit after onSaveInstanceState is not allowed, so the
                                    // fragment waits in pendingFragment for onResume.
                                    if (stateSaved) {
                                        pendingFragment = fragment;
                                    } else {
                                        showFragment(fragment, null);
                                    }
                                }
                            });

                        }
                    }
                }

                FragmentManager fm = getSupportFragmentManager();
                Fragment fragment = fm.findFragmentById(R.id.frame_content);
                if (fragment instanceof StateFragment) {
                    ((StateFragment) fragment).showState(0);
                }
            }
        });
    }

    /**
     * Image work is cancelled and shut down, listeners are detached, pager pages released, and the
     * services stopped only when the close-service preference is set. Fields are cleared after
     * super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        logMessage("onDestroy()");

        if (imageLoader != null) {
            imageLoader.cancelPending();
            imageLoader.shutdown();
            imageLoader.setListener(null);
        }

        if (drawerLayout != null) {
            drawerLayout.setDrawerListener(null);
        }

        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(null);
        }

        if (currentFragment instanceof BasePagerFragment) {
            ((BasePagerFragment) currentFragment).releasePages();
        }

        if (settings.isCloseService()) {
            app.stopServices();
            stopService(new Intent(app, WorkService.class));
        }

        getSupportFragmentManager().removeOnBackStackChangedListener(this);

        try {
            com.g.b.a_2.a();
        } catch (IOException e) {
            e.printStackTrace();
        }

        super.onDestroy();

        requestManager = null;
        drawerToggle = null;
        imageListener = null;
        menuFragment = null;
        bottomMenu = null;
        topMenu = null;
        imageLoader = null;
        settings = null;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        logMessage("onDetachedFromWindow()");
    }

    /**
     * The content fragment sees each key first; only when it declines does the menu key open a
     * closed, enabled drawer, and any other unhandled key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = false;
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.frame_content);
        if (fragment instanceof BaseFragment) {
            isHandled = ((BaseFragment) fragment).onKeyDown(keyCode, event);
        }
        if (!isHandled) {
            if (keyCode == KeyEvent.KEYCODE_MENU && drawerLayout.isEnabled() && !drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
            }
        }

        return isHandled || super.onKeyDown(keyCode, event);
    }

    /**
     * Each branch compares the same action, so at most one runs. Preference links with data open
     * the settings screen; searches are saved as recent suggestions under the suggestion provider
     * authority and open the catalog with the optional group and linked app from the "app_data"
     * bundle; viewed links open the download prompt; DOWNLOAD_OPEN shows the downloads screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if ("android.intent.action.PREFERENCES".equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null) {
                replaceFragment(SettingsFragment.newInstance(data.toString()), "SettingsFragment");
            }
        }

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getApplicationContext(),
                    "ru.pelnetia.app4pda.providers.SuggestionProvider", 1);
            suggestions.saveRecentQuery(query, null);
            Bundle data = intent.getBundleExtra("app_data");
            GroupItem2 groupInfo = null;
            AppInfo2 linkedApp = null;
            if (data != null) {
                groupInfo = data.getParcelable("groupInfo");
                linkedApp = data.getParcelable("linkedApp");
            }
            showFragment(CatalogFragment.newInstance(query, groupInfo, linkedApp), "SearchFragment");
        }
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null) {
                downloadFile(data.toString());

            }
        }
        if ("ru.pelnetia.app4pda.intent.action.DOWNLOAD_OPEN".equals(intent.getAction())) {
            handleDownloadIntent(intent);
        }
    }

    /**
     * The toggle gets the selected item first; items it does not handle go to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Image loading is paused while the activity is not in front, and pending work is flushed.
     */
    @Override
    protected void onPause() {
        logMessage("onPause()");
        super.onPause();

        imageLoader.setPauseWork(true);
        imageLoader.flushPending();
    }

    /**
     * Syncs the toggle after onCreate and any state restore, once the drawer's state is settled.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (drawerToggle != null) {
            drawerToggle.syncState();
        }

    }

    /**
     * Any request code with one of its low three bits set passes the mask, such as 7 from
     * requestAppPermissions (7 & 7 = 7); 8 gives 0 and is ignored. Each result is read at the same
     * index of permissions: granted phone state saves device info, granted accounts loads the
     * account email, granted storage does nothing more. Each denied entry shows a snackbar whose
     * action opens the denial explanation, so show is called once per denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if ((requestCode & 7) != 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (settings != null && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if (Manifest.permission.READ_PHONE_STATE.equals(permissions[i])) {
                        settings.saveDeviceInfo();
                    } else
                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                        // storage access needs no follow-up
                    } else
                    if (Manifest.permission.GET_ACCOUNTS.equals(permissions[i])) {
                        settings.loadGoogleAccountEmail();
                    }
                }

                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

                    // Permission Denied
                    if ((requestCode & 7) != 0) {

                        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                                R.string.warning, Snackbar.LENGTH_INDEFINITE);

                        snackbar.setAction(R.string.action_read, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MessageDialog.newInstance(
                                        getString(R.string.warning),
                                        Html.fromHtml(getString(R.string.permissions_denied_message))
                                ).show(getSupportFragmentManager(), "message");
                            }
                        });
                        snackbar.show();
                    }
                }

            }

        }
    }

    /**
     * stateSaved is cleared before the pending fragment is shown, since showFragment commits at
     * once. The toggle is then synced with whatever fragment is current.
     */
    @Override
    public void onResume() {
        logMessage("onResume()");
        super.onResume();

        imageLoader.setPauseWork(false);

        stateSaved = false;
        if (pendingFragment != null) {
            Fragment fragment = pendingFragment;
            pendingFragment = null;
            showFragment(fragment, null);
        }

        updateToggleState();
    }

    /**
     * stateSaved is set first, so a package lookup finishing from now on parks its fragment
     * instead of committing. The content fragment is stored under "mContent", the key onCreate
     * restores from.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        stateSaved = true;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_content);
        if (fragment != null) {
            getSupportFragmentManager().putFragment(outState, "mContent", fragment);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        logMessage("onStart()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        logMessage("onStop()");
    }

    /**
     * Returns the first visible fragment in the manager's list order, or null; the drawer menu
     * fragment lives in the same manager, so it can be the one returned.
     */
    private Fragment getVisibleFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return null;
    }

    /**
     * Builds the list of permissions still missing: phone state always, storage and accounts only
     * after a version change. An empty list requests nothing. When the system says a rationale
     * should be shown for phone state, a snackbar appears 100 ms later and its action opens a
     * dialog whose positive button requests the whole list; otherwise the list is requested at
     * once. Both use request code 7, which onRequestPermissionsResult checks.
     */
    private void requestAppPermissions() {
        final List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (settings != null && settings.isVersionChanged()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.GET_ACCOUNTS);
            }
        }
        if (permissions.size() > 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_PHONE_STATE)) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                                R.string.warning, Snackbar.LENGTH_INDEFINITE);

                        snackbar.setAction(R.string.action_read, new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                MessageDialog dialog = MessageDialog.newInstance(
                                        getString(R.string.need_permissions),
                                        getString(R.string.need_permissions_message_phone)
                                );
                                dialog.setListener(new MessageDialog.NoOpDialogListener() {
                                    @Override
                                    public void onPositiveClick(Bundle arguments) {
                                        ActivityCompat.requestPermissions(MainActivity.this,
                                                permissions.toArray(new String[permissions.size()]),
                                                7
                                        );
                                    }
                                    @Override
                                    public int getPositiveLabel() {
                                        return R.string.action_request;
                                    }

                                });
                                dialog.show(getSupportFragmentManager(), "");
                            }
                        });

                        snackbar.show();
                    }
                }, 100);

            } else {
                // Permissions have not been granted yet. Request them directly.
                ActivityCompat.requestPermissions(this,
                        permissions.toArray(new String[permissions.size()]),
                        7);
            }
        }
    }

    /**
     * Derives drawer and toggle from currentFragment. Pager screens refresh their pages first. The
     * main screen unlocks the drawer with state BURGER; any other BaseFragment unlocks it only if
     * isMenuEnabled, with state X for a DescriptionOnlyFragment and ARROW otherwise; anything
     * else, including null, locks it with state X. A BaseFragment's menu callback is then given to
     * the drawer menu.
     */
    private void updateToggleState() {
        if (currentFragment instanceof BasePagerFragment) {
            ((BasePagerFragment) currentFragment).refreshPages();
        }
        if (currentFragment instanceof MainFragment) {
            setDrawerEnabled(true);
            drawerToggle.setState(b_2.BURGER, 200);
        } else if (currentFragment instanceof BaseFragment){
            if (!((BaseFragment) currentFragment).isMenuEnabled()) {
                setDrawerEnabled(false);
            } else {
                setDrawerEnabled(true);
            }
            if (currentFragment instanceof DescriptionOnlyFragment) {
                drawerToggle.setState(b_2.X, 200);
            } else {
                drawerToggle.setState(b_2.ARROW, 200);
            }
        } else {
            setDrawerEnabled(false);
            drawerToggle.setState(b_2.X, 200);
        }

        if (currentFragment instanceof BaseFragment) {
            menuFragment.setMenuCallback(((BaseFragment) currentFragment).getMenuCallback());
        }
    }

    /**
     * Taken in onCreate and used by fetchPackageInfo; cleared in onDestroy.
     */
    private HttpHelper requestManager;

    /**
     * True between onSaveInstanceState and the next onResume, while fragment commits are not
     * allowed.
     */
    private boolean stateSaved;
    /**
     * Fragment from a package lookup that finished while stateSaved was set; onResume shows it and
     * clears it.
     */
    private Fragment pendingFragment;
}
