/*
 * Shows a package description as HTML in a WebView, along with a strip of screenshot thumbnails
 * and four state panels (content, error, empty, progress). Callers switch state through
 * showContent, showError, showEmpty or showProgress. Each posts its view changes to the UI thread,
 * making one panel visible and hiding the other three. Links tapped in the page go through
 * PostWebViewClient, which sends attachment and apk links to a download dialog, single-post forum
 * links to a post dialog, a sentinel URL to onMoreClick, and any other link to an external
 * ACTION_VIEW intent. Subclasses supply the retry action, screenshot ids, binding and click
 * handling, and may add download lookup and a "more" action.
 */
package ru.pelnetia.app4pda.fragments.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.CircleImageViewV;
import android.support.v4.widget.MaterialProgressDrawableV;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.adapters.TabPagerAdapter;
import ru.pelnetia.app4pda.dialog.DownloadFileDialog;
import ru.pelnetia.app4pda.dialog.PostViewDialog;
import ru.pelnetia.app4pda.items.DownloadFile;
import ru.pelnetia.app4pda.items.Downloadable;
import ru.pelnetia.app4pda.items.PackageItem;
import ru.pelnetia.app4pda.util.AppUtils;

public abstract class DescriptionFragment extends BaseFragment implements TabPagerAdapter.PageModeAware {
    /**
     * The four state panels below are toggled as a set by the show* methods, so exactly one of
     * them is visible after each call.
     */
    private View contentView;
    private View emptyView;
    private View errorView;
    private View progressView;
    private Button retryButton;
    private WebView webView;
    /**
     * Cleared in onDestroyView, so a host must call setListener again after the view is recreated.
     */
    protected Listener listener;
    private LinearLayout recycler;
    protected PackageItem item;
    /**
     * When true, the next setListener call with a non-null listener asks it for a retry and then
     * clears this flag.
     */
    protected boolean loadPending = false;
    /**
     * Handed to PostViewDialog so the dialog can resolve download ids through the subclass's
     * findDownloadById.
     */
    protected PostViewDialog.PostProvider itemProvider = new PostViewDialog.PostProvider() {
        @Override
        public Downloadable findDownload(int itemNumber) {
            return DescriptionFragment.this.findDownloadById(itemNumber);
        }
    };
    private MaterialProgressDrawableV progressDrawable;
    /**
     * Pixels per dp, read in onCreateView and used to size screenshot thumbnails.
     */
    private float density;

    /**
     * This class itself only calls onRetryRequested, from setListener.
     */
    public interface Listener {
        void onLoadRequested();

        void onLoadingChanged(boolean loading);

        void onReady();

        void onRetryRequested();
    }

    private class PostWebViewClient extends WebViewClient {
        private PostWebViewClient() {
        }

        /**
         * Every path returns true, so the WebView never navigates by itself; each link is handled
         * here or handed to another app.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Downloadable downloadable;
            // Attachment links and apk files open the download dialog
            if (url.contains("4pda.ru/forum/dl/post/") || url.endsWith(".apk")) {
                // The id is taken from the URL between the attachment path prefix and the next
                // "/". If the subclass finds no download for it and an item is loaded, a
                // DownloadFile is built from the raw URL and the item's count instead.
                downloadable = findDownloadById(AppUtils.extractIntOrCrc(url, "4pda.ru/forum/dl/post/", "/"));
                if (downloadable == null && item != null) {
                    downloadable = new DownloadFile(url, item.getCount());
                }
                // With no item loaded, no dialog is shown, but the link is still consumed.
                if (item != null) {
                    DownloadFileDialog.newInstance(downloadable).show(getFragmentManager(), "DownloadFileDialog");
                }
                return true;
            } else if (url.contains("4pda.ru/forum/index.php")) {
                // Links to a single forum post are shown in a dialog
                Matcher matcher = Pattern.compile("(?:showtopic=(\\d+)&view=)*findpost&p(?:id)*=(\\d+)").matcher(url);
                if (matcher.find() && item != null) {
                    int topicId = AppUtils.parseIntOrZero(matcher.group(1));
                    // A missing or non-positive topic falls back to the current item's count as
                    // the topic id.
                    if (topicId <= 0) {
                        topicId = item.getCount();
                    }
                    int postId = AppUtils.parseIntOrZero(matcher.group(2));
                    PostViewDialog.newInstance(item.getTitleText(), topicId, postId, itemProvider).show(getFragmentManager(), "PostViewDialog #" + postId);
                    return true;
                }
            } else if (url.equals("http://more/")) {
                // The boolean result of onMoreClick is ignored, and the link is consumed either
                // way.
                onMoreClick();
                return true;
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        // Inflated without a parent; the container returned here is the root that holds all four
        // panels and the screenshot strip.
        View view = inflater.inflate(R.layout.fragment_description, null);
        density = getResources().getDisplayMetrics().density;
        webView = (WebView) view.findViewById(R.id.webview);
        errorView = view.findViewById(R.id.error);
        emptyView = view.findViewById(R.id.empty);
        contentView = view.findViewById(R.id.content);
        progressView = view.findViewById(R.id.progress);
        recycler = (LinearLayout) view.findViewById(R.id.screenshots);
        // The retry button sits inside the error panel and forwards to the subclass's onRetry.
        retryButton = (Button) errorView.findViewById(R.id.error_btn);
        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DescriptionFragment.this.onRetry();
            }
        });
        int color = getThemedColor(R.attr.backgroundWebView);
        webView.setBackgroundColor(color);

        FrameLayout progressBarHolder = (FrameLayout) view.findViewById(R.id.circle_progress);
        CircleImageViewV mCircleView = new CircleImageViewV(getActivity(), 0xfffafafa, 28f);
        // The spinner drawable is started right away and hosted in a circle view inside the
        // circle_progress frame. Its colour scheme is applied later, in onActivityCreated and
        // onThemeColorChanged.
        progressDrawable = new MaterialProgressDrawableV(getActivity(), view);
        progressDrawable.updateSizes(0);
        progressDrawable.setAlpha(255);
        progressDrawable.start();
        progressDrawable.setBackgroundColor(0xfffafafa);
        mCircleView.setImageDrawable(progressDrawable);
        progressBarHolder.addView(mCircleView);
        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tints the spinner with the action bar colour. onThemeColorChanged repeats this when the
        // theme colour changes.
        progressDrawable.setColorSchemeColors(new int[] {getActionBarColor()});
    }

    public void onDestroy() {
        super.onDestroy();
        if (this.retryButton != null) {
            // Removing the click listener drops the anonymous handler's reference to this
            // fragment.
            this.retryButton.setOnClickListener(null);
        }
    }

    public void onDestroyView() {
        super.onDestroyView();
        this.listener = null;
        if (this.recycler != null) {
            // Thumbnails are removed so a recreated view starts with an empty strip;
            // showScreenshots clears it again anyway.
            this.recycler.removeAllViews();
        }
        if (this.webView != null) {
            // PostWebViewClient is an inner class holding this fragment. Detaching it stops it
            // from handling navigation after the view is gone.
            this.webView.setWebViewClient(null);
        }
    }

    /**
     * Default finds nothing, so attachment links fall back to a DownloadFile built from the URL
     * (when an item is loaded).
     */
    protected Downloadable findDownloadById(int id) {
        return null;
    }

    protected abstract void onRetry();

    /**
     * Default does nothing. Override it to react to the sentinel "more" link.
     */
    protected boolean onMoreClick() {
        return false;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        // Delivers a retry request that was deferred while no listener was attached.
        if (this.loadPending && this.listener != null) {
            this.listener.onRetryRequested();
            this.loadPending = false;
        }
    }

    public void showContent(final String html) {
        if (getActivity() != null ) {
            // The page header is built on the calling thread, including the asset and style-file
            // reads. Only the WebView work is posted to the UI thread.
            final StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            sb.append("<script type=\"text/javascript\">");
            sb.append(readAsset("forum.js"));
            sb.append("</script>");
            sb.append("<style type=\"text/css\">");
            // The text-size setting maps linearly to pixels: setting 0 gives 14px and setting 2
            // gives 14+2*4 = 22px.
            sb.append("body {font-size: ").append(mSettings.getTextSize() * 4 + 14).append("px;}");
            sb.append(loadStyleSheet()).append("</style>");
            sb.append("<head><meta name=\"viewport\" content=\"width=device-width, user-scalable=no\"/></head>");
            runOnUiThread(new Runnable() {
                public void run() {
                    // The view may have been destroyed by the time this runnable runs. In that
                    // case nothing is loaded and no panel changes.
                    if (DescriptionFragment.this.webView != null) {
                        DescriptionFragment.this.webView.setWebViewClient(new PostWebViewClient());
                        DescriptionFragment.this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                        DescriptionFragment.this.webView.getSettings().setLightTouchEnabled(false);
                        DescriptionFragment.this.webView.getSettings().setJavaScriptEnabled(true);
                        // Image loading follows the user's "disable images" setting.
                        DescriptionFragment.this.webView.getSettings().setLoadsImagesAutomatically(!DescriptionFragment.this.mSettings.isImageLoadingDisabled());
                        // The initPostBlock call is appended after the html, so it runs once the
                        // post markup has been parsed. The text encoding comes from the JVM's
                        // file.encoding property, and there is no base URL.
                        DescriptionFragment.this.webView.loadDataWithBaseURL(null, sb.toString() + html + "<script type=\"text/javascript\">initPostBlock();</script>", "text/html", System.getProperty("file.encoding"), null);
                        DescriptionFragment.this.contentView.setVisibility(View.VISIBLE);
                        DescriptionFragment.this.errorView.setVisibility(View.GONE);
                        DescriptionFragment.this.emptyView.setVisibility(View.GONE);
                        DescriptionFragment.this.progressView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    // A user-selected style file wins over the theme's bundled stylesheet
    private String loadStyleSheet() {
        // The forum_style setting holds a file path. If the setting is absent or readFile returns
        // null, the stylesheet falls back to the theme asset named by the cssAssets attribute.
        String name = this.mSettings.getString("forum_style", null);
        if (name != null) {
            String css = readFile(name);
            if (css != null) {
                return css;
            }
        }
        TypedValue value = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.cssAssets, value, true);
        return readAsset(String.valueOf(value.string));
    }

    private String readFile(String fileName) {
        String result = null;
        try {
            // Returns null only when the file cannot be opened. Read errors after opening are
            // swallowed in readStream and yield partial text.
            result = readStream(new FileInputStream(new File(fileName)));
        } catch (FileNotFoundException e) {
        }
        return result;
    }

    private String readAsset(String fileName) {
        String result = "";
        try {
            // Returns "" when the asset cannot be opened, so callers can append the result without
            // a null check.
            result = readStream(getActivity().getAssets().open(fileName));
        } catch (IOException e) {
        }
        return result;
    }

    private String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        try {
            // Decodes with the platform default charset. Every line, the last one included, ends
            // with '\n', so CRLF input is normalised to LF.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line).append('\n');
            }
            // The reader is closed only when reading finishes without an IOException.
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public void showError(final String errorText) {
        if (getContext() != null ) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // The message goes into the error panel's name view if the layout has one. The
                    // panel is shown either way.
                    TextView nameView = (TextView) DescriptionFragment.this.errorView.findViewById(R.id.name);
                    if (nameView != null) {
                        nameView.setText(errorText);
                    }
                    DescriptionFragment.this.contentView.setVisibility(View.GONE);
                    DescriptionFragment.this.errorView.setVisibility(View.VISIBLE);
                    DescriptionFragment.this.emptyView.setVisibility(View.GONE);
                    DescriptionFragment.this.progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    public void showEmpty() {
        runOnUiThread(new Runnable() {
            public void run() {
                DescriptionFragment.this.contentView.setVisibility(View.GONE);
                DescriptionFragment.this.errorView.setVisibility(View.GONE);
                DescriptionFragment.this.emptyView.setVisibility(View.VISIBLE);
                DescriptionFragment.this.progressView.setVisibility(View.GONE);
            }
        });
    }

    public void showErrorMessage(int resId) {
        // The resource is resolved only while the fragment has a context; otherwise nothing is
        // shown.
        if (getContext() != null)
            showError(getString(resId));
    }

    protected abstract void bindScreenshot(ImageView imageView, int i);

    protected abstract int getScreenshotId(int i);

    public void showProgress(final String text) {
        if (getContext() != null ) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // The text is optional: if progress_text is absent, only the panel switch
                    // happens.
                    TextView progressText = (TextView) DescriptionFragment.this.progressView.findViewById(R.id.progress_text);
                    if (progressText != null) {
                        progressText.setText(text);
                    }
                    DescriptionFragment.this.contentView.setVisibility(View.GONE);
                    DescriptionFragment.this.errorView.setVisibility(View.GONE);
                    DescriptionFragment.this.emptyView.setVisibility(View.GONE);
                    DescriptionFragment.this.progressView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public void showProgressMessage(int resId) {
        if (getContext() != null)
            showProgress(getString(resId));
    }

    public void showScreenshots(int count) {
        if (this.recycler != null) {
            // The container is cleared on the calling thread, while each new thumbnail's addView
            // is posted to the UI thread. Tagging and binding therefore run before the view is
            // attached.
            this.recycler.removeAllViews();
            for (int i = 0; i < count; i++) {
                final ImageView view = createScreenshotView(i);
                runOnUiThread(new Runnable() {
                    public void run() {
                        DescriptionFragment.this.recycler.addView(view);
                    }
                });
                if (view != null) {
                    // The tag combines a fixed prefix with the subclass's id, for example id 7
                    // gives "screenshot:7".
                    view.setTag("screenshot:" + getScreenshotId(i));
                    bindScreenshot(view, i);
                }
            }
        }
    }

    private ImageView createScreenshotView(final int screenshot) {
        final ImageView screenshotView = new ImageView(this.mAppContext);
        screenshotView.setAdjustViewBounds(true);
        // Height is 140dp. At density 2.0 that is 280px, with 5px left and right margins and 10px
        // top and bottom margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (140.0f * this.density));
        params.setMargins((int) (2.5 * this.density), (int) (5.0f * this.density), (int) (2.5 * this.density), (int) (5.0f * this.density));
        screenshotView.setLayoutParams(params);
        screenshotView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The index is looked up in the container at click time, so it reflects the view's
                // current position in the strip.
                DescriptionFragment.this.onScreenshotClick(screenshotView, DescriptionFragment.this.recycler.indexOfChild(screenshotView));
            }
        });
        return screenshotView;
    }

    protected abstract void onScreenshotClick(ImageView imageView, int i);

    protected void onThemeColorChanged(int color) {
        // Re-tints the spinner so it follows theme colour changes made after creation.
        super.onThemeColorChanged(color);
        progressDrawable.setColorSchemeColors(new int[] {getActionBarColor()});
    }
}
