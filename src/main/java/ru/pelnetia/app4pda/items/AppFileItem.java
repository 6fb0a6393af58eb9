/*
 * Models a downloaded application file as a list row: package, file name, version, size, download
 * date and file id. Fields arrive from a JSON result through readJson or from a parcel, and
 * writeToParcel and readFromParcel use one field order. The setters for size, version name and the
 * third selection state raise item flags only when the value changes. bindHolder fills an
 * AppFileHolder's views and may start an icon load, whose IconCallback clears a holder flag once
 * the icon arrives for the same item. highlight extends search matching to the file name.
 */
package ru.pelnetia.app4pda.items;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONObject;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.icon.ImageFetcher;
import ru.pelnetia.app4pda.icon.ImageWorker.ImageLoadCallback;
import ru.pelnetia.app4pda.util.AppUtils;

public abstract class AppFileItem extends ListItem implements ExtendedNode, PackageOwner, Labeled {

    private int fileId;
    private String packName;
    private String fileName;
    private String versionName;
    private Date downloadDate;
    private int versionCode;
    private long fileSize;

    private boolean selected3;

    protected AppFileItem() {
    }

    protected AppFileItem(Parcel in) {
        super(in);
    }

    private void loadIcon(ViewRefs holder) {
        if (holder.iconView != null) {
            ImageFetcher.getInstance(holder.getContext()).loadImage(this, holder.iconView, new DrawableTarget(holder.iconView));
        }
    }

    @Override
    public String getTitle() {
        // A package name and version code give keys such as "com.example.app_42". Otherwise the
        // parent's describe() is called directly, skipping this class's own describe() override.
        return hasPackageName() ? getPackageName() + "_" + getVersionCode() : super.describe();
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public int getPosition() {
        return 0;
    }

    @Override
    public String getHint() {
        return getTitleText();
    }

    @Override
    public boolean isFavorite() {
        return false;
    }

    @Override
    protected ItemHolder createHolder(View view) {
        return new AppFileHolder(view);
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setFileSize(long fileSize) {
        // Flag 65536 is set only when the size actually changes, so repeated equal values leave
        // the flags untouched.
        if (this.fileSize != fileSize) {
            this.fileSize = fileSize;
            setFlags(65536);
        }
    }

    @Override
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        // Reads in exactly the order writeToParcel writes. A date written as 0 comes back as
        // Date(0), not null.
        this.packName = source.readString();
        this.fileName = source.readString();
        this.versionName = source.readString();
        this.downloadDate = new Date(source.readLong());
        this.versionCode = source.readInt();
        this.fileId = source.readInt();
        this.fileSize = source.readLong();
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public void setDownloadDate(Date downloadDate) {
        this.downloadDate = downloadDate;
    }

    protected void loadHolderIcon(AppFileHolder holder) {
        if (holder.icon != null) {
            ImageFetcher.getInstance(holder.getContext()).loadImage(this, holder.icon, new IconCallback(holder));
        }
    }

    @Override
    public void bindHolder(ItemHolder holder) {
        super.bindHolder(holder);
        if (holder != null && holder instanceof AppFileHolder) {
            AppFileHolder h = (AppFileHolder) holder;
            // Shows the title text, falling back to the file name. The description line then shows
            // the file name only when the title text is present, so the name never appears twice.
            if (h.nameView != null) h.nameView.setText(getTitleText() != null ? getTitleText() : getSubtitle());
            if (h.version != null) {
                h.version.setText(getVersionName());
                h.version.setEnabled(!isSelected2());
            }
            if (h.downloadDate != null) h.downloadDate.setText(AppUtils.formatDate(getDownloadDate(), "dd.MM.yyyy HH:mm"));
            if (h.size != null) h.size.setText(getSize());
            if (h.description != null) {
                h.description.setText(getTitleText() != null ? getSubtitle() : "");
            }
            if (h.icon != null && hasFlags(h)) {
                loadHolderIcon(h);
            }
        }
    }

    @Override
    public void bindTitleViews(ViewRefs holder) {
        super.bindTitleViews(holder);
        if (holder.subtitleView != null) {
            if (holder.titleView != null) {
                holder.titleView.setSingleLine(false);
                holder.titleView.setMaxLines(2);
            }
            // Binding null clears the subtitle, and the title may use two lines in its place.
            bindText(holder.subtitleView, null);
        }
        if (holder.iconView != null) {
            loadIcon(holder);
        }
    }

    @Override
    public boolean readJson(JSONObject jResult) {
        boolean hasChanges = super.readJson(jResult);
        if (jResult != null) {
            this.packName = jResult.optString("pack_name");
            // file_name is run through Html.fromHtml so HTML entities become plain text. Missing
            // keys give optString's empty string, 0 from optInt and optLong, and a download date
            // of Date(0).
            this.fileName = Html.fromHtml(jResult.optString("file_name")).toString();
            this.versionName = jResult.optString("version_name");
            this.versionCode = jResult.optInt("version_code");
            this.fileId = jResult.optInt("file_id");
            this.fileSize = jResult.optLong("file_size");
            this.downloadDate = new Date(jResult.optLong("download_date"));
        }
        // Only the parent's change result is returned; the fields set above do not affect it.
        return hasChanges;
    }

    public boolean setSelected3(boolean selected3) {
        if (this.selected3 != selected3) {
            this.selected3 = selected3;
            // Returns true and sets flag 1 only on an actual change.
            setFlags(1);
            return true;
        }
        return false;
    }

    @Override
    public String getSubtitle() {
        return fileName;
    }

    public void setVersionName(String versionName) {
        // A null argument is ignored, so a version name can be set or replaced but never cleared.
        // Flag 16384 marks a change.
        if ((this.versionName == null && versionName != null) || (versionName != null && !versionName.equals(this.versionName))) {
            this.versionName = versionName;
            setFlags(16384);
        }
    }

    public String getSize() {
        return AppUtils.formatFileSize(fileSize);
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String getPackageName() {
        return packName;
    }

    @Override
    public boolean hasPackageName() {
        return packName != null && packName.length() > 0;
    }

    @Override
    public boolean highlight(String query) {
        boolean visible = super.highlight(query);
        if (!visible) {
            // When the parent found no match, the file name is searched case-insensitively. For
            // query "pro" and file name "MyProApp.apk", the match starts at 2 and characters 2 to
            // 5 are colored red in styledTitle. Both the file name and the query must be non-null
            // here.
            if (getSubtitle().toLowerCase().contains(query.toLowerCase())) {
                SpannableString ss = new SpannableString(getSubtitle());
                styledTitle = ss;
                int index = ss.toString().toLowerCase().indexOf(query.toLowerCase());
                if (index >= 0) {
                    ss.setSpan(new ForegroundColorSpan(Color.RED), index, index + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                visible = true;
            }
        }
        return visible;
    }

    @Override
    public String describe() {
        return String.valueOf(getCount());
    }

    static class AppFileHolder extends ItemHolder {

        ImageView icon;

        TextView version;
        TextView description;
        TextView size;
        TextView downloadDate;

        /**
         * Looks up the optional detail views and applies text scaling to the four text views. Any
         * view missing from the layout stays null and is skipped at bind time.
         */
        AppFileHolder(View view) {
            super(view);
            description = (TextView) view.findViewById(R.id.description);
            version = (TextView) view.findViewById(R.id.version);
            size = (TextView) view.findViewById(R.id.size);
            downloadDate = (TextView) view.findViewById(R.id.date_download);
            icon = (ImageView) view.findViewById(R.id.icon);
            applyTextScale(description);
            applyTextScale(version);
            applyTextScale(downloadDate);
            applyTextScale(size);
        }

    }

    private class IconCallback implements ImageLoadCallback {

        private AppFileHolder holder;

        private IconCallback(AppFileHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onImageLoaded(Drawable drawable) {
            // The holder may have been rebound to another item by the time the image loads. The
            // flag is therefore cleared only when a drawable arrived and the holder's owner is
            // still this item. ~16 is a mask with every bit set except 16.
            if (drawable != null && holder.owner != null && holder.owner.get() != null && holder.owner.get().equals(AppFileItem.this)) {
                holder.maskFlags(~16);
            }
        }
    }

    public int getFileId() {
        return fileId;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getVersionName() {
        return versionName;
    }

    public Date getDownloadDate() {
        return downloadDate;
    }

    public int getVersionCode() {
        return versionCode;
    }

    @Override
    protected String getNameKey() {
        return "app_name";
    }

    public boolean isSelected2() {
        return selected3;
    }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(getPackageName());
        dest.writeString(getSubtitle());
        dest.writeString(getVersionName());
        // A null date is written as 0, so the long slot is always present for readFromParcel.
        dest.writeLong(getDownloadDate() != null ? getDownloadDate().getTime() : 0);
        dest.writeInt(getVersionCode());
        dest.writeInt(getFileId());
        dest.writeLong(getFileSize());
	}
}
