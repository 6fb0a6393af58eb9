/*
 * Shows an HTML description in a WebView, building the page from the forum.js asset, a body font
 * size taken from settings, a stylesheet, the description with its "<b>Label:</b>" headings
 * restyled, and a closing call to initPostBlock(). The two factory methods set the fields before
 * the view is created. Without a PackageItem the fragment is a debug view: its title and subtitle
 * report the given title and the HTML size, and WebView content debugging is turned on from KitKat
 * up. With a PackageItem, a link client routes download links to a download dialog, forum post
 * links to a post dialog and every other link to an external viewer.
 */
package ru.pelnetia.app4pda.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.internal.view.SupportMenu;
import android.support.v7.internal.view.SupportMenuInflater;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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
import ru.pelnetia.app4pda.dialog.DownloadFileDialog;
import ru.pelnetia.app4pda.dialog.PostViewDialog;
import ru.pelnetia.app4pda.fragments.base.BaseFragment;
import ru.pelnetia.app4pda.items.Downloadable;
import ru.pelnetia.app4pda.items.DownloadFile;
import ru.pelnetia.app4pda.items.PackageItem;
import ru.pelnetia.app4pda.util.AppUtils;

public class DescriptionOnlyFragment extends BaseFragment {

    /**
     * May be null, in which case the page holds only the script, style and head parts.
     */
    private String descriptionHtml;
    /**
     * Read only by getTitle in debug mode.
     */
    private String title;
    private WebView webView;
    /**
     * Null selects debug mode throughout the fragment: no link client, debug title and subtitle.
     */
    private PackageItem appInfo;
    /**
     * Optional; without it, download links are built straight from the URL and post ids are never
     * looked up.
     */
    private PostViewDialog.PostProvider postLookup;

    /**
     * The file path in the "forum_style" setting takes priority. Otherwise the asset named by the
     * theme's cssAssets attribute is used, also when that file is missing. A missing asset yields an
     * empty stylesheet.
     */
    private String loadStyleSheet() {
        String css = null;
        final String forumStyle = mSettings.getString("forum_style", null);
        if (forumStyle != null) {
            // readFile returns null when the file is not found, which sends control to the asset
            // branch below.
            css = this.readFile(forumStyle);
        }
        if (css == null) {
            final TypedValue value = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.cssAssets, value, true);
            css = this.readAsset(String.valueOf(value.string));
        }
        return css;
    }

    /**
     * Decodes with the platform default charset and appends '\n' after every line, so the last
     * line gains one even if the stream had none; on an IOException it returns whatever was read
     * up to that point.
     */
    private String readStream(InputStream is) {
        final StringBuilder sb = new StringBuilder();
        String line;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Returns "" when the asset cannot be opened, so callers can append the result without a null
     * check.
     */
    private String readAsset(String path) {
        String data = "";
        try {
            data = this.readStream(this.getActivity().getAssets().open(path));
        } catch (IOException ignored) {
        }
        return data;
    }

    /**
     * Returns null only when the file is not found, which is the signal loadStyleSheet uses to
     * fall back to the theme asset.
     */
    private String readFile(String path) {
        String data = null;
        try {
            data = this.readStream(new FileInputStream(new File(path)));
        } catch (FileNotFoundException e) {
        }
        return data;
    }

    @Override
    public CharSequence getSubtitle() {
        // In debug mode the subtitle is the description's character count passed to
        // formatFileSize.
        if (appInfo == null && descriptionHtml != null) {
            return getString(R.string.debug_html_size, AppUtils.formatFileSize(descriptionHtml.length()));
        } else {
            return super.getSubtitle();
        }
    }

    @Override
    public String getTitle() {
        // The package title wins, then the debug label built from title; with neither set the
        // title is null.
        if (appInfo != null) {
            return appInfo.getTitleText();
        } else if (descriptionHtml != null) {
            return getString(R.string.debug, title);
        }
        return null;
    }
    
    @Override
    public boolean onCreateCustomOptionsMenu(SupportMenu menu, SupportMenuInflater inflater) {
        return true;
    }

    @Override
    public boolean onCreateCustomSplitActionMenu(SupportMenu menu, SupportMenuInflater inflater) {
        return true;
    }

    @Override
    public String getLocalTag() {
        return "DescriptionOnlyFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_webview_only, null);

        webView = (WebView) rootView.findViewById(R.id.webview);

        final int webBackground = getThemedColor(R.attr.backgroundWebView);
        webView.setBackgroundColor(webBackground);

        final StringBuilder html = new StringBuilder();
        // Order matters: the stylesheet comes after the font-size rule, so an equally specific
        // body rule in it overrides that size.
        html.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        html.append("<script type=\"text/javascript\">");
        html.append(readAsset("forum.js"));
        html.append("</script>");
        html.append("<style type=\"text/css\">");
        // For example, a text size setting of 2 gives 14 + 4 * 2 = 22px.
        html.append("body {font-size: ").append(14 + 4 * mSettings.getTextSize()).append("px;}");
        html.append(loadStyleSheet());
        html.append("</style>");
        html.append("<head><meta name=\"viewport\" content=\"width=device-width, user-scalable=no\"/></head>");

        // Links are intercepted only when appInfo is set; in debug mode the WebView's default link
        // handling applies.
        if (appInfo != null ) {
            webView.setWebViewClient(new WebLinkClient());
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setLightTouchEnabled(false);
        // JavaScript is needed for the forum.js asset and for the initPostBlock() call appended
        // after the description.
        webView.getSettings().setJavaScriptEnabled(true);
        // Images load unless the user has turned image loading off in settings.
        webView.getSettings().setLoadsImagesAutomatically(!mSettings.isImageLoadingDisabled());

        // turn "<b>Label:</b>" headings into uppercase captions
        final String desc;
        if (descriptionHtml != null) {
            // A bold label ending in a colon, with no tags inside, becomes an uppercase caption
            // when it follows <br/>, the start of the string, </ul> or a block-title div and is
            // followed by <br/> or </div>. For example "<br/><b>Size:</b><br/>" becomes
            // "<br/><span ...>Size</span><br/><br/>"; ^ matches only the start of the whole
            // string.
            desc = descriptionHtml.replaceAll(
                    "(<br\\s{0,1}\\/>|^|<\\/ul>|<div class=\"block-title\">)<b>([^<>]*?):<\\/b>\\s*?(<br\\s{0,1}\\/>|<\\/div>)",
                    "$1<span style='font-weight:bold; text-transform:uppercase;'>$2</span>$3<br/>"
            );
        } else {
            desc = "";
        }
        // initPostBlock() is placed after the description, so it runs once that markup has been
        // parsed; the charset is the one named by the file.encoding system property.
        webView.loadDataWithBaseURL(null, html.toString() + desc
                + "<script type=\"text/javascript\">initPostBlock();</script>", "text/html",
                System.getProperty("file.encoding"), null);

        return rootView;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        appInfo = savedInstanceState.getParcelable("app_info");
        descriptionHtml = savedInstanceState.getString("description");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("app_info", appInfo);
        outState.putString("description", descriptionHtml);
    }
    
    /**
     * Debug factory: appInfo stays null, so the page gets no link client.
     */
    public static DescriptionOnlyFragment newInstance(String description, String title) {
        DescriptionOnlyFragment f = new DescriptionOnlyFragment();
        f.descriptionHtml = description;
        f.title = title;

        return f;
    }

    public static DescriptionOnlyFragment newInstance(String description, PackageItem appInfo, PostViewDialog.PostProvider findDownload) {
        DescriptionOnlyFragment f = new DescriptionOnlyFragment();
        f.descriptionHtml = description;
        f.appInfo = appInfo;
        f.postLookup = findDownload;

        return f;
    }

    private class WebLinkClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every branch returns true below, so the WebView itself never navigates; each link is
            // handed to a dialog or to another app.
            if (url.contains("4pda.ru/forum/dl/post/") || url.endsWith(".apk")) {
                Downloadable file = null;
                if (postLookup != null) {
                    // The id is taken from the text after the dl/post prefix up to the next slash.
                    int postId = AppUtils.extractIntOrCrc(url, "4pda.ru/forum/dl/post/", "/");
                    file = postLookup.findDownload(postId);
                }

                // With no match from postLookup, a DownloadFile is built from the raw URL and
                // appInfo.getCount().
                if (file == null && appInfo != null) {
                    file = new DownloadFile(url, appInfo.getCount());
                }

                if (appInfo != null) {
                    DownloadFileDialog.newInstance(file).show(getFragmentManager(), "DownloadFileDialog");
                }
            } else if (url.contains("4pda.ru/forum/index.php")) {
                // For "showtopic=12&view=findpost&p=34", group 1 is "12" and group 2 is "34"; for
                // "act=findpost&pid=34" group 1 is absent and only the post id is taken.
                Pattern pattern = Pattern.compile("(?:showtopic=(\\d+)&view=)*findpost&p(?:id)*=(\\d+)");
                Matcher m = pattern.matcher(url);
                if (m.find() && appInfo != null) {
                    int topicId = AppUtils.parseIntOrZero(m.group(1));
                    int postId = AppUtils.parseIntOrZero(m.group(2));
                    PostViewDialog fragment = PostViewDialog.newInstance(appInfo.getTitleText(),
                            (topicId > 0 ? topicId : appInfo.getCount()), postId, postLookup);
                    fragment.show(getFragmentManager(), "PostViewDialog #" + postId);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            return true;
        }
    }
}
