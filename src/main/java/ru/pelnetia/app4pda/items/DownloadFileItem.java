/*
 * Holds one downloadable file with its forum metadata: icon name and version, download count,
 * minimum SDK, flags, topic and post ids and CRC32. These fields are filled either by readJson
 * from a server object or by the parcel constructor, and writeToParcel writes them back in that
 * same order after the base class data. getDepth() chooses the view type, and getLayoutRes pairs
 * that type with the user's UI layout preference; DownloadPackageGroup puts its children at depth
 * -1. The label is an HTML summary built from the base class getters.
 */
package ru.pelnetia.app4pda.items;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.io.File;

import org.json.JSONObject;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.util.AppUtils;

public class DownloadFileItem extends AppFileItem implements Downloadable {

    public static final Parcelable.Creator<DownloadFileItem> CREATOR = new Parcelable.Creator<DownloadFileItem>() {

        @Override
        public DownloadFileItem createFromParcel(Parcel parcel) {
            return createItem(parcel);
        }

        @Override
        public DownloadFileItem[] newArray(int i) {
            return createArray(i);
        }

        public DownloadFileItem[] createArray(int i) {
            return new DownloadFileItem[i];
        }

        public DownloadFileItem createItem(Parcel parcel) {
            return new DownloadFileItem(parcel);
        }
    };
    /**
     * Public and starting at -1, so hasSignatureStatus(-1) is true until it is set.
     */
    public int signatureStatus = -1;
    private long crc32;
    private int downloadCount;
    private int flags;
    private int iconVersion;
    private String iconName;
    private int minSdk;
    private int postId;
    private int topicId;

    public DownloadFileItem() {

    }

    /**
     * The read order must match writeToParcel. The first int is written from getIconVersion(), so
     * subclasses overriding getIconVersion, such as InstalledPackageItem2, store their value in the
     * iconVersion slot.
     */
    protected DownloadFileItem(Parcel parcel) {
        super(parcel);
        iconVersion = parcel.readInt();
        iconName = parcel.readString();
        downloadCount = parcel.readInt();
        minSdk = parcel.readInt();
        flags = parcel.readInt();
        topicId = parcel.readInt();
        postId = parcel.readInt();
        crc32 = parcel.readLong();
    }

    /**
     * An icon name wins over a package name. A file with icon "x" gives level 3 and value "x";
     * with no icon but a package it gives 4 and the package name; with neither it gives 0 and
     * null. getValue follows the same order so the two stay paired.
     */
    @Override
    public int getLevel() {
        byte level;
        if (iconName != null && iconName.length() > 0) {
            level = 3;
        } else if (hasPackageName()) {
            level = 4;
        } else {
            level = 0;
        }
        return level;
    }

    @Override
    public Object getValue() {
        Object value;
        if (iconName != null && iconName.length() > 0) {
            value = iconName;
        } else if (hasPackageName()) {
            value = getPackageName();
        } else {
            value = null;
        }
        return value;
    }

    @Override
    public String getDescription() {
        // The file id as text. DownloadPackageGroup uses this string as the key of each child.
        return String.valueOf(getFileId());
    }

    @Override
    public CharSequence getLabel() {
        StringBuilder sb = new StringBuilder();
        sb.append("<b>Имя пакета</b> : ").append(getPackageName());
        sb.append("<br><b>Имя приложения</b> : ").append(getAppName());
        sb.append("<br><b>Имя файла</b> : ").append(getSubtitle());
        sb.append("<br><b>Размер файла</b> : ").append(getSize());
        sb.append("<br><b>Версия</b> : ").append(getVersionName()).append(" (").append(getVersionCode()).append(")");
        sb.append("<br><b>Дата скачивания</b> : ").append(AppUtils.formatDate(getDownloadDate(), "dd.MM.yyyy HH:mm"));
        sb.append("<br><b>Тема на форуме</b> : ").append(getCount());
        // The CRC32 line appears only for a positive value, printed as upper-case hex without
        // padding, e.g. 48879 becomes BEEF.
        if (crc32 > 0L) {
            sb.append("<br><b>CRC32</b> : ").append(Long.toHexString(crc32).toUpperCase());
        }
        return Html.fromHtml(sb.toString());
    }

    @Override
    public CharSequence getDescription(Context context) {
        return getLabel();
    }

    @Override
    public String getTitle2() {
        // With a positive file id the title is a forum download address built from the id and the
        // subtitle, joined by File.separator; otherwise it is just the subtitle.
        if (getFileId() > 0)
            return (new StringBuilder()).append("http://4pda.ru/forum/dl/post/").append(getFileId()).append(File.separator).append(getSubtitle()).toString();
        else
            return getSubtitle();
    }

    @Override
    public boolean readJson(JSONObject json) {
        // The result reflects only the base class, and these fields don't affect it. A null object
        // leaves them untouched. org.json's opt getters give 0 or an empty string for missing
        // keys, so an absent icon falls back to the package name in getLevel.
        boolean changed = super.readJson(json);
        if (json != null) {
            iconVersion = json.optInt("icon_ver");
            iconName = json.optString("icon");
            downloadCount = json.optInt("downloads_count");
            minSdk = json.optInt("min_sdk");
            flags = json.optInt("flags");
            topicId = json.optInt("topic_id");
            postId = json.optInt("post_id");
            crc32 = json.optLong("crc32");
        }
        return changed;
    }

    @Override
    public int getViewType() {
        int viewType;
        // Depth -1 (a child inside a group) gives 17, 1 gives 18, 2 gives 19, 3 gives 20, and any
        // other depth, including 0, gives 15.
        switch (getDepth()) {
            default:
                viewType = 15;
                break;

            case -1:
                viewType = 17;
                break;

            case 1:
                viewType = 18;
                break;

            case 2:
                viewType = 19;
                break;

            case 3:
                viewType = 20;
                break;
        }
        return viewType;
    }

    @Override
    public int getLayoutRes(Context context) {
        // UI layout 0 keeps the classic layouts and any other value picks the newer ones. Type 18
        // has one layout regardless of the preference.
        int layoutRes = R.layout.list_item_download_child;
        if (getViewType() == 17) {
            int uiLayout = PrefHelper.getInstance(context).getUiLayout();
            if (uiLayout == 0) {
                layoutRes = R.layout.list_item_download_child;
            } else {
                layoutRes = R.layout.list_item_download_child_with_more;
            }
        } else if (getViewType() == 18) {
            layoutRes = R.layout.list_item_new_download_group;
        } else if (getViewType() == 19 || getViewType() == 20) {
            int uiLayout = PrefHelper.getInstance(context).getUiLayout();
            if (uiLayout == 0) {
                layoutRes = R.layout.list_item_download_child;
            } else {
                layoutRes = R.layout.list_item_new_download_child;
            }
        } else {
            layoutRes = PrefHelper.getInstance(context).getUiLayout() == 0 ? R.layout.list_item_download : R.layout.list_item_new_extendable_without_extra;
        }
        return layoutRes;
    }

    @Override
    public int getExtraLayout(Context context) {
        return R.layout.list_item_new_ext_file;
    }

    @Override
    public boolean hasSignatureStatus(int status) {
        return signatureStatus == status;
    }

    @Override
    public String describe() {
        return getPackageName();
    }

    @Override
    public String getDownloadCount() {
        // Returned as text, so it reads "0" when no count was read.
        return String.valueOf(downloadCount);
    }

    @Override
    public int getStartValue() {
        return topicId;
    }

    @Override
    public int getMinSdk() {
        return minSdk;
    }

    @Override
    public int getEndValue() {
        return postId;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public int getIconVersion() {
        return iconVersion;
    }

    public String getIconName() {
        return iconName;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(getIconVersion());
        parcel.writeString(getIconName());
        parcel.writeInt(downloadCount);
        parcel.writeInt(minSdk);
        parcel.writeInt(flags);
        parcel.writeInt(this.topicId);
        parcel.writeInt(postId);
        // crc32 is written last as a long, and the constructor reads it with readLong in the same
        // position.
        parcel.writeLong(crc32);
    }
}
