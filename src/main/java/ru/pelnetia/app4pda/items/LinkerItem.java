/*
 * A remote-app list entry describing how a forum entry is linked to a package, plus an optional
 * target package with its own link data. Fields are filled either by readJson or from a Parcel,
 * and the parcel order must match writeToParcel. displayMode chooses between the market summary
 * and the forum description in bindHolder, and also chooses how the icon key is derived. The
 * link-changing setters mark the entry with flag 1 only when the superclass or field actually
 * changed.
 */
package ru.pelnetia.app4pda.items;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

import ru.pelnetia.app4pda.R;

public class LinkerItem extends RemoteApp {
    public static final Parcelable.Creator<LinkerItem> CREATOR = new Parcelable.Creator<LinkerItem>() {
        public LinkerItem createFromParcel(Parcel source) {
            return new LinkerItem(source);
        }

        public LinkerItem[] newArray(int size) {
            return new LinkerItem[size];
        }
    };
    /**
     * When true, the best package name is shown struck through in the description.
     */
    private boolean linkBlocked;
    private boolean linkStatus;
    private String targetPackage;
    private int targetLink;
    private int targetLinkTypes;
    private int targetLinkPriorityUp;
    private int targetLinkPriorityDown;
    private boolean unlinked;
    private String appVersion;
    private String fileVersion;
    /**
     * 1 shows the market summary in the info view. 0 lets an HTTP icon URL serve as the title and
     * key.
     */
    private int displayMode;

    public LinkerItem() {
    }

    protected LinkerItem(Parcel in) {
        // The superclass state is read first, and then the fields in exactly the order
        // writeToParcel writes them. Priority down comes before priority up in both places.
        super(in);
        targetPackage = in.readString();
        targetLink = in.readInt();
        targetLinkTypes = in.readInt();
        targetLinkPriorityDown = in.readInt();
        targetLinkPriorityUp = in.readInt();
        linkStatus = in.readInt() == 1;
        unlinked = in.readInt() == 1;
        appVersion = in.readString();
        fileVersion = in.readString();
        displayMode = in.readInt();
        linkBlocked = in.readInt() == 1;
    }

    private void appendFlag(int mask, StringBuilder sb, String label, int value) {
        // Any bit of mask that overlaps value counts as set, so for the combined value 1536
        // (0x600) either of its two bits is enough. Set labels are bold or colored; unset labels
        // are grey.
        if ((mask & value) != 0) {
            // combined flag group: red when 0x400 is set, orange otherwise
            if (value == 1536)
                sb.append("<font color=\"").append((mask & 0x400) != 0 ? "red" : "#ffa500").append("\">").append(label).append("</font>");
            else
                sb.append("<b>").append(label).append("</b>");
        } else
            sb.append("<font color=\"grey\">").append(label).append("</font>");
    }

    @Override
    public CharSequence getDescriptionHtml() {
        StringBuilder sb = new StringBuilder();
        // Each line is added only when its value is present. If the category is empty, the result
        // starts with a line break.
        if (!TextUtils.isEmpty(getGroupName())) {
            sb.append("<b>Категория</b> : ").append(getGroupName());
        }
        if (!TextUtils.isEmpty(getVersion())) {
            sb.append("<br>").append("<b>Версия на форуме</b> : ").append(getVersion());
        }
        // A time of 0 or less counts as no date.
        if (getForumUpdate() != null && getForumUpdate().getTime() > 0) {
            sb.append("<br>").append("<b>Дата на форуме </b> : ").append(new SimpleDateFormat("dd.MM.yyyy").format(getForumUpdate()));
        }
        if (hasPackageName()) {
            // Shown only when a package name exists. It is struck through when the link is
            // blocked.
            sb.append("<br>").append("<b>Лучшее имя пакета</b> : ").append(linkBlocked ? "<strike>" : "").append(getPackageName()).append(linkBlocked ? "</strike>" : "");
        }
        return Html.fromHtml(sb.toString());
    }

    @Override
    public CharSequence getMarketHtml() {
        StringBuilder sb = new StringBuilder();
        if (hasPackageName()) {
            sb.append("<b>Имя пакета</b> : ").append(getPackageName());
        }
        if (!TextUtils.isEmpty(appVersion)) {
            sb.append("<br>").append("<b>Версия программы</b> : ").append(appVersion);
        }
        if (!TextUtils.isEmpty(fileVersion)) {
            sb.append("<br>").append("<b>Версия файла</b> : ").append(fileVersion);
        }
        if (getMarketInfo() != null && !TextUtils.isEmpty(getMarketInfo().getVersionName())) {
            sb.append("<br>").append("<b>Версия в GooglePlay</b> : ").append(getMarketInfo().getVersionName());
        }
        return Html.fromHtml(sb.toString());
    }

    @Override
    public String getTitle() {
        // getTitle, getLevel and getPackageKey must choose the same branch. Display mode 0 with an
        // HTTP icon gives the icon URL and level 3. A positive icon version gives the package name and
        // level 4. Otherwise the result is null and level 0.
        return displayMode == 0 && hasHttpIcon() ? getIconUrl() : (getIconVersion() > 0 ? getPackageName() + "_" + getIconVersion() : null);
    }

    @Override
    public int getLevel() {
        return displayMode == 0 && hasHttpIcon() ? 3 : (getIconVersion() > 0 ? 4 : 0);
    }

    @Override
    public String getPackageKey() {
        return displayMode == 0 && hasHttpIcon() ? getIconUrl() : (getIconVersion() > 0 ? getPackageName() : null);
    }

    @Override
    public Object getValue() {
        // Same key as getPackageKey, so it is null when neither the icon nor the icon version branch
        // applies.
        return getPackageKey();
    }

    @Override
    public CharSequence getLabel() {
        StringBuilder sb = new StringBuilder();
        // The package name becomes a Google Play details link.
        sb.append("<b>Имя пакета</b> : <a href='https://play.google.com/store/apps/details?id=").append(getPackageName()).append("'>").append(getPackageName()).append("</a><br>");
        sb.append("<b>Имя приложения</b> : ").append(getAppName()).append("<br>");
        sb.append("<b>Категория</b> : ").append(getGroupName()).append("<br>");
        // Only null is checked here, so an empty version still prints its label, unlike in
        // getDescriptionHtml.
        if (getVersion() != null)
            sb.append("<b>Версия на форуме</b> : ").append(getVersion()).append("<br>");
        if (getForumUpdate() != null && getForumUpdate().getTime() > 0)
            sb.append("<b>Дата на форуме </b> : ").append(new SimpleDateFormat("dd.MM.yyyy").format(getForumUpdate())).append("<br>");
        if (getUpdateDate() != null && getUpdateDate().getTime() > 0)
            sb.append("<b>Дата обновления</b> : ").append(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(getUpdateDate())).append("<br>");
        // The link line appears only when hasCount holds, and its summary comes from
        // getLinkSummary.
        if (hasCount())
            sb.append("<b>Связь</b> : ").append(getCount()).append(" (").append(getLinkSummary()).append(")").append("<br>");
        // The target block is added only for a non-empty target package.
        if (targetPackage != null && targetPackage.length() > 0) {
            sb.append("<br>");
            sb.append("<b>Имя пакета</b> : ").append(getTargetName()).append("<br>");
            sb.append("<b>Связь</b> : ").append(targetLink).append(" (").append(formatStats(targetLinkTypes, targetLinkPriorityUp, targetLinkPriorityDown)).append(")").append("<br>");
        }
        return Html.fromHtml(sb.toString());
    }

    @Override
    protected boolean isSelectable() {
        // Only entries whose JSON had no "linked" key can be selected.
        return unlinked;
    }

    @Override
    public String formatStats(int mask, int priorityUp, int priorityDown) {
        // Labels always come in the order H, U, P, D, M. Priorities are added only when positive.
        // For example, mask 5 with priorityUp = 2 gives bold "U2 " and "P ", and grey H, D and M.
        StringBuilder sb = new StringBuilder();
        appendFlag(mask, sb, "H ", 1536);
        appendFlag(mask, sb, "U" + (priorityUp > 0 ? priorityUp : "") + " ", ALT_TYPE_POST_ID);
        appendFlag(mask, sb, "P ", ALT_TYPE_PACKAGE_NAME);
        appendFlag(mask, sb, "D" + (priorityDown > 0 ? priorityDown : "") + " ", ALT_TYPE_ARCHIVE);
        appendFlag(mask, sb, "M", ALT_TYPE_ANDROID_MARKET);
        return sb.toString();
    }

    @Override
    public int getViewType() {
        return 27;
    }

    public String getTargetName() {
        // Falls back to this entry's own package when there is no target.
        return (targetPackage == null || targetPackage.length() == 0) ? getPackageName() : targetPackage;
    }

    public boolean isLinked() {
        return linkStatus;
    }

    public boolean isBlocked() {
        return linkBlocked;
    }

    public void setBlocked(boolean blocked) {
        linkBlocked = blocked;
    }

    @Override
    public int getLayoutRes(Context context) {
        return R.layout.list_item_new_linker;
    }

    @Override
    public int getExtraLayout(Context context) {
        return R.layout.list_item_new_ext_linker_app;
    }

    @Override
    public ItemHolder createHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public void bindHolder(ItemHolder holder) {
        super.bindHolder(holder);
        if (holder != null && holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;

            if (viewHolder.flagsView != null) {
                viewHolder.flagsView.setText(getLinkSummaryHtml());
                // A translucent green background marks an entry whose link status is set.
                viewHolder.flagsView.setBackgroundColor(linkStatus ? 0x4000FF00 : Color.TRANSPARENT);
            }

            if (viewHolder.infoView != null) {
                // Mode 1 shows the market summary. Every other mode shows the forum description.
                viewHolder.infoView.setText(displayMode == 1 ? getMarketHtml() : getDescriptionHtml());
            }
        }
    }

    @Override
    public int getStatus(ItemHolder holder) {
        // Status 11 when the target package is this entry's own package, otherwise 0.
        return targetPackage != null && targetPackage.equals(getPackageName()) ? 11 : 0;
    }

    @Override
    public boolean readJson(JSONObject json) {
        // The superclass parses its fields first, and its result is returned unchanged. Missing
        // keys give "" from optString and 0 from optInt, and an empty target package is treated as
        // absent elsewhere.
        boolean result = super.readJson(json);
        if (json != null) {
            targetPackage = json.optString("target_pack_name");
            targetLink = json.optInt("target_link");
            targetLinkTypes = json.optInt("target_link_types");
            targetLinkPriorityDown = json.optInt("target_link_priority_d");
            targetLinkPriorityUp = json.optInt("target_link_priority_u");
            linkStatus = json.optInt("link_status") == 1;
            // Only the key's presence matters; its value is never read.
            unlinked = !json.has("linked");
            appVersion = json.optString("app_ver");
            fileVersion = json.optString("file_ver");
            linkBlocked = json.optInt("link_blocked") == 1;
        }
        return result;
    }

    @Override
    public boolean addLinkType(int mask) {
        boolean result = super.addLinkType(mask);
        if (result) {
            // The flag is set only when the superclass reports a change, which keeps unchanged
            // entries unmarked.
            setFlags(1);
        }
        return result;
    }

    @Override
    public boolean removeLinkType(int mask) {
        boolean result = super.removeLinkType(mask);
        if (result) {
            setFlags(1);
        }
        return result;
    }

    public boolean setLinkStatus(boolean status) {
        boolean result;
        // The assignment inside the condition records whether the status changed. Only a real
        // change updates the field and sets flag 1.
        if (result = (this.linkStatus != status)) {
            this.linkStatus = status;
            setFlags(1);
        }
        return result;
    }

    @Override
    public boolean setLinkTypes(int mask) {
        boolean result = super.setLinkTypes(mask);
        if (result) {
            setFlags(1);
        }
        return result;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    @Override
    public String getLinkSummary() {
        // A non-zero target link type replaces the superclass summary with this entry's formatted
        // target stats.
        return targetLinkTypes == 0 ? super.getLinkSummary() : formatStats(targetLinkTypes, targetLinkPriorityUp, targetLinkPriorityDown);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the same order the Parcel constructor reads.
        super.writeToParcel(dest, flags);
        dest.writeString(this.targetPackage);
        dest.writeInt(this.targetLink);
        dest.writeInt(this.targetLinkTypes);
        dest.writeInt(this.targetLinkPriorityDown);
        dest.writeInt(this.targetLinkPriorityUp);
        dest.writeInt(this.linkStatus ? 1 : 0);
        dest.writeInt(this.unlinked ? 1 : 0);
        dest.writeString(this.appVersion);
        dest.writeString(this.fileVersion);
        dest.writeInt(this.displayMode);
        dest.writeInt(this.linkBlocked ? 1 : 0);
    }

    static class ViewHolder extends RemoteApp.RemoteAppHolder {
        private TextView flagsView;
        private TextView infoView;

        ViewHolder(View itemView) {
            super(itemView);

            flagsView = (TextView) itemView.findViewById(R.id.flags);
            infoView = (TextView) itemView.findViewById(R.id.info);
            // Text scaling is applied only to the flags view; the info view keeps its own size.
            applyTextScale(flagsView);
        }
    }
}
