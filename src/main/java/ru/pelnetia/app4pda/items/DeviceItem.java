/*
 * Turns one device record from a JSON object into a list row whose only text is an HTML summary of
 * that device. readJson copies the JSON fields and stores "_id" through setCount. getLabel formats
 * those fields, and bindHolder places the result in the holder's description view. A device marked
 * current cannot be removed, and the license line appears only while a license email is set.
 */
package ru.pelnetia.app4pda.items;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import org.apache.http.util.TextUtils;
import org.json.JSONObject;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.util.AppUtils;

public class DeviceItem extends ListItem {

    private String deviceId;
    private String androidVersion;
    private String appVersion;
    private int favApps;
    private int installApps;
    private int downloadFiles;
    /**
     * readJson must set this before getLabel runs, because getLabel reads its time directly.
     */
    private Date lastActive;
    private boolean currentDevice;
    private String licenseEmail;

    public DeviceItem() {

    }

    protected DeviceItem(Parcel in) {
        super(in);
    }

    @Override
    public boolean hasCount() {
        return false;
    }

    public void setInstallApps(int installApps) {
        this.installApps = installApps;
    }

    @Override
    public void bindHolder(ItemHolder holder) {
        super.bindHolder(holder);
        // Holders of any other type get only the superclass binding.
        if(holder == null || !(holder instanceof DeviceViewHolder)) return;
        DeviceViewHolder h = (DeviceViewHolder)holder;

        if(h.description != null) {
            h.description.setText(getLabel());
        }

        // The row view is invalidated only when the holder carries flag 4.
        if(holder.hasFlag(4)) {
            holder.itemView.invalidate();
        }
    }

    @Override
    public CharSequence getLabel() {
        // Builds one "label : value" line per field, separated by <br>, and Html.fromHtml turns
        // the result into styled text. For example, with no license email and lastActive at 0,
        // five lines remain: Android version, client version, favorites, installed apps and
        // downloaded files.
        StringBuilder sb = new StringBuilder();
        sb.append("<b>Версия Android</b> : ").append(androidVersion).append("<br>");
        sb.append("<b>Версия клиента</b> : ").append(appVersion).append("<br>");
        if (hasLicense()) {
            sb.append("<b><font color='#478440'>Лицензия</font></b> : ").append(licenseEmail).append("<br>");
        }
        sb.append("<b>В избранном</b> : ").append(favApps).append("<br>");
        sb.append("<b>Установлено приложений</b> : ").append(installApps).append("<br>");
        sb.append("<b>Скачано файлов</b> : ").append(downloadFiles).append("<br>");
        // optLong gives 0 when "last_active" is missing, so a zero time drops the last-used line.
        if(lastActive.getTime() > 0) {
            sb.append("<b>Использовалось</b> : ").append(AppUtils.formatDate(lastActive, "dd.MM.yyyy, HH:mm"));
        }
        return Html.fromHtml(sb.toString());
    }

    @Override
    public boolean readJson(JSONObject obj) {
        boolean res = super.readJson(obj);
        if(obj != null) {
            // The opt getters do not throw on missing keys. Numbers fall back to 0 and strings to
            // an empty string, which leaves hasLicense false.
            setCount(obj.optInt("_id"));
            deviceId = obj.optString("device_id");
            androidVersion = obj.optString("android_version");
            appVersion = obj.optString("app_version");
            installApps = obj.optInt("install_apps");
            downloadFiles = obj.optInt("download_files");
            favApps = obj.optInt("fav_apps");
            lastActive = new Date(obj.optLong("last_active"));
            // Only the value 1 marks the current device; any other value, or a missing key, gives
            // false.
            currentDevice = obj.optInt("current_device") == 1;
            licenseEmail = obj.optString("license_email");
        }
        return res;
    }

    @Override
    public int getViewType() {
        return 25;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Removal is refused for the device flagged as current.
     */
    protected boolean isRemovable() {
        return !isCurrentDevice();
    }

    public void setDownloadFiles(int downloadFilesCount) {
        downloadFiles = downloadFilesCount;
    }

    public int getInstallApps() {
        return installApps;
    }

    @Override
    protected ItemHolder createHolder(View view) {
        return new DeviceViewHolder(view);
    }

    @Override
    public int getLayoutRes(Context context) {
        return R.layout.list_item_device;
    }

    public void setFavApps(int favCount) {
        favApps = favCount;
    }

    public int getDownloadFiles() {
        return downloadFiles;
    }

    @Override
    public int getExtraLayout(Context context) {
        return 0;
    }

    public int getFavApps() {
        return favApps;
    }

    @Override
    public String describe() {
        return deviceId;
    }

    public boolean isCurrentDevice() {
        return currentDevice;
    }

    public static final Parcelable.Creator<DeviceItem> CREATOR = new Parcelable.Creator<DeviceItem>() {
        @Override
        public DeviceItem createFromParcel(Parcel in) {
            return new DeviceItem(in);
        }

        @Override
        public DeviceItem[] newArray(int size) {
            return new DeviceItem[size];
        }
    };

    /**
     * clearLicense sets the email to an empty string, so afterwards hasLicense is false and
     * getLabel leaves out the license line.
     */
    public boolean hasLicense() {
        return !TextUtils.isEmpty(licenseEmail);
    }

    public void clearLicense() {
        licenseEmail = "";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    static class DeviceViewHolder extends ItemHolder {

        private TextView description;

        DeviceViewHolder(View v) {
            super(v);
            description = (TextView) v.findViewById(R.id.description);
            applyTextScale(description);
        }
    }

}
