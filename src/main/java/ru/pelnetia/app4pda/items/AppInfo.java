/*
 * Holds the metadata for one app: names, versions, size, rating, store details and the set of
 * downloadable files. The package name is read from the embedded PackageInfo. addFile builds file
 * paths from the package name, app name and version name, so those must be set before files are
 * added; otherwise the text "null" ends up in the path. equals and hashCode look only at version
 * code, display name, file version and the force-update flag. The nested ApkFile entries are what
 * AppItem lists and toggles for download.
 */
package ru.pelnetia.app4pda.items;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelnetia.app4pda.util.AppUtils;

public class AppInfo {
    private String name;
    private String title;
    private String shortName;
    private String shortDescription;
    private String changelog;
    private String sourceUrl;
    private String forumVersion;
    private String versionName;
    private String programVersion;
    private String fileVersion;
    private int versionCode;
    private int patchVersion;
    private int restrictionCode;
    private boolean flagged;
    private long size;
    private Rating rating = new Rating();
    private StoreInfo storeInfo = new StoreInfo();
    private List<String> tags;
    private List<String> links = new ArrayList<>();
    private byte[] rawData;
    /**
     * Starts at epoch 0. setUpdateDate copies the time into this same Date, so a reference
     * obtained from getUpdateDate sees later updates.
     */
    private Date updateDate = new Date(0);
    /**
     * Keyed by file type followed by the trimmed subtitle. For example, a type-0 file with no
     * subtitle has key "0", which is what AppItem looks up for its title and subtitle.
     */
    private Map<String, ApkFile> files = new HashMap<>();
    private String checksum;
    private boolean forceUpdate = false;

    /**
     * Starts empty, so getPackageName returns null until a caller fills packageInfo.packageName
     * through getPackageInfo.
     */
    private PackageInfo packageInfo = new PackageInfo();

    public AppInfo() {
    }

    /**
     * Example: type 1, version 12 and package "com.x" give "main.12.com.x.obb".
     */
    private String obbFileName(String packageName, int version, int type) {
        return ApkFile.getExtension(type) + "." + String.valueOf(version) + "." + packageName + ".obb";
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    /**
     * Looks up a string resource named "google_play_restriction_" plus the code, such as
     * google_play_restriction_7. If no such resource exists (id 0), it returns the bare number as
     * text.
     */
    public String getRestrictionMessage(Context context) {
        int id = context.getResources().getIdentifier(
                "google_play_restriction_" + restrictionCode, "string", context.getPackageName()
        );
        return id != 0 ? context.getString(id) : String.valueOf(restrictionCode);
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * Type 0 is the APK itself, and its file name is built from name, version name and subtitle
     * and then sanitized. Any other type gets an OBB-style name. A second file with the same type
     * and subtitle replaces the first in the map.
     */
    public void addFile(int type, int version, long size, String sub) {
        ApkFile file = new ApkFile();
        file.type = type;
        String subtitle = !TextUtils.isEmpty(sub) ? " " + sub.trim() : "";
        if (type != 0) {
            file.path = obbFileName(getPackageName(), version, type);
        } else {
            file.path = AppUtils.sanitizeFileName(getName() + " " + getVersionName() + subtitle + ".apk");
        }
        file.size = size;
        // Example: type 0 with sub " arm " gives subtitle " arm", path "<name> <version> arm.apk"
        // and key "0arm".
        files.put(type + subtitle.trim(), file);
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUpdateDate(Date date) {
        // Copies the time instead of keeping the argument, so a later change to the caller's Date
        // has no effect here. A null date throws NullPointerException.
        updateDate.setTime(date.getTime());
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setRawData(byte[] data) {
        rawData = data;
    }

    public String getPackageName() {
        return packageInfo.packageName;
    }

    public void setPatchVersion(int patchVersion) {
        this.patchVersion = patchVersion;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public void setRestrictionCode(int restrictionCode) {
        this.restrictionCode = restrictionCode;
    }

    public void setChangelog(String changelog) {
        this.changelog = changelog;
    }

    public boolean hasPackageName() {
        return !TextUtils.isEmpty(getPackageName());
    }

    public String getName() {
        return name;
    }

    public void setForumVersion(String forumVersion) {
        this.forumVersion = forumVersion;
    }

    public boolean hasVersionName() {
        return !TextUtils.isEmpty(getVersionName());
    }

    public void setProgramVersion(String programVersion) {
        this.programVersion = programVersion;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setFileVersion(String fileVersion) {
        this.fileVersion = fileVersion;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public int getPatchVersion() {
        return patchVersion;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public long getSize() {
        return size;
    }

    public void setSourceUrl(String url) {
        sourceUrl = url;
    }

    public String getDownloadUrl() {
        return sourceUrl;
    }

    public String getForumVersion() {
        return forumVersion;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public Rating getRating() {
        return rating;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFileVersion() {
        return fileVersion;
    }

    public StoreInfo getStoreInfo() {
        return storeInfo;
    }

    public String getDisplayName() {
        // Falls back to shortName when the title is null or empty.
        return !TextUtils.isEmpty(title) ? getTitle() : shortName;
    }

    public String getShortName() {
        return shortName;
    }

    public boolean hasShortName() {
        return !TextUtils.isEmpty(shortName);
    }

    public boolean isFlagged() {
        return flagged;
    }

    public String getChecksum() {
        return checksum;
    }

    public List<String> getLinks() {
        return links;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public Map<String, ApkFile> getFiles() {
        return files;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getTitle() {
        return title;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public boolean isRestricted() {
        // True for every code except 1, including the default 0.
        return restrictionCode != 1;
    }

    @Override
    public String toString() {
        // The update date is formatted with the default locale's date-time style.
        return getName() + " {packageName: " + getPackageName() + "; version: " + getVersionName() + " (" + getVersionCode() + ")" + "; update: " + DateFormat.getDateTimeInstance().format(getUpdateDate()) + "}";
    }

    @Override
    public boolean equals(Object other) {
        boolean result;
        if (other instanceof AppInfo) {
            // Package name, files and other names are not compared, so two entries that differ
            // only in those fields are equal.
            result = getVersionCode() == ((AppInfo) other).getVersionCode() &&
                    TextUtils.equals(getDisplayName(), ((AppInfo) other).getDisplayName()) &&
                    TextUtils.equals(getFileVersion(), ((AppInfo) other).getFileVersion()) &&
                    isForceUpdate() == ((AppInfo) other).isForceUpdate();
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Mixes the same four fields that equals compares, so equal objects get equal hashes.
        String displayName = getDisplayName();
        String fileVersion = getFileVersion();
        int result = getVersionCode();
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (fileVersion != null ? fileVersion.hashCode() : 0);
        result = 31 * result + (isForceUpdate() ? 1 : 0);
        return result;
    }

    public static class ApkFile implements Labeled {
        /**
         * Indexed by file type: 0 is the APK and 1 and 2 are OBB kinds.
         */
        private static final String[] label = {"apk", "main", "patch"};
        private int type;
        private String path;
        private long size;
        private String fileLabel;
        private boolean selected;

        private static String getExtension(int type) {
            // A negative or too-large type maps to "other" instead of throwing.
            return type < label.length && type >= 0 ? label[type] : "other";
        }

        @Override
        public String getTitle2() {
            // Null until setLabel is called.
            return fileLabel;
        }

        public void setLabel(String label) {
            this.fileLabel = label;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        public String getSubtitle() {
            // The subtitle shown for a file is its generated path.
            return path;
        }

        public boolean isSelected() {
            return selected;
        }

        public long getSize() {
            return size;
        }

        @Override
        public int getStartValue() {
            // Files have no value range, so both ends are 0.
            return 0;
        }

        @Override
        public int getEndValue() {
            return 0;
        }
    }

    /**
     * An inner, non-static class tied to its AppInfo. It only accepts values and exposes no
     * getters.
     */
    public class StoreInfo {
        private String storeId;
        private String storeTitle;
        private String storeNote;

        public void setStoreId(String id) {
            storeId = id;
        }

        public void setStoreTitle(String title) {
            storeTitle = title;
        }

        public void setStoreNote(String note) {
            storeNote = note;
        }
    }

    public class Rating {
        /**
         * One slot per star level. setCount expects a rating from 1 to 5; for example, rating 5
         * writes counts[4]. Values outside 1 to 5 throw ArrayIndexOutOfBoundsException.
         */
        private int[] counts = new int[5];
        private float value;

        public void setValue(float value) {
            this.value = value;
        }

        public void setCount(int rating, int count) {
            this.counts[rating - 1] = count;
        }
    }
}
