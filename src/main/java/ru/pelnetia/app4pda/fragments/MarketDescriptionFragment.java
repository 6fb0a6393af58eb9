/*
 * Shows Google Play data for one package: a restriction note, a short and a main text block, and
 * screenshots. The item comes from the arguments or the saved state. onActivityCreated renders at
 * once if cached market info has a short name, registers with the shared MarketClient and, when
 * Google Play is enabled and a token is stored, requests the app and listens for the package being
 * installed so that it can request it again. Results for the matching package update the item and
 * re-render on the UI thread, while an error shows a snackbar that leads to Google sign-in.
 * onDestroyView removes both listeners.
 */
package ru.pelnetia.app4pda.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.auth.MarketClient;
import ru.pelnetia.app4pda.fragments.base.DescriptionFragment;
import ru.pelnetia.app4pda.items.AppInfo;
import ru.pelnetia.app4pda.items.PackageItem;
import ru.pelnetia.app4pda.items.TitledItem;
import ru.pelnetia.app4pda.ui.ImageDetailActivity;

public class MarketDescriptionFragment extends DescriptionFragment {

    /**
     * Set in onActivityCreated and used again in onDestroyView, so those calls must come in that
     * order.
     */
    private MarketClient marketManager;

    /**
     * Screenshot entries indexed by page position; shared by bindScreenshot and onScreenshotClick
     * and handed whole to ImageDetailActivity.
     */
    private ArrayList<TitledItem> imageUrls = new ArrayList<>();

    private MarketClient.AppsListener marketListener = new MarketClient.AppsListener() {

        @Override
        public void onError(String msg) {
            // The snackbar stays until dismissed and its action opens the Google sign-in fragment;
            // the error view is shown as well.
            showSnackbar(R.string.error_google_auth, Snackbar.LENGTH_INDEFINITE, R.string.action_auth, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setFragmentToActivity(new AuthGoogleFragment(), "DescriptionMarketFragment");
                }
            });
            showError(msg);
        }

        @Override
        public void onAppsLoaded(List<AppInfo> apps) {
            for (AppInfo app : apps) {
                // The client is shared, so results for other packages are skipped; only an entry
                // with the same package name updates item.
                if (MarketDescriptionFragment.this.item != null && TextUtils.equals(MarketDescriptionFragment.this.item.getPackageName(), app.getPackageName())) {
                    MarketDescriptionFragment.this.item.setMarketInfo(app);
                    if (MarketDescriptionFragment.this.item.getMarketInfo().hasShortName()) {
                        // Re-rendering is posted to the UI thread because updateDescription
                        // updates views.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateDescription();
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onComplete(boolean partial) {
            // The empty state is shown when loading ends, unless market info with a short name
            // is present.
            if (item.getMarketInfo() == null || !item.getMarketInfo().hasShortName()) {
                showEmpty();
            }
        }
    };
    
    private PackageItem.PackageListener appInfoListener = new PackageItem.PackageListener() {

        @Override
        public void onPackageChanged(PackageItem pack, int flags) {
            // fetch from the market only for the FLAG_INSTALLED change once a package name is known
            if (pack != null && (flags & PackageItem.FLAG_INSTALLED) != 0 && pack.hasPackageName()) {
				marketManager.fetchApp(pack.getPackageName());
				// The request is always sent; the progress message appears only while the fragment
				// is visible.
				if (isVisible()) {
					showProgressMessage(R.string.dlg_get_app_desc_from_market);
				}
            }
        }
    };

    /**
     * The item is available right away, since setArguments below also restores it.
     */
    public static MarketDescriptionFragment newInstance(PackageItem appInfo){
        MarketDescriptionFragment fragment = new MarketDescriptionFragment();
        Bundle args = new Bundle();
        args.putParcelable("app_info", appInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null bundle leaves item as it was.
     */
    private void restoreState(Bundle args) {
        if (args != null) {
            item = args.getParcelable("app_info");
        }
    }

    private void updateDescription() {
        // Returns early without an item, market info or context; the context is needed for the
        // restriction message.
        if (item == null || item.getMarketInfo() == null || getContext() == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();

        AppInfo appInfo = this.item.getMarketInfo();
        String shortDescription = appInfo.getShortDescription();
        // The text under the main heading comes from getDisplayName(), trimmed.
        String fullDescription = appInfo.getDisplayName().trim();
        if (appInfo.isRestricted()) {
            String msg = appInfo.getRestrictionMessage(getContext());
            sb.append("<div class='cost'><span style='font-weight:bold; text-transform:uppercase;'>Ограничения: </span> ").append(msg).append("</div>")
                    .append("<br/><br/>");
        }
        // The short block is skipped when it is null or equal to the main text; the comparison
        // uses the short text before trimming.
        if (shortDescription != null && ! shortDescription.equals(fullDescription)) {
            // The text is HTML-escaped first, so only the newlines turned into <br/> act as
            // markup.
            sb.append("<span style='font-weight:bold; text-transform:uppercase;'>Краткое описание</span><br/><br/>")
                    .append(TextUtils.htmlEncode(shortDescription.trim()).replaceAll("\n", "<br/>"))
                    .append("<br/><br/>");
        }
        sb.append("<span style='font-weight:bold; text-transform:uppercase;'>Описание</span><br/><br/>")
                .append(TextUtils.htmlEncode(fullDescription).replaceAll("\n", "<br/>"))
                .append("<br/>");

        List<String> imageLinks = appInfo.getLinks();
        int amount = imageLinks.size();
        // Rebuilt on every call, so repeated updates do not repeat the screenshots.
        imageUrls.clear();
        if (amount > 0) {
            for (int i = 0; i < amount; i++) {
                String imgurl = imageLinks.get(i);
                TitledItem titled = new TitledItem();
                titled.setName(imgurl);
                titled.setCustomTitle(imgurl);
                imageUrls.add(titled);
            }
            // showScreenshots runs only when there is at least one link.
            showScreenshots(amount);
        }

        showContent("<div class='description'>" + sb.toString() + "</div>");

        // The listener is told once the content has been shown.
        if (listener != null) {
            listener.onReady();
        }
    }

    @Override
    public void activatePageMode() {
        updateDescription();
    }

    @Override
    protected void bindScreenshot(final ImageView imageView, final int position) {
        // Positions outside imageUrls are ignored, so a stale position binds nothing.
        if (position >= 0 && position < imageUrls.size()) {
            TitledItem item = imageUrls.get(position);
            item.setMode(2);
            mImageLoader.loadImage(item, imageView);
        }
    }

    @Override
    protected void onScreenshotClick(ImageView view, int position) {
        Intent i = new Intent(getActivity(), ImageDetailActivity.class);
        i.putExtra("extra_current_page", position);
        // The full list and the tapped index are passed so the detail screen opens on that image.
        i.putExtra("extra_image_urls", imageUrls);
        startActivity(i);
        getActivity().overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }
    
    @Override
    protected int getScreenshotId(int i) {
        return i;
    }

    @Override
    public int getIconRes() {
        return getThemedResourceId(R.attr.pageMarketIcon);
    }

    @Override
    public String getLocalTag() {
        return "DescriptionMarketFragment";
    }

    @Override
    protected void onRetry() {
    }

    @Override
    public String getTitle() {
        // Falls back to "Google Play" when there is no item, no market info or an empty version
        // name.
        return item == null || item.getMarketInfo() == null || TextUtils.isEmpty(item.getMarketInfo().getVersionName())
                ? "Google Play" : item.getMarketInfo().getVersionName();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The application context is used because the client instance is shared beyond this
        // fragment.
        marketManager = MarketClient.getInstance(getActivity().getApplicationContext());

        // Cached market data is rendered before any new request, so the page is filled even if no
        // fetch follows.
        if (item != null && item.hasMarketInfo() && item.getMarketInfo().hasShortName()) {
           updateDescription();
        }

        marketManager.addListener(marketListener);

        // Without Google Play enabled and a stored token no request is made, and the page relies
        // on cached data alone.
        if (mSettings.isGooglePlayEnabled() && mSettings.hasPlayStoreToken() && item != null) {
			item.setListener(appInfoListener);
			if (item.hasPackageName()) {
				showProgressMessage(R.string.dlg_get_app_desc_from_market);
				marketManager.fetchApp(item.getPackageName());
			}
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters from the shared client so later results no longer reach this fragment.
        marketManager.removeListener(marketListener);
		if (item != null) {
			item.setListener(null);
		}
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("app_info", item);
    }

    @Override
    public void setArguments(Bundle args) {
        // Arguments are also restored here, so item is set as soon as newInstance runs, before
        // any lifecycle callback.
        super.setArguments(args);
        restoreState(args);
    }

}
