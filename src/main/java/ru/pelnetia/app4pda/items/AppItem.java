/*
 * Presents an AppInfo as a downloadable list entry. getDescription renders HTML listing the name,
 * version, package and every file. When there is more than one file, each file gets a link whose
 * href is "flag|key". toggleListener parses a clicked href, flips that file's selected state and
 * re-renders the description into the clicked TextView. The constructor clears the selection on
 * every file first, so each new AppItem starts with nothing selected.
 */
package ru.pelnetia.app4pda.items;

import android.content.Context;
import android.text.Html;
import android.widget.TextView;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.util.AppUtils;
import ru.pelnetia.app4pda.util.SpanMovementMethod;

public class AppItem extends DownloadFile {
    private AppInfo info;
    private SpanMovementMethod.OnLinkClickListener toggleListener = new SpanMovementMethod.OnLinkClickListener() {
        @Override
        public void onLinkClick(TextView view, String href) {
            // Hrefs from buildFileHtml look like "-1|0" or "1|0arm". Anything without exactly two
            // parts is ignored.
            String[] parts = href.split("\\|");
            if (parts.length == 2) {
                // "-1" marks a file that is currently selected, so a click inverts the state
                // encoded in the link.
                boolean selected = parts[0].equals("-1");
                String path = parts[1];
                AppInfo.ApkFile apkFile = info.getFiles().get(path);
                if (apkFile != null) {
                    apkFile.setSelected(!selected);
                }
                // Rebuilds the whole description so the strike-through and link text follow the
                // new state. This runs even when the key was not found.
                view.setText(getDescription(view.getContext()));
            }
        }
    };

    public AppItem(AppInfo info) {
        this.info = info;
        // The ApkFile objects belong to the shared AppInfo, so this also resets selections seen
        // through any other holder of that AppInfo.
        for (AppInfo.ApkFile apk: info.getFiles().values()) {
            apk.setSelected(false);
        }
    }

    private String buildFileHtml(Context context, String key) {
        StringBuilder sb = new StringBuilder();
        AppInfo.ApkFile apk = info.getFiles().get(key);
        if (apk != null) {
            boolean selected = apk.isSelected();
            // Selected files are drawn struck through in grey. The link below then uses the
            // action_download text; unselected files get action_do_not_download.
            if (selected)
                sb.append("<strike><font color='grey'>");
            sb.append("<br/><b>").append(context.getString(R.string.info_filename)).append("</b> : ").append(apk.getSubtitle());
            sb.append("<br/><b>").append(context.getString(R.string.info_size)).append("</b> : ").append(AppUtils.formatFileSize(apk.getSize()));
            if (selected)
                sb.append("</font></strike>");
            // With a single file there is nothing to toggle, so no link is emitted.
            if (info.getFiles().size() > 1)
                sb.append("<br/><a href=\"").append((selected ? "-1" : "1") + "|" + key).append("\">").append(selected ? context.getString(R.string.action_download) : context.getString(R.string.action_do_not_download)).append("</a>");
            sb.append("<br/>");
        }
        return sb.toString();
    }

    @Override
    public String getAppName() {
        return info.getName();
    }

    @Override
    public CharSequence getDescription(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("<b>").append(context.getString(R.string.info_name)).append("</b> : ").append(getAppName());
        sb.append("<br/><b>").append(context.getString(R.string.info_version)).append("</b> : ").append(getVersionName()).append(" (").append(getVersionCode()).append(")");
        sb.append("<br/><b>").append(context.getString(R.string.info_package_name)).append("</b> : ").append(getPackageName()).append("<br/>");
        // Keys come from a HashMap, so the order of the file blocks is not fixed.
        for (String key: info.getFiles().keySet()) {
            sb.append(buildFileHtml(context, key));
        }
        sb.append("<br/>").append(context.getString(R.string.google_play_app));
        return Html.fromHtml(sb.toString());
    }

    @Override
    public String getTitle2() {
        // Uses the entry stored under key "0", the type-0 file without a subtitle. The result is
        // null when there is no such file.
        AppInfo.ApkFile apkFile = info.getFiles().get(String.valueOf(0));
        return apkFile != null ? apkFile.getTitle2() : null;
    }

    @Override
    public String getSubtitle() {
        AppInfo.ApkFile apkFile = info.getFiles().get(String.valueOf(0));
        return apkFile != null ? apkFile.getSubtitle() : null;
    }

    @Override
    public String getSize() {
        return AppUtils.formatFileSize(info.getSize());
    }

    @Override
    public String getPackageName() {
        return info.getPackageName();
    }

    @Override
    public String getVersionName() {
        return info.getVersionName();
    }

    @Override
    public int getVersionCode() {
        return info.getVersionCode();
    }

    @Override
    public String getDownloadCount() {
        // Returns the forum version string in place of a download count.
        return info.getForumVersion();
    }

    public AppInfo getInfo() {
        return info;
    }

    public SpanMovementMethod.OnLinkClickListener getToggleListener() {
        return toggleListener;
    }
}
