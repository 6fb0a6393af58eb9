/*
 * Shows one forum post in a dialog. onCreateDialog builds a custom header and a WebView hidden
 * behind a progress view, then asks HttpHelper for the post asynchronously. The callback fills the
 * page through loadPostHtml, which wraps the post in inline script, theme or user CSS and a text
 * size taken from the settings, then swaps the progress view for the WebView. A separate date
 * callback replaces the header's "#id" subtitle. Every link the page opens passes through
 * PostWebViewClient, which routes images, downloads, links to other posts and all other addresses.
 */
package ru.pelnetia.app4pda.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.HttpHelper;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.items.Downloadable;
import ru.pelnetia.app4pda.items.DownloadFile;
import ru.pelnetia.app4pda.items.TitledItem;
import ru.pelnetia.app4pda.ui.ImageDetailActivity;
import ru.pelnetia.app4pda.util.AppUtils;

public class PostViewDialog extends DialogFragment {
    private int topicId;
    private int postId;
    private String title;
    private WebView webView;
    private View progressView;
    /**
     * Set in onCreate, before onCreateDialog starts the fetch whose callback reads it.
     */
    private PrefHelper settings;
    /**
     * May be null, as in dialogs made by fromFindPostUrl; download links then fall back to a plain
     * DownloadFile.
     */
    private PostProvider postProvider;
    private DismissListener dismissListener;
    private TextView subtitleView;

    /**
     * Receives the results of the fetch started in onCreateDialog. The getActivity checks drop
     * results that arrive after the fragment is detached.
     */
    private HttpHelper.PostDescCallback postCallback = new HttpHelper.PostDescCallback() {
        @Override
        public void onError(int errorCode, String errorMsg) {
            if (getActivity() != null)
                Toast.makeText(getActivity().getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onDesc(String desc) {
            if (getActivity() != null)
                loadPostHtml("<div class='post'>" + desc + "</div>");
        }

        @Override
        public void onDate(Date date) {
            // Replaces the "#postId" placeholder that bindViews set with the post's date.
            if (subtitleView != null)
                subtitleView.setText(AppUtils.formatDate(date, getActivity(), "dd.MM.yyyy, HH:mm"));
        }
    };

    /**
     * A user style file named by the forum_style setting takes priority. If the setting is unset
     * or the file can't be opened, the theme's cssAssets attribute names the asset to read
     * instead.
     */
    private String loadCss() {
        String data = null;
        String customCss = settings.getString("forum_style", null);
        if (customCss != null) {
            data = readFile(customCss);
        }
        if (data == null) {
            TypedValue typedValue = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.cssAssets, typedValue, true);
            data = readAsset(typedValue.string + "");
        }
        return data;
    }

    /**
     * Returns null only when the file can't be opened, which is what makes loadCss fall back to
     * the theme asset.
     */
    private String readFile(String path) {
        String data = null;
        try {
            data = readStream(new FileInputStream(new File(path)));
        } catch (FileNotFoundException e) {}
        return data;
    }

    /**
     * Returns an empty string when the asset can't be opened, so the page is built without it.
     */
    private String readAsset(String path) {
        String data = "";
        try {
            data = readStream(getActivity().getAssets().open(path));
        } catch (IOException e) {}
        return data;
    }

    /**
     * Reads with the platform default charset and ends every line with '\n', so text without a
     * final newline gains one. On a read error it returns the text read so far.
     */
    private String readStream(InputStream is) {
        StringBuilder data = new StringBuilder();
        try {
            BufferedReader reader;
            reader = new BufferedReader(new InputStreamReader(is));
            String inputLine;
            while ((inputLine = reader.readLine()) != null) {
                data.append(inputLine);
                data.append('\n');
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data.toString();
    }

    public static PostViewDialog newInstance(String title, int topicId, int postId, PostProvider provider) {
        PostViewDialog f = new PostViewDialog();
        f.title = title;
        f.topicId = topicId;
        f.postId = postId;
        f.postProvider = provider;
        return f;
    }

    /**
     * Example: a link containing showtopic=12&view=findpost&p=345 opens topic 12, post 345. A link
     * without that pattern leaves both ids at 0. No provider is passed, so downloads are built
     * from the url alone.
     */
    public static PostViewDialog fromFindPostUrl(String quoteHead, String quoteLink) {
        int pTopicId = 0, pPostId = 0;
        final Matcher linkMatcher = Pattern.compile("showtopic=(\\d+)&view=findpost&p=(\\d+)").matcher(quoteLink);
        if (linkMatcher.find()) {
            pTopicId = AppUtils.parseIntOrZero(linkMatcher.group(1));
            pPostId = AppUtils.parseIntOrZero(linkMatcher.group(2));
        }
        return PostViewDialog.newInstance(quoteHead, pTopicId, pPostId, null);
    }

    private void bindViews(View rootView) {
        final TextView titleView = (TextView) rootView.findViewById(R.id.title);
        subtitleView = (TextView) rootView.findViewById(R.id.subtitle);
        final ImageButton openOriginalBtnView = (ImageButton) rootView.findViewById(R.id.open_post);
        titleView.setText(title);
        // A placeholder until onDate overwrites it with the post's date.
        subtitleView.setText("#" + postId);

        openOriginalBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the same post in an outside viewer, with the address built from the
                // current topic and post ids.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://4pda.ru/forum/index.php?showtopic=" + topicId
                                + "&view=findpost&p=" + postId)));
            }
        });
    }

    /**
     * Returns the color from a theme attribute. It returns 0, which is fully transparent, when the
     * fragment is detached or the attribute doesn't resolve to a color value, such as a drawable
     * reference.
     */
    public int resolveColorAttr(int resId) {
        TypedValue outValue = new TypedValue();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getTheme().resolveAttribute(
                    resId, outValue, true);
        }
        return (outValue.type >= TypedValue.TYPE_FIRST_COLOR_INT &&
                outValue.type <= TypedValue.TYPE_LAST_COLOR_INT)
                ? outValue.data : 0;
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here, before onCreateDialog, so the post callback can use it.
        settings = PrefHelper.getInstance(getActivity());
        // The post and its provider live only in fields, so a dialog that the system restores
        // after the activity was recreated is closed instead of coming back without them.
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Replaced by the custom title set below, which shows the same title along with an open
        // button.
        builder.setTitle(title + " (#" + postId + ")");

        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Pass null as the parent view because its going in the dialog layout
        View rootView = inflater.inflate(R.layout.dlg_post_view, null);
        View customTitle = inflater.inflate(R.layout.title_view_post, null);
        bindViews(customTitle);
        progressView = rootView.findViewById(R.id.progress);
        webView = (WebView) rootView.findViewById(R.id.webview);
        int bgColor = resolveColorAttr(R.attr.backgroundWebView);
        webView.setBackgroundColor(bgColor);
        // Hidden until loadPostHtml has content, so the progress view is what the user sees first.
        webView.setVisibility(View.GONE);
        // The cancel button has no listener; AlertDialog closes the dialog on its own.
        builder
                .setView(rootView)
                .setCustomTitle(customTitle)
                .setNegativeButton(android.R.string.cancel, null);

        // Asynchronous; the results come back through postCallback.
        HttpHelper.getInstance(getActivity()).fetchPostDescAsync(topicId, postId, postCallback);

        return builder.create();
    }

    /**
     * Every branch handles the link itself and the method returns true, so no link ever loads
     * inside this WebView.
     */
    private class PostWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Images under the forum's post download path open full screen as a one-item gallery
            // starting at page 0.
            if (url.contains("4pda.ru/forum/dl/post/") &&
                    (url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".gif"))) {
                final ArrayList<TitledItem> images = new ArrayList<>();
                TitledItem item = new TitledItem();
                item.setName(url);
                item.setCustomTitle(url);
                images.add(item);

                final Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
                intent.putExtra("extra_current_page", 0);
                intent.putParcelableArrayListExtra("extra_image_urls", images);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            } else if (url.contains("4pda.ru/forum/dl/post/") || url.endsWith(".apk")) {
                Downloadable file = null;
                if (PostViewDialog.this.postProvider != null) {
                    int pFileId = AppUtils.extractIntOrCrc(url,
                            "4pda.ru/forum/dl/post/", "/");
                    file = PostViewDialog.this.postProvider.findDownload(pFileId);
                }
                DownloadFileDialog dlg = DownloadFileDialog.newInstance(
                        file != null ? file : new DownloadFile(url, topicId));
                dlg.setListener(new DownloadFileDialog.DownloadStartedListener() {
                    @Override
                    public void onStarted() {
                        // Once a download starts, this post dialog closes and its owner is told
                        // through dismissListener.
                        PostViewDialog.this.dismiss();
                        if (PostViewDialog.this.dismissListener != null) {
                            PostViewDialog.this.dismissListener.onDownloadStarted();
                        }
                    }
                });
                dlg.show(getFragmentManager(), "DownloadFileDialog");
            } else if (url.contains("4pda.ru/forum/index.php")) {
                // Matches both findpost&p=N and findpost&pid=N, with an optional showtopic prefix.
                // Example: a link ending in findpost&pid=789 has no topic group, so the current
                // topic is kept and post 789 opens in a new dialog over this one, sharing the
                // provider.
                final Matcher linkMatcher = Pattern.compile("(?:showtopic=(\\d+)&view=)*findpost&p(?:id)*=(\\d+)").matcher(url);
                if (linkMatcher.find()) {
                    int pTopicId = AppUtils.parseIntOrZero(linkMatcher.group(1));
                    if (pTopicId <= 0) pTopicId = topicId;
                    int pPostId = AppUtils.parseIntOrZero(linkMatcher.group(2));
                    PostViewDialog dialog = PostViewDialog.newInstance(title, pTopicId, pPostId, postProvider);
                    dialog.show(getFragmentManager(), "PostViewDialog #" + pPostId);
                } else {
                    // Forum pages that are not post links open outside the app.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            return true;
        }
    }

    private void loadPostHtml(String html) {
        StringBuilder headers = new StringBuilder();
        headers.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        headers.append("<script type=\"text/javascript\">").append(readAsset("forum.js")).append("</script>");
        headers.append("<style type=\"text/css\">");
        // A setting of 0 gives 12px and each step adds 4px; for example, 2 gives 20px.
        headers.append("body { font-size: ").append(12 + settings.getTextSize() * 4).append("px;}");
        headers.append(loadCss()).append("</style>");
        headers.append("<head><meta name=\"viewport\" content=\"width=device-width, user-scalable=no\"/></head>");
        webView.setWebViewClient(new PostWebViewClient());
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setLightTouchEnabled(false);
        // Needed for the inlined forum.js and for the initPostBlock call below.
        webView.getSettings().setJavaScriptEnabled(true);
        // The initPostBlock call comes after the post markup, so the script runs once the post's
        // elements are in the page.
        webView.loadDataWithBaseURL(null, headers.toString() + html
                        + "<script type=\"text/javascript\">initPostBlock();</script>",
                "text/html", System.getProperty("file.encoding"), null);
        // The WebView is made visible right after loading starts, not when the page has finished.
        webView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
    }

    /**
     * Looks up a download by an id taken from the link; returning null makes the dialog build one
     * from the url.
     */
    public interface PostProvider {
        Downloadable findDownload(int searchedId);
    }

    /**
     * Called when a download was started from this dialog, after the dialog has closed itself.
     */
    public interface DismissListener {
        void onDownloadStarted();
    }
}
