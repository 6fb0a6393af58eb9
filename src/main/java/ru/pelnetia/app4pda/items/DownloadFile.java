/*
 * Holds one downloadable file from a forum post. fillFromJson and the setters fill it,
 * getDescription renders it as HTML with warnings for signature, CPU ABI and Android version
 * mismatches, and the Parcelable code carries it between components. Fields are written and read
 * in one fixed order, so writeToParcel and the Parcel constructor must change together. Sorting
 * through compareTo puts newer dates first.
 */
package ru.pelnetia.app4pda.items;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;

import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONObject;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.util.AbiUtils;
import ru.pelnetia.app4pda.util.AppUtils;

public class DownloadFile implements Parcelable, Comparable, PackageOwner, Downloadable {
	private String url;
	private int fileId;
	private int topicId;
	private int variant;
	private String size;
	private Date date;
	private String checksum;
	private String versionName;
	private String fileName;
	private String appName;
	private int minSdk;
	private int flags;
	private long crc32;
	private String packageName;
	private int versionCode;
	/**
	 * Starts at -1 until setSignatureStatus is called; only status 0 triggers the signature
	 * warning.
	 */
	private int signatureStatus = -1;

	public DownloadFile() {
	}
	public DownloadFile (String url, int topicId) {
		this.url = url;
		this.topicId = topicId;
	}

	/**
	 * Reads fields in the order writeToParcel writes them. setUrl derives a fileId from the url,
	 * and the setFileId call right after replaces it with the parcelled value. versionName is read
	 * twice because it is written twice; the second read sets the same value.
	 */
	private DownloadFile(Parcel in) {
		this.setUrl(in.readString());
		this.setFileId(in.readInt());
		this.setTopicId(in.readInt());
		this.setVariant(in.readInt());
		this.setSize(in.readString());
		this.setChecksum(in.readString());
		this.setDate(new Date(in.readLong()));
		this.setVersionName(in.readString());
		this.setAppName(in.readString());
		this.minSdk = in.readInt();
		this.flags = in.readInt();
		this.crc32 = in.readLong();
		this.packageName = in.readString();
		this.setVersionName(in.readString());
		this.versionCode = in.readInt();
		this.signatureStatus = in.readInt();
	}

	@Override
	public String getAppName() {
		return appName;
	}

	/**
	 * Compares the other date against this one, so the order is newest first: an item dated later
	 * than another returns a negative value.
	 */
	public int compareByDate(DownloadFile another) {
		return another.date.compareTo(date);
	}

	/**
	 * Warning colours come from the theme on API 11 and up, with red and blue as fallbacks. Older
	 * devices keep red and rgb(0, 128, 255).
	 */
	@Override
	public CharSequence getDescription(Context context) {
		int wrongArchColor = Color.RED;
		int wrongSignColor = Color.rgb(0, 128, 255);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			TypedArray arr = context.getTheme().obtainStyledAttributes(
					new int[] {android.R.attr.textColorPrimary,
							R.attr.wrongArchColor,
							R.attr.wrongSignColor});
			wrongArchColor = arr.getColor(1, Color.RED);
			wrongSignColor = arr.getColor(2, Color.BLUE);
			arr.recycle();
		}

		StringBuilder sb = new StringBuilder();

		if (!TextUtils.isEmpty(getAppName())) {
			sb.append("<b>").append(context.getString(R.string.info_name)).append("</b> : ")
					.append(getAppName()).append("<br/>");
		}

		sb.append("<b>").append(context.getString(R.string.info_filename)).append("</b> : ").append(getSubtitle()).append("<br/>");

		if (!TextUtils.isEmpty(getVersionName())) {
			sb.append("<b>").append(context.getString(R.string.info_version)).append("</b> : ")
					.append(getVersionName()).append(" (").append(getVersionCode()).append(")<br/>");
		}
		if (!TextUtils.isEmpty(getSize())) {
			sb.append("<b>").append(context.getString(R.string.info_size)).append("</b> : ")
					.append(getSize()).append("<br/>");
		}
		if (hasPackageName()) {
			sb.append("<b>").append(context.getString(R.string.info_package_name)).append("</b> : ")
					.append(getPackageName()).append("<br/>");
		}
		// The minimum SDK line appears when either minSdk or the ABI flags are set, and each part
		// shows only when positive.
		if (getMinSdk() > 0 || getFlags() > 0) {
			sb.append("<b>").append(context.getString(R.string.info_mid_sdk)).append("</b> : ");
			if (getMinSdk() > 0) {
				sb.append("Android ").append(AppUtils.getAndroidVersionName(getMinSdk())).append(" ");
			}
			if (getFlags() > 0) {
				sb.append("(").append(AbiUtils.abiLabel(getFlags())).append(")");
			}
			sb.append("<br/>");
		}
		// CRC32 shows as upper-case hex, so 255 prints as "FF"; zero is skipped.
		if (getCrc32() > 0) {
			sb.append("<b>").append("CRC32").append("</b> : ").append(Long.toHexString(getCrc32()).toUpperCase());
			sb.append("<br/>");
		}

		if (hasSignatureStatus(0)) {
			sb.append("<br/>")
					.append("<font color='").append(wrongSignColor).append("'>")
					.append(context.getString(R.string.downloads_signature_no_match))
					.append("</font>")
					.append("<br/>");
		}
		// The architecture warning needs non-zero flags with no bit in common with the device
		// flags from PrefHelper; flags 0 means no restriction and never warns.
		if (getFlags() > 0 && (getFlags() & PrefHelper.getCpuAbiFlags()) == 0) {
			sb.append("<br/>")
					.append("<font color='").append(wrongArchColor).append("'>")
					.append(context.getString(R.string.downloads_architecture_no_match))
					.append("</font>")
					.append("<br/>");
		}
		// A minSdk above the running device's SDK level reuses the architecture colour for its
		// warning.
		if (getMinSdk() > Build.VERSION.SDK_INT) {
			sb.append("<br/>")
					.append("<font color='").append(wrongArchColor).append("'>")
					.append(context.getString(R.string.downloads_sdk_wrong))
					.append("</font>")
					.append("<br/>");
		}
		return Html.fromHtml(sb.toString());
	}

	@Override
	public String getTitle2() {
		return url;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	/**
	 * fileId is recomputed from every new url, so a later setFileId is needed to override it.
	 */
	public void setUrl(String url) {
		this.url = AppUtils.identity(url);
		this.fileId = AppUtils.extractIntOrCrc(url, "/forum/dl/post/", "/");
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * Maps the server file record. The "downloads_count" number is stored as text in checksum,
	 * which getDownloadCount returns, so a missing count becomes "0". The file size becomes
	 * display text through AppUtils.formatFileSize.
	 */
	public void fillFromJson(JSONObject infoFile) {
		setAppName(infoFile.optString("app_name"));
		setChecksum(String.valueOf(infoFile.optInt("downloads_count")));
		minSdk = infoFile.optInt("min_sdk");
		flags = infoFile.optInt("flags");
		crc32 = infoFile.optLong("crc32");
		packageName = infoFile.optString("pack_name");
		setVersionName(infoFile.optString("version_name"));
		versionCode = infoFile.optInt("version_code");
		setFileId(infoFile.optInt("file_id"));
		setSize(AppUtils.formatFileSize(infoFile.optLong("file_size")));
	}

	/**
	 * Derives the file name from the url on the first call and caches it; the cache is not
	 * parcelled, so a copy rebuilt from a parcel derives it again.
	 */
	@Override
	public String getSubtitle() {
		if (fileName == null) {
			fileName = AppUtils.getFileNameFromUrl(getTitle2());
		}
		return fileName;
	}

	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	@Override
	public String getSize() {
		return size;
	}

	public void setVariant(int variant) {
		this.variant = variant;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	@Override
	public int compareTo(Object another) {
		return compareByDate((DownloadFile) another);
	}

	@Override
	public String getPackageName() {
		return packageName;
	}

	/**
	 * Keeps a null or empty size as given and trims any other value.
	 */
	public void setSize(String size) {
		this.size = size;
		if (!TextUtils.isEmpty(size)) {
			this.size = size.trim();
		}
	}

	@Override
	public boolean hasSignatureStatus(int status) {
		return signatureStatus == status;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void setSignatureStatus(int status) {
		this.signatureStatus = status;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	@Override
	public boolean hasPackageName() {
		return !TextUtils.isEmpty(getPackageName());
	}

	public int getFileId() {
		return fileId;
	}

	/**
	 * flags 0 means the file has no ABI limits, so every flag matches; otherwise one shared bit is
	 * enough, e.g. flags 6 and flag 2 give true.
	 */
	public boolean hasFlag(int flag) {
		return flags == 0 || (flags & flag) != 0;
	}

	@Override
	public String getVersionName() {
		return versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	/**
	 * Rejects version codes made only of four or more nines, so 9999 and 99999 are invalid while
	 * 999 and 19999 pass.
	 */
	public boolean isVersionCodeValid() {
		return !Pattern.compile("^9{4,}$").matcher(String.valueOf(getVersionCode())).find();
	}

	@Override
	public String getDownloadCount() {
		return checksum;
	}

	public Date getDate() {
		return date;
	}

	@Override
	public int getStartValue() {
		return topicId;
	}

	@Override
	public int getEndValue() {
		return variant;
	}

	@Override
	public int getMinSdk() {
		return minSdk;
	}

	@Override
	public int getFlags() {
		return flags;
	}

	public long getCrc32() {
		return crc32;
	}

	public static final Parcelable.Creator<DownloadFile> CREATOR
			= new Parcelable.Creator<DownloadFile>() {
		public DownloadFile createFromParcel(Parcel in) {
			return new DownloadFile(in);
		}

		public DownloadFile[] newArray(int size) {
			return new DownloadFile[size];
		}
	};

	@Override
	public String toString() {
		return url + (date != null ? " (" + date.toString() + ")" : "");
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getTitle2());
		dest.writeInt(getFileId());
		dest.writeInt(getStartValue());
		dest.writeInt(getEndValue());
		dest.writeString(getSize());
		dest.writeString(getDownloadCount());
		// A null date is written as 0, so it comes back as a Date at the epoch, not null.
		dest.writeLong(getDate() != null ? getDate().getTime() : 0);
		dest.writeString(getVersionName());
		dest.writeString(getAppName());
		dest.writeInt(getMinSdk());
		dest.writeInt(getFlags());
		dest.writeLong(getCrc32());
		dest.writeString(getPackageName());
		dest.writeString(getVersionName());
		dest.writeInt(getVersionCode());
		dest.writeInt(signatureStatus);
	}

}
