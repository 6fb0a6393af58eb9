package ru.pelnetia.app4pda.items;

import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.io.File;
import java.util.Date;

import ru.pelnetia.app4pda.backup.PackageRequirements;
import ru.pelnetia.app4pda.util.AppUtils;

/**
 * A local package file shown as a download item. The optional PackageInfo supplies the package
 * name and version.
 */
public class InstalledPackageItem2 extends DownloadFileItem {

    public static final Parcelable.Creator<InstalledPackageItem2> CREATOR = new Parcelable.Creator<InstalledPackageItem2>() {

        @Override
        public InstalledPackageItem2 createFromParcel(Parcel parcel) {
            return createItem(parcel);
        }

        @Override
        public InstalledPackageItem2[] newArray(int i) {
            return createArray(i);
        }

        public InstalledPackageItem2[] createArray(int i) {
            return new InstalledPackageItem2[i];
        }

        public InstalledPackageItem2 createItem(Parcel parcel) {
            return new InstalledPackageItem2(parcel);
        }
    };
    private File file;
    private PackageInfo packageInfo;

    protected InstalledPackageItem2(Parcel parcel) {
        super(parcel);
    }

    /**
     * file1 must be non-null because its name, length and date are read. A null s makes the file
     * name the title, and packageinfo may be null.
     */
    public InstalledPackageItem2(String s, File file1, PackageInfo packageinfo) {
        CharSequence charsequence;
        if (s == null) {
            charsequence = file1.getName();
        } else {
            charsequence = s;
        }
        setTitle(charsequence);
        setFile(file1);
        setPackageInfo(packageinfo);
    }

    @Override
    public int getLevel() {
        return 2;
    }

    @Override
    public Object getValue() {
        return getInstalledInfo();
    }

    /**
     * The file name, not a file id, is the key used when this is added to a DownloadPackageGroup.
     */
    @Override
    public String getDescription() {
        return super.getSubtitle();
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
        // Unlike the parent label, the forum line appears only for a positive value.
        if (getCount() > 0) {
            stringbuilder.append("<br><b>Тема на форуме</b> : ").append(getCount());
        }
        // The package file is read again every time the label is built.
        if (file != null) {
            stringbuilder.append("<br><b>Требования</b> : ").append(AppUtils.getAndroidVersionName(PackageRequirements.getMinSdk(file.getAbsolutePath())));
        }
        return Html.fromHtml(stringbuilder.toString());
    }

    public void setPackageInfo(PackageInfo packageinfo) {
        // A null argument keeps the earlier package name and version.
        if (packageinfo != null) {
            packageInfo = packageinfo;
            setPackName(packageinfo.packageName);
            setVersionName(packageinfo.versionName);
            setVersionCode(packageinfo.versionCode);
        }
    }

    /**
     * A missing file gives length 0 and lastModified 0, so the date becomes the epoch.
     */
    public void setFile(File file1) {
        // A renamed file that isn't a package takes its new name as its title, as the constructor gave it.
        if (file != null && packageInfo == null)
            setTitle(file1.getName());
        file = file1;
        setFileSize(file1.length());
        setFileName(file1.getName());
        setDownloadDate(new Date(file1.lastModified()));
        setFlags(0x8000);
    }

    @Override
    public String describe() {
        String s;
        if (packageInfo != null) {
            s = getPackageName();
        } else {
            s = getSubtitle();
        }
        return s;
    }

    public File getFile() {
        return file;
    }

    /**
     * The installed version code, or 0 without package info.
     */
    @Override
    public int getIconVersion() {
        int i;
        if (getPackageInfo() != null) {
            i = getPackageInfo().versionCode;
        } else {
            i = 0;
        }
        return i;
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public PackageInfo getInstalledInfo() {
        return getPackageInfo();
    }
}
