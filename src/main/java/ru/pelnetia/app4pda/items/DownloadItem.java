/*
 * Holds the state of one file download (its URL, target file, byte counts, status code and speed)
 * and renders it as a progress row. The setters for downloaded bytes, size, file and status call
 * the listener's onDownloadUpdated only when the value changes, and describe reports file renames.
 * The listener and the DownloadService task are both held through weak references, so the item
 * does not keep them reachable. isStatus(DOWNLOADED) matches only while the task is still
 * reachable. setDownloaded feeds a five-slot speed ring buffer, which getInfoText averages into a
 * speed and time-left text.
 */
package ru.pelnetia.app4pda.items;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.DownloadService;
import ru.pelnetia.app4pda.util.AppUtils;

public class DownloadItem extends ListItem {

    /**
     * Set by setDownloadTask and read only by isStatus.
     */
    private WeakReference<DownloadService.DownloadTask> taskRef;
    private WeakReference<DownloadListener> callbackRef;
    /**
     * The file name describe last returned. It stays null until the first call, which lets
     * describe tell the first name apart from a rename.
     */
    private String lastName;
    private long downloaded;
    private long size;
    private String note;
    private int status;
    private String error;
    private String title3;
    private int type;
    private File file;

    private boolean active;
    private boolean stopped;

    private int postId;
    private String label;
    private PackageInfo packageInfo;
    private String url;
    /**
     * Absolute value of the URL's hashCode, computed once in the public constructor and not
     * written to the parcel.
     */
    private int hashCode;
    /**
     * Starts at 0, so the first speed sample divides by the whole time since the epoch and comes
     * out near zero.
     */
    private long lastSpeedTime;

    public interface DownloadListener {
        void onFileRenamed(String prevFileName, String newFileName);
        void onDownloadUpdated(DownloadItem item);
        void onDownloadRemoved(DownloadItem item);
    }

    /**
     * Status codes also serve as indexes into the name array in getStatusName, so their values and
     * that array's order must stay in step.
     */
    public static final int COMPLETED = 0;
    public static final int DOWNLOADED = 1;
    public static final int ERROR = 2;
    public static final int STOPPED = 3;
    public static final int PENDING = 4;
    public static final int WAIT = 5;
    public static final int WAIT_WIFI = 6;
    public static final int WAIT_INTERNET = 7;
    public static final int IN_QUEUE = 8;

    public static final Parcelable.Creator<DownloadItem> CREATOR = new Parcelable.Creator<DownloadItem>() {
        @Override
        public DownloadItem createFromParcel(Parcel in) {
            return new DownloadItem(in);
        }

        @Override
        public DownloadItem[] newArray(int size) {
            return new DownloadItem[size];
        }
    };

    /**
     * Reads url, file path, status, size and downloaded in the order writeToParcel writes them.
     * Other fields, such as label, type and the listener, keep their defaults.
     */
    protected DownloadItem(Parcel in) {
        super(in);
        url = in.readString();
        file = new File(in.readString());
        status = in.readInt();
        size = in.readLong();
        downloaded = in.readLong();
    }

    private Date startDate;

    /**
     * A fixed-size ring buffer of speed samples. addSample overwrites the oldest slot, and
     * getAverage divides the sum of every slot, including slots still at zero, by the slot count
     * using integer division. For example, five slots holding 100, 200 and three zeros average to
     * 300 / 5 = 60.
     */
    private class SpeedSampler {
        Integer[] samples;
        int index = 0;
        SpeedSampler(int size) {
            samples = new Integer[size];
            // Slots start at 0 rather than null so that getAverage can unbox each one.
            for(int i = 0;i < samples.length;i++) {
                samples[i] = 0;
            }
        }

        int getAverage() {
            int sum = 0;
            for(Integer sample : samples) {
                sum += sample;
            }
            return sum / samples.length;
        }

        void addSample(int speed) {
            samples[index] = speed;
            index++;
            if(index >= samples.length) index = 0;
        }
    }

    public DownloadItem(String url, File file, int id, int type) {
        this.url = url;
        // The post id is the number between "/forum/dl/post/" and the next "/". When the parser
        // returns -1, the negated CRC32 of the URL bytes is used instead.
        postId = AppUtils.parseIntBetween(this.url, "/forum/dl/post/", "/");
        if(postId == -1) postId = -AppUtils.crc32(this.url.getBytes());
        this.file = file;
        this.label = file.getName();
        // Starting from the existing file's length counts the bytes already on disk as downloaded.
        downloaded = file.length();
        setCount(id);
        this.type = type;
        this.note = "";
        hashCode = Math.abs(url.hashCode());
        startDate = new Date();
    }

    private SpeedSampler speedSampler = new SpeedSampler(5);
    /**
     * Set to true when the status changes to STOPPED or WAIT_INTERNET.
     */
    private boolean wasInterrupted = false;

    private String getStatusName() {
        String[] s = new String[] {
                "COMPLETED", "DOWNLOADED", "ERROR", "STOPPED", "PENDING", "WAIT", "WAIT_WIFI",
                "WAIT_INTERNET", "IN_QUEUE"
        };
        return s[status];
    }

    @Override
    public int getViewType() {
        return 21;
    }

    public String getLabel2() {
        return label;
    }

    public String getFileName() {
        return file.getName();
    }

    public void setDownloaded(long downloaded) {
        if(this.downloaded != downloaded) {
            long time = System.currentTimeMillis();
            // Speed is 1000 × bytes gained / elapsed ms. Example: 500000 bytes in 250 ms gives
            // 2000000 bytes/s. Unchanged values add no sample and fire no callback. Two updates
            // within one millisecond count as 1 ms apart.
            speedSampler.addSample((int)(1000L * (downloaded - this.downloaded) / Math.max(1, time - lastSpeedTime)));
            lastSpeedTime = time;
            this.downloaded = downloaded;
            if (callbackRef != null && callbackRef.get() != null)
                callbackRef.get().onDownloadUpdated(this);
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setStopped(boolean stopped) {
        setActive(stopped);
        this.stopped = stopped;
    }

    public boolean setStatus(int status) {
        // Returns true only on a real change. Any status other than ERROR clears the error text
        // through setError(null), which does not call back here because hasError is false for
        // null.
        if(this.status != status) {
            if(status != ERROR) setError(null);
            if(status == STOPPED || status == WAIT_INTERNET) wasInterrupted = true;
            this.status = status;
            if (callbackRef != null && callbackRef.get() != null)
                callbackRef.get().onDownloadUpdated(this);
            return true;
        } else {
            return false;
        }
    }

    // DOWNLOADED only counts while a download task is attached
    public boolean isStatus(int status) {
        if(status == DOWNLOADED) {
            // A DOWNLOADED item with no reachable task is not reported as DOWNLOADED, so
            // getStatus(ItemHolder) gives it 0.
            return taskRef != null && taskRef.get() != null && this.status == status;
        }
        return this.status == status;
    }

    @Override
    public int getLayoutRes(Context context) {
        return R.layout.list_item_new_download_progress;
    }

    public void setErrorText(String error) {
        // Unlike setError, stores the text without switching the status to ERROR.
        this.error = error;
    }

    @Override
    public int getExtraLayout(Context context) {
        return 0;
    }

    public void setSize(long size) {
        if(this.size != size) {
            this.size = size;
            if (callbackRef != null && callbackRef.get() != null)
                callbackRef.get().onDownloadUpdated(this);
        }
    }

    public void setFile(File file) {
        // Compares with File.equals, so only a different path triggers the listener.
        if(!this.file.equals(file)) {
            this.file = file;
            if (callbackRef != null && callbackRef.get() != null)
                callbackRef.get().onDownloadUpdated(this);
        }
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setDate(Date date) {
        this.startDate = date;
    }

    public void setDownloadTask(DownloadService.DownloadTask task) {
        this.taskRef = new WeakReference<>(task);
    }

    public int getType() {
        return type;
    }

    @Override
    public int getStatus(ItemHolder holder) {
        // Maps the status to a row state code: ERROR gives 10, DOWNLOADED with a live task gives
        // 11, IN_QUEUE gives 12 and anything else gives 0. Status holds a single value, so at most
        // one check matches.
        final int wrongPkg = 10;
        final int inProgress = 11;
        final int inQueue = 12;
        int res = isStatus(ERROR) ? wrongPkg : 0;
        res = isStatus(DOWNLOADED) ? inProgress : res;
        res = isStatus(IN_QUEUE) ? inQueue : res;
        return res;
    }

    public void setError(String error) {
        // Non-empty text also switches the status to ERROR; null or an empty string only stores
        // the text.
        this.error = error;
        if (hasError()) {
            setStatus(ERROR);
        }
    }

    public String getError() {
        return error;
    }

    public String getUrl() {
        return url;
    }

    public String getNote() {
        return note;
    }

    public boolean isInProgress() {
        // True whenever the byte counts differ, including when the size is still 0 after some
        // bytes have arrived.
        return size != downloaded;
    }

    @Override
    public String describe() {
        String fileName = getFileName();
        // Besides returning the file name, detects renames: when the name differs from the one the
        // previous call returned, onFileRenamed receives the old and new names. The first call
        // only records the name.
        if(!fileName.equals(lastName)) {
            if(lastName != null) {
                if (callbackRef != null && callbackRef.get() != null)
                    callbackRef.get().onFileRenamed(lastName, fileName);
            }
            lastName = fileName;
        }
        return lastName;
    }

    public int getStatus() {
        return status;
    }

    public boolean hasError() {
        return error != null && error.length() > 0;
    }

    public long getSize() {
        return size;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public String getFilePath() {
        return file.getAbsolutePath();
    }

    public boolean isActive() {
        return active;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setPackageInfo(PackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

    public String getInfoText(Context context) {
        // Time left is (size − downloaded) divided by the average speed, or -1 when the average is
        // not positive. For example, 10000000 bytes left at 2000000 bytes/s passes 5. The speed
        // itself is formatted as a file size with a per-second suffix.
        int speed = speedSampler.getAverage();
        return context.getString(R.string.downloads_info,
                AppUtils.formatDuration(speed > 0 ? (int) ((getSize() - getDownloaded()) / speed) : -1),
                AppUtils.formatFileSize(speed) + "/с");
    }

    public void setTitle(String title) {
        this.title3 = title;
    }

    public void notifyRemoved() {
        if (callbackRef != null && callbackRef.get() != null)
            callbackRef.get().onDownloadRemoved(this);
    }

    public int getPostId() {
        return postId;
    }

    public String getTitle() {
        return title3;
    }

    /**
     * The row's name: the title the service gave the download, its file name until then, as in
     * the finished notification.
     */
    @Override
    public String getTitleText() {
        return title3 == null ? getFileName() : title3;
    }

    public File getFile() {
        return file;
    }

    @Override
    protected ItemHolder createHolder(View view) {
        return new DownloadViewHolder(view);
    }

    /**
     * Looks up each view once. Any of them may be absent from the layout, so bindHolder checks
     * each for null.
     */
    protected class DownloadViewHolder extends ItemHolder {
        private TextView size;
        private TextView progressView;
        private TextView error;
        private TextView statusView;
        private ProgressBar progressBar;

        public DownloadViewHolder(View v) {
            super(v);
            this.size = (TextView)v.findViewById(R.id.size);
            this.progressView = (TextView)v.findViewById(R.id.progress_text);
            this.error = (TextView)v.findViewById(R.id.error);
            this.statusView = (TextView)v.findViewById(R.id.status);
            this.progressBar = (ProgressBar)v.findViewById(R.id.progress);
        }

    }

    @Override
    public void bindHolder(ItemHolder holder) {
        super.bindHolder(holder);
        if(holder == null || !(holder instanceof DownloadViewHolder)) return;
        DownloadViewHolder h = (DownloadViewHolder)holder;

        if(h.size != null) {
            h.size.setText(AppUtils.formatFileSize(getSize()));
        }


        // The percentage uses long arithmetic so large byte counts do not overflow int, and a size
        // of 0 is treated as 1. For example, 750000 of 1000000 bytes gives 75.
        int pp = (int)(((long)100 * getDownloaded()) / (getSize() > 0 ? getSize() : 1));
        if(h.progressView != null) {
            h.progressView.setText(pp + " %");
        }

        if(h.progressBar != null) {
            // The bar shows no fixed value while the download waits for internet or is pending.
            h.progressBar.setIndeterminate(isStatus(DownloadItem.WAIT_INTERNET) || isStatus(DownloadItem.PENDING));
            h.progressBar.setProgress(pp);
        }

        // Tracks whether an error is shown. It stays false when the layout has no error view, and
        // it decides the status line's visibility below.
        boolean error = false;
        if(h.error != null) {
            if(hasError()) {
                h.error.setText(getError());
                error = true;
            }
            h.error.setVisibility((error ? View.VISIBLE : View.GONE));
        }

        if(h.statusView != null) {
            // Each waiting status shows its own fixed text; any other status shows the speed and
            // time-left text from getInfoText.
            boolean wait = false;
            if(isStatus(DownloadItem.WAIT)) {
                h.statusView.setText(holder.getContext().getString(R.string.downloads_status_wait));
                wait = true;
            }
            if(isStatus(DownloadItem.WAIT_WIFI)) {
                h.statusView.setText(holder.getContext().getString(R.string.downloads_status_wait_wifi));
                wait = true;
            }
            if(isStatus(DownloadItem.WAIT_INTERNET)) {
                h.statusView.setText(holder.getContext().getString(R.string.downloads_status_wait_internet));
                wait = true;
            }
            if(isStatus(DownloadItem.IN_QUEUE)) {
                h.statusView.setText(holder.getContext().getString(R.string.downloads_status_in_queue));
                wait = true;
            }
            if(!wait) {
                h.statusView.setText(getInfoText(holder.getContext()));
            }
            // The status line is hidden while an error message is visible.
            h.statusView.setVisibility(error ? View.GONE : View.VISIBLE);

        }
    }

    public void setCallback(DownloadListener callback) {
        // Held weakly, so the listener can be collected; every notification first checks that it
        // is still reachable.
        this.callbackRef = new WeakReference<>(callback);
    }

    @Override
    public String toString() {
        // Applies the same percentage rule as bindHolder and builds a one-line summary of the
        // label, URL, status name, percentage and any error.
        int pp = (int)(((long)100 * getDownloaded()) / (getSize() > 0 ? getSize() : 1));
        StringBuilder sb = new StringBuilder();
        sb.append(label).append(" {");
        sb.append(getUrl());
        sb.append(", ").append(getStatusName());
        sb.append(", ").append(String.valueOf(pp)).append("%");
        if(!TextUtils.isEmpty(error)) {
            sb.append(", error:").append(error);
        }
        sb.append("}");
        return sb.toString();
    }

    @Override
    public String getDescription() {
        return url;
    }

    public int getHashCode() {
        return hashCode;
    }

    public Date getDate() {
        return startDate;
    }

    public boolean fileExists() {
        return file.exists();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor's reads: url, absolute file path, status,
        // size, then downloaded.
        super.writeToParcel(dest, flags);
        dest.writeString(url);
        dest.writeString(file.getAbsolutePath());
        dest.writeInt(status);
        dest.writeLong(size);
        dest.writeLong(downloaded);
    }

    @Override
    public CharSequence getLabel() {
        // HTML detail text with the file name, the formatted size and downloaded bytes, the start
        // date and the status constant's name, turned into styled text by Html.fromHtml.
        StringBuilder sb = new StringBuilder();
        sb.append("<b>Имя файла</b> : ").append(getFileName());
        sb.append("<br><b>Размер файла</b> : ").append(AppUtils.formatFileSize(getSize()));
        sb.append("<br><b>Скачано</b> : ").append(AppUtils.formatFileSize(getDownloaded()));
        sb.append("<br><b>Дата скачивания</b> : ").append(AppUtils.formatDate(getDate(), "dd.MM.yyyy HH:mm"));
        sb.append("<br><b>Статус</b> : ").append(getStatusName());

        return Html.fromHtml(sb.toString());
    }
}
