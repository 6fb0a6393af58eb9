/*
 * Shows one app's description as a swipeable pager: page 0 is a forum description and page 1,
 * offered only with a license, is a market description. The app item, linked item and topic id
 * arrive through the argument bundle and are read back into fields by setArguments, and the same
 * keys are written again on save. Child pages report back through a shared listener that refreshes
 * the pages, the action bar and the custom menus. Most menu handling goes to the forum page once
 * it exists; until then the menus are hidden or trimmed, and the pager handles downloads,
 * complaints and cloning itself.
 */
package ru.pelnetia.app4pda.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.internal.view.SupportMenu;
import android.support.v7.app.ActionBar;
import android.support.v7.internal.view.SupportMenuInflater;
import android.text.Html;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.HttpHelper;
import ru.pelnetia.app4pda.icon.ImageFetcher;
import ru.pelnetia.app4pda.dialog.MessageDialog;
import ru.pelnetia.app4pda.fragments.base.BaseFragment;
import ru.pelnetia.app4pda.fragments.base.BasePagerFragment;
import ru.pelnetia.app4pda.fragments.base.DescriptionFragment;
import ru.pelnetia.app4pda.items.AppInfo2;
import ru.pelnetia.app4pda.items.PackageItem;
import ru.pelnetia.app4pda.util.AppUtils;

/**
 * Fragment for description page.
 */
public class DescriptionPagerFragment extends BasePagerFragment {

    private AppInfo2 linkedAppInfo;

    private PackageItem appInfo;

    private int topicId;

    private ImageFetcher cache;

    private ForumDescriptionFragment descriptionFragment;

    /**
     * One listener instance is shared by every DescriptionFragment page. A load request runs on
     * the UI thread, rebuilds the pages and then the action bar title and icon.
     */
    private DescriptionFragment.Listener fragmentListener = new DescriptionFragment.Listener() {

        @Override
        public void onLoadRequested() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshPages();
                    if (appInfo != null) {
                        setActionBar();
                    }
                }
            });
        }

        @Override
        public void onLoadingChanged(boolean isRefreshing) {
            setSupportProgressBarIndeterminateVisibility(isRefreshing);
        }

        @Override
        public void onRetryRequested() {
            invalidateCustomOptionsMenu();
        }

        @Override
        public void onReady() {
            invalidateCustomSplitActionMenu();
        }
    };

    /**
     * Posts the user's complaint to the moderators.php script with action "set", the app's count
     * as app_url, its package name and the text. appInfo must be non-null. Both callbacks show
     * their toast on the UI thread, and only while the fragment is still attached to an activity,
     * since the reply can arrive after it has left.
     */
    private void sendComment(String text) {
        HttpHelper.HttpRequest request = new HttpHelper.HttpRequest(mAppContext);
        request.setScriptName("moderators.php");
        request.addParam("action", "set");
        request.addParam("app_url", appInfo.getCount());
        request.addParam("package", appInfo.getPackageName());
        request.addParam("comment", text);

        HttpHelper httpHelper = HttpHelper.getInstance(getActivity());
        httpHelper.requestJson(request, new HttpHelper.EmptyJsonListener() {
            @Override
            public void onErrors(JSONArray errors) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            Toast.makeText(activity.getApplicationContext(), R.string.complaint_send_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onResponse(JSONObject response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            Toast.makeText(activity.getApplicationContext(), R.string.complaint_send, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * The keys written here are the keys that restoreState and onSaveInstanceState read and write,
     * so all three must change together.
     */
    public static DescriptionPagerFragment newInstance(AppInfo2 linkedAppInfo, PackageItem appInfo, int topicId) {
        DescriptionPagerFragment fragment = new DescriptionPagerFragment();
        Bundle args = new Bundle();
        args.putParcelable("linked_app_info", linkedAppInfo);
        args.putParcelable("app_info", appInfo);
        args.putInt("topic_id", topicId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null bundle leaves the fields as they are, so a fresh fragment with no saved state keeps
     * the values that setArguments already loaded.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            linkedAppInfo = savedInstanceState.getParcelable("linked_app_info");
            appInfo = savedInstanceState.getParcelable("app_info");
            topicId = savedInstanceState.getInt("topic_id");
        }
    }

    @Override
    public String getLocalTag() {
        return "DescriptionPagerFragment";
    }

    /**
     * The hash of the tag is scaled by 10 and the position is added, so page 0 and page 1 get ids
     * that differ by one. The multiplication is done in int before the result is widened to long.
     */
    @Override
    public long getItemIdAt(int position) {
        return "DescriptionPagerFragment".hashCode() * 10 + position;
    }

    /**
     * Only the first forum page is kept, so a page recreated by the pager after a restore becomes
     * the menu delegate. Every description page gets the shared listener, including pages that
     * were not built by createFragment.
     */
    @Override
    public void onFragmentInstantiated(BaseFragment fragment) {
        super.onFragmentInstantiated(fragment);
        if (descriptionFragment == null && fragment instanceof ForumDescriptionFragment) {
            descriptionFragment = (ForumDescriptionFragment) fragment;
        }
        if (fragment instanceof DescriptionFragment) {
            ((DescriptionFragment) fragment).setListener(fragmentListener);
        }
    }

    @Override
    public BaseFragment createFragment(int position) {
        // Position 0 also stores the forum page for menu delegation. Any position other than 0 or
        // 1 returns null.
        BaseFragment fragment = null;
        switch (position) {
            case 0:
                descriptionFragment = ForumDescriptionFragment.
                        newInstance(linkedAppInfo, appInfo, topicId);
                fragment = descriptionFragment;
                break;
            case 1:
                fragment = MarketDescriptionFragment.newInstance(appInfo);
        }
        return fragment;
    }

    @Override
    public void onPagesChanged() {
        super.onPagesChanged();
    }

    /**
     * When the license check fails, the pager shows one page, so position 1 and the market page
     * are never requested.
     */
    @Override
    public int getCount2() {
        // 2 pages with a license, otherwise 1
        return mSettings.isLicensed() ? 2 : 1;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The spinner starts hidden and the bottom split menu is built right away. It shows the
        // trimmed fallback items until a forum page is stored.
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        setSupportProgressBarIndeterminateVisibility(false);
        invalidateCustomSplitActionMenu();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The pages are rebuilt whenever the fragment attaches, so the page count follows the
        // current license state.
        refreshPages();
    }

    @Override
    public boolean onCreateCustomOptionsMenu(SupportMenu menu, SupportMenuInflater inflater) {
        inflater.inflate(R.menu.menu_desc_ext, menu);
        return true;
    }

    @Override
    public boolean onCreateCustomSplitActionMenu(SupportMenu menu, SupportMenuInflater inflater) {
        inflater.inflate(R.menu.menu_desc_bottom, menu);
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_desc, menu);
        // The freshly inflated menu is prepared at once, so its items match the current page state
        // without waiting for a separate prepare pass.
        onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the reference cleared, later menu callbacks take their fallback branches and do not
        // use a destroyed page.
        descriptionFragment = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            case R.id.menu_downloads:
                DownloadsFragment downloadsFragment = new DownloadsFragment();
                getSupportActivity().showFragment(downloadsFragment, getLocalTag());
                break;
            case R.id.menu_complaint_link:
                // Logged-in users get an input dialog whose positive button sends the typed text.
                // Anyone else only sees a warning.
                if (getActivity() != null) {
                    if (mSettings.isLoggedIn()) {
                        final MessageDialog dialog =
                                MessageDialog.newInstance(getString(R.string.complaint_link), getString(R.string.complaint_link_message));
                        dialog.setEditHint(getString(R.string.comment_hint));
                        dialog.setListener(new MessageDialog.NoOpDialogListener() {
                            @Override
                            public void onPositiveClick(Bundle args) {
                                sendComment(dialog.getInputText());
                            }
                        });
                        dialog.show(getFragmentManager(), "ComplaintLinkDialog");
                    } else {
                        final MessageDialog warningDialog =
                                MessageDialog.newInstance(getString(R.string.warning), getString(R.string.warning_no_login));
                        warningDialog.show(getFragmentManager(), "WarningDialog");
                    }
                }
                break;
            case R.id.menu_clone:
                // The forum page's text is passed on when that page exists. Otherwise
                // CloneFragment receives null as its description.
                if (mSettings.isLicensed()) {
                    String description = null;
                    if (descriptionFragment != null) {
                        description = descriptionFragment.getDescriptionText();
                    }
                    CloneFragment cloneFragment = CloneFragment.newInstance(appInfo, description);
                    cloneFragment.setSorting(2);
                    getSupportActivity().showFragment(cloneFragment, getLocalTag());
                } else {
                    // Without a license, a dialog with HTML-formatted text is shown instead. Its
                    // positive button opens a payment page in the browser.
                    MessageDialog msgDialog = MessageDialog.newInstance(getString(R.string.licensing_not_allow), Html.fromHtml(getString(R.string.licensing_not_allow_message)));
                    msgDialog.setListener(new MessageDialog.NoOpDialogListener() {
                        @Override
                        public void onPositiveClick(Bundle args) {
                            String url = "http://www.oplata.info/asp/pay_wm.asp?id_d=YOUR_PRODUCT_ID";
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    });
                    msgDialog.setMessageTextSize(14);
                    msgDialog.show(getFragmentManager(), "");
                }
                break;
            default:
                // Every other item goes to the forum page, whose return value is used as is. The
                // base class sees the item only when no forum page exists.
                if (descriptionFragment != null) {
                    isHandled = descriptionFragment.onOptionsItemSelected(item);
                } else {
                    isHandled = super.onOptionsItemSelected(item);
                }
        }
        return isHandled;
    }

    @Override
    public void onPrepareCustomOptionsMenu(SupportMenu menu) {
        // With no forum page yet, every custom option is hidden, so no action can run against
        // content that hasn't loaded.
        if (descriptionFragment != null) {
            descriptionFragment.onPrepareCustomOptionsMenu(menu);
        } else {
            int menuSize = menu.size();
            for (int i = 0; i < menuSize; i++) {
                MenuItem item = menu.getItem(i);
                if (item != null) {
                    item.setVisible(false);
                }
            }
        }
    }

    /**
     * With no forum page, the Google Play item stays visible but disabled, the forum item stays
     * fully usable, and every other item is hidden.
     */
    @Override
    public void onPrepareCustomSplitActionMenu(Menu menu) {
        if (descriptionFragment != null) {
            descriptionFragment.onPrepareCustomSplitActionMenu(menu);
        } else {
            int menuSize = menu.size();
            for (int i = 0; i < menuSize; i++) {
                MenuItem item = menu.getItem(i);
                if (item.getItemId() == R.id.menu_open_google_play) {
                    item.setEnabled(false);
                } else if (item.getItemId() != R.id.menu_open_forum) {
                    item.setVisible(false);
                }
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(SupportMenu menu) {
        if (descriptionFragment != null) {
            descriptionFragment.onPrepareOptionsMenu(menu);
        } else {
            super.onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restoring reads the same keys that onSaveInstanceState wrote, so the fields are set
        // again after the process is recreated.
        restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("linked_app_info", linkedAppInfo);
        outState.putParcelable("app_info", appInfo);
        outState.putInt("topic_id", topicId);
    }

    @Override
    protected void setActionBar() {
        // The shared icon cache is fetched on first use and then reused on later refreshes.
        if (cache == null) {
            cache = ImageFetcher.getInstance(mAppContext);
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // check for material menu
            boolean useMaterialMenu = false;
            // The theme flag counts only when the attribute resolves to a boolean. If it is
            // missing or of another type, the classic bar with an up arrow and an app icon is
            // used.
            TypedValue materialMenu = new TypedValue();
            Resources.Theme theme = activity.getTheme();
            if (theme.resolveAttribute(R.attr.materialMenu, materialMenu, true)) {
                if (materialMenu.type == TypedValue.TYPE_INT_BOOLEAN) {
                    useMaterialMenu = materialMenu.data != 0;
                }
            }
            ActionBar ab = getSupportActivity().getSupportActionBar();
            if (ab != null) {
                if (!useMaterialMenu) {
                    ab.setDisplayHomeAsUpEnabled(true);
                }
                // Nothing beyond the up arrow is set until appInfo exists. The listener calls this
                // again only when appInfo is non-null.
                if (appInfo != null) {
                    if (appInfo instanceof AppInfo2) {
                        AppInfo2 appInfo = (AppInfo2) this.appInfo;
                        // An AppInfo2 with a version gets it in brackets after the title, for
                        // example a title "Foo" and version "1.2" give "Foo [1.2]". A null version
                        // leaves the bare title.
                        ab.setTitle(appInfo.getTitleText() +
                                (appInfo.getVersion2() != null
                                        ? " [" + appInfo.getVersion2() + "]" : ""));
                    } else {
                        ab.setTitle(appInfo.getTitleText());
                    }
                    // A forum date whose time is zero or negative counts as unset and adds no
                    // subtitle.
                    if (appInfo.getForumUpdate() != null && appInfo.getForumUpdate().getTime() > 0) {
                        ab.setSubtitle(getString(R.string.last_dt_upd,
                                AppUtils.formatDate(appInfo.getForumUpdate(), activity)));
                    }
                    if (!useMaterialMenu) {
                        // The cached icon for the package is used when present. Otherwise the
                        // bundled default icon is shown.
                        BitmapDrawable bd = cache.getIcon(appInfo.getPackageName());
                        if (bd != null) {
                            ab.setIcon(bd);
                        } else {
                            ab.setIcon(R.drawable.default_app);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        restoreState(args);
    }
}
