/*
 * Represents a package file on local storage, taking its size, name and modification date from a
 * File and, when known, its package name and version from a PackageInfo. The PackageInfo also
 * drives describe(), getValue() and the icon version, which the parent writes into its iconVersion
 * parcel slot. Without a PackageInfo the item falls back to the subtitle as its key and to 0 as
 * its icon version.
 */
package ru.pelnetia.app4pda.items;

import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.io.File;
import java.util.Date;

import ru.pelnetia.app4pda.backup.PackageRequirements;
import ru.pelnetia.app4pda.util.AppUtils;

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
     * file must be non-null because its name, length and date are read. A null title makes the
     * file name the title, and packageInfo may be null.
     */
    public InstalledPackageItem2(String title, File file, PackageInfo packageInfo) {
        CharSequence shownTitle;
        if (title == null) {
            shownTitle = file.getName();
        } else {
            shownTitle = title;
        }
        setTitle(shownTitle);
        // setFile runs while file is still null, so it doesn't replace the title just set.
        setFile(file);
        setPackageInfo(packageInfo);
    }

    @Override
    public int getLevel() {
        // Fixed at 2, unlike the parent's level, which depends on the icon or package.
        return 2;
    }

    @Override
    public Object getValue() {
        return getInstalledInfo();
    }

    @Override
    public String getDescription() {
        // Uses the subtitle rather than a file id, so DownloadPackageGroup keys such items by it.
        return super.getSubtitle();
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
        // The forum topic line shows only for a positive count.
        if (getCount() > 0) {
            sb.append("<br><b>Тема на форуме</b> : ").append(getCount());
        }
        if (file != null) {
            // The requirements line reads the minimum SDK from the file at its absolute path and
            // prints the matching Android version name.
            sb.append("<br><b>Требования</b> : ").append(AppUtils.getAndroidVersionName(PackageRequirements.getMinSdk(file.getAbsolutePath())));
        }
        return Html.fromHtml(sb.toString());
    }

    public void setPackageInfo(PackageInfo info) {
        // A null info is ignored, which keeps any earlier package data.
        if (info != null) {
            packageInfo = info;
            setPackName(info.packageName);
            setVersionName(info.versionName);
            setVersionCode(info.versionCode);
        }
    }

    public void setFile(File newFile) {
        // A renamed file that isn't a package takes its new name as its title, as the constructor gave it.
        if (file != null && packageInfo == null)
            setTitle(newFile.getName());
        file = newFile;
        // newFile must be non-null, because its length, name and modification time fill the size,
        // file name and download date.
        setFileSize(newFile.length());
        setFileName(newFile.getName());
        setDownloadDate(new Date(newFile.lastModified()));
        // Sets flag 0x8000 whenever a file is assigned, including from the constructor.
        setFlags(0x8000);
    }

    @Override
    public String describe() {
        String key;
        if (packageInfo != null) {
            key = getPackageName();
        } else {
            key = getSubtitle();
        }
        return key;
    }

    public File getFile() {
        return file;
    }

    @Override
    public int getIconVersion() {
        int versionCode;
        // E.g. versionCode 42 gives icon version 42, and no PackageInfo gives 0.
        if (getPackageInfo() != null) {
            versionCode = getPackageInfo().versionCode;
        } else {
            versionCode = 0;
        }
        return versionCode;
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public PackageInfo getInstalledInfo() {
        return getPackageInfo();
    }
}
