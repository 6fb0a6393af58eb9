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

/**
 * A downloadable file described by JSON fields. Its file id string keys it inside
 * DownloadPackageGroup.
 */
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
     * Must stay in step with getValue: an icon name gives 3 and the name, a package gives 4 and
     * the package name, and neither gives 0 and null.
     */
    @Override
    public int getLevel() {
        byte byte0;
        // optString yields "" for a missing key, so the length test matters as much as the null
        // test.
        if (iconName != null && iconName.length() > 0) {
            byte0 = 3;
        } else if (hasPackageName()) {
            byte0 = 4;
        } else {
            byte0 = 0;
        }
        return byte0;
    }

    @Override
    public Object getValue() {
        Object obj;
        if (iconName != null && iconName.length() > 0) {
            obj = iconName;
        } else if (hasPackageName()) {
            obj = getPackageName();
        } else {
            obj = null;
        }
        return obj;
    }

    @Override
    public String getDescription() {
        return String.valueOf(getFileId());
    }

    @Override
    public CharSequence getLabel() {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("<b>Имя пакета</b> : ").append(getPackageName());
        stringbuilder.append("<br><b>Имя приложения</b> : ").append(getAppName());
        stringbuilder.append("<br><b>Имя файла</b> : ").append(getSubtitle());
        stringbuilder.append("<br><b>Размер файла</b> : ").append(getSize());
        stringbuilder.append("<br><b>Версия</b> : ").append(getVersionName()).append(" (").append(getVersionCode()).append(")");
        stringbuilder.append("<br><b>Дата скачивания</b> : ").append(AppUtils.formatDate(getDownloadDate(), "dd.MM.yyyy HH:mm"));
        stringbuilder.append("<br><b>Тема на форуме</b> : ").append(getCount());
        // Printed in uppercase hex without padding: 255 shows as FF. Zero and negative values are
        // left out.
        if (crc32 > 0L) {
            stringbuilder.append("<br><b>CRC32</b> : ").append(Long.toHexString(crc32).toUpperCase());
        }
        return Html.fromHtml(stringbuilder.toString());
    }

    @Override
    public CharSequence getDescription(Context context) {
        return getLabel();
    }

    @Override
    public String getTitle2() {
        // A link is built only for a positive file id. File.separator is "/" on Android.
        if (getFileId() > 0)
            return (new StringBuilder()).append("http://4pda.ru/forum/dl/post/").append(getFileId()).append(File.separator).append(getSubtitle()).toString();
        else
            return getSubtitle();
    }

    @Override
    public boolean readJson(JSONObject jsonobject) {
        boolean flag = super.readJson(jsonobject);
        // Missing keys read as 0 or "". A null object leaves the fields unchanged and returns the
        // superclass result.
        if (jsonobject != null) {
            iconVersion = jsonobject.optInt("icon_ver");
            iconName = jsonobject.optString("icon");
            downloadCount = jsonobject.optInt("downloads_count");
            minSdk = jsonobject.optInt("min_sdk");
            flags = jsonobject.optInt("flags");
            topicId = jsonobject.optInt("topic_id");
            postId = jsonobject.optInt("post_id");
            crc32 = jsonobject.optLong("crc32");
        }
        return flag;
    }

    /**
     * Depth -1 (inside a group) gives 17, depths 1 to 3 give 18 to 20, and any other depth gives
     * 15. getLayoutRes relies on these values.
     */
    @Override
    public int getViewType() {
        int i;
        switch (getDepth()) {
            default:
                i = 15;
                break;

            case -1:
                i = 17;
                break;

            case 1:
                i = 18;
                break;

            case 2:
                i = 19;
                break;

            case 3:
                i = 20;
                break;
        }
        return i;
    }

    @Override
    public int getLayoutRes(Context context) {
        int i = R.layout.list_item_download_child;
        // The layouts for type 17 must match ChildAdapter.getChildLayoutId.
        if (getViewType() == 17) {
            int j = PrefHelper.getInstance(context).getUiLayout();
            if (j == 0) {
                i = R.layout.list_item_download_child;
            } else {
                i = R.layout.list_item_download_child_with_more;
            }
        } else if (getViewType() == 18) {
            i = R.layout.list_item_new_download_group;
        } else if (getViewType() == 19 || getViewType() == 20) {
            int k = PrefHelper.getInstance(context).getUiLayout();
            if (k == 0) {
                i = R.layout.list_item_download_child;
            } else {
                i = R.layout.list_item_new_download_child;
            }
        } else {
            i = PrefHelper.getInstance(context).getUiLayout() == 0 ? R.layout.list_item_download : R.layout.list_item_new_extendable_without_extra;
        }
        return i;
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
        parcel.writeLong(crc32);
    }
}
