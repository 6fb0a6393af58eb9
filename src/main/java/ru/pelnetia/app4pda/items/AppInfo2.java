/*
 * Models one app in the list. It joins the installed app's own version name and code with the
 * version and dates of its linked topic and with store info, and it keeps an int bit set that
 * drives listing, hiding, priority and display. Most setters return whether anything changed.
 * Earlier flag values gather in pendingFlags, and masks passed to setFlags gather in
 * pendingExtraFlags. These reach the AppListener and the base class only in applyPendingFlags,
 * which applyUpdate runs after a change. recalcStatus compares the local and forum versions, and
 * updateFlags then derives bits 32 and 64 from status, hiddenUpdates and any pending store update.
 */
package ru.pelnetia.app4pda.items;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.util.AppUtils;

public class AppInfo2 extends PackageItem {

    /**
     * Indexed by bit position and read only by flagName.
     */
    private static final String[] flagNames = {"NOT_LINK", "APP", "GAME", "FAVORITE", "HIDDEN",
                                                    "AVAILABLE_UPDATES_VISIBLE", "TYPE_AVAILABLE_UPDATES_ALL",
                                                    "TYPE_OLD_INSTALL", "SYSTEM", "SYSTEM_FORCE", "NOT_INSTALLED",
                                                    "FORCE_MARKET_UPDATE", "EMULATOR", "ALL"};
	private Date installDate;
	/**
	 * Bits used in this class: 1, 2, 4 and 4096 hold the link priority (see getPriority), 8
	 * favorite, 16 notified, 32 and 64 computed by updateFlags, 128 favorite3, 256 hidden, 512
	 * hidden override, 1024 skipped/trialable, 2048 debug.
	 */
	private int flags;
	/**
	 * pendingFlags ORs together each pre-change value of flags since the last applyPendingFlags;
	 * pendingExtraFlags ORs the masks given to the overridden setFlags until they are forwarded to
	 * the base class.
	 */
	private int pendingFlags, pendingExtraFlags;
    private int versionCode;
    /**
     * True only while readJson runs, so setCount(int) calls made by the base parser do not notify
     * the listener.
     */
    private boolean parsingJson;
    /**
     * Result of AppUtils.compareVersions; the value 2 sets bit 32 and triggers the red marking in
     * bindHolder.
     */
    private int status;
    private String forumName;
    private int bestLinkId;
    private int bestLinkTypes;
    // No initializers here: the Parcel constructor reads these in readFromParcel, before field
    // initializers would run. archFlags starts at -1 in the other constructors.
    private int minSdk;
    private int archFlags;
    /**
     * Bit 1 hides the forum update, bit 2 hides the store update, and 3 hides both; bits are
     * changed only through updateHiddenUpdates.
     */
    private int hiddenUpdates;
    /**
     * Passed as the third argument of compareVersions in recalcStatus.
     */
    private int extraInfo;
    private String version2;
    private SparseIntArray counters = new SparseIntArray();
    /**
     * May be null; each callback in this class checks it first.
     */
    private AppListener appListener;

    public AppInfo2() {
        super();
        archFlags = -1;
    }

    /**
     * setCount gets notify=false, so building an item never reports a topic change. Bits 32 and 64
     * from the incoming flags are cleared and then rebuilt by recalcStatus. The pending records
     * are reset afterwards, so the bit changes made during construction are not later reported as
     * user changes.
     */
    public AppInfo2(String pkg, String name, int topicId, String internalVersion, String forumVersion,
                    int internalVersionCode, int status, int flags, String description,
                    Date forumDate, Date updateDate, Date installDate, int hiddenUpdates, int sdk, int archFlags) {
        setCount(topicId, false);
        setTitle(name);
        setPackageName(pkg, 256);
        setDescription(description);
        super.setVersion(forumVersion);
        super.setForumUpdate(forumDate);
        super.setUpdateDate(updateDate);
        this.version2 = internalVersion;
        this.versionCode = internalVersionCode;
        this.status = status;
        this.flags = flags;
        setFlagBits(false, 32);
        setFlagBits(false, 64);
        this.installDate = installDate;
        this.hiddenUpdates = hiddenUpdates;
        this.minSdk = sdk;
        recalcStatus();
        pendingFlags = 0;
        pendingExtraFlags = 0;
        this.archFlags = archFlags;
    }

	public AppInfo2(String packageName, String title, String version,
			int versionCode, Date installDate, boolean hidden) {
		archFlags = -1;
		setTitle(title);
		setPackageName(packageName, 256);
		this.version2 = version;
		this.versionCode = versionCode;
		this.installDate = installDate;
		status = 0;
		// With flags still 0, getPriority is -2, so this sets bit 1 as long as bit 1024 is clear.
		setDisplayFlags(-1);
        setFavorite(false);
        setHiddenFlag(hidden);
	}

    /**
     * setSkipped runs first and sets bit 1024, which makes isMarketOnly false. linkFlagsFor then
     * returns 0, so the later setDisplayFlags changes no bits and getPriority stays -2.
     * getArchFlags also yields 0 for such items.
     */
    public static AppInfo2 fromItem(PackageItem item) {
        AppInfo2 appInfo = new AppInfo2();
        appInfo.setSkipped(true);
        appInfo.setPackageName(item.getPackageName(), item.getLinkTypes());
        appInfo.setCount(item.getCount(), false);
        appInfo.setTitle(item.getTitleText());
        appInfo.setDescription(item.getDescription2());
        appInfo.setVersion(item.getVersion());
        appInfo.setForumUpdate(item.getForumUpdate());
        appInfo.setIconVersion(item.getIconVersion());
        appInfo.setDisplayFlags(item.getPriority());
        appInfo.setMarketInfo(item.getMarketInfo());
        appInfo.setLinkPriorityDown(item.getLinkPriorityDown());
        appInfo.setInstallDate(new Date(0));
        return appInfo;
    }

    private AppInfo2(Parcel in) {
        super(in);
    }

	/**
	 * Callers are the full constructor, setExtraInfo, setVersion2 and setVersion. updateFlags must
	 * follow so that bits 32 and 64 track the new status.
	 */
	private void recalcStatus() {
        status = AppUtils.compareVersions(version2, getVersion(), extraInfo);
        updateFlags();
	}

    // name of the lowest set bit
    public static String flagName(int status) {
        int n = 0;
        while (status % 2 == 0) {
            n++;
            status /= 2;
        }
        return flagNames[n];
    }

    // flag bit that stores the given priority value
    private int linkFlagsFor(int priority) {
        int flags = 0;
        if (priority == 1 && isMarketOnly())
            flags = 4;
        else if (priority == 0 && isMarketOnly())
            flags = 2;
        else if (priority == 2 && isMarketOnly())
            flags = 4096;
        else if (priority == -1 && isMarketOnly())
            flags = 1;
        return flags;
    }

    @Override
    public boolean isTrialable() {
        // The same bit that setSkipped sets.
        return hasFlag(1024);
    }

    @Override
    public boolean isMarketOnly() {
        return !isTrialable();
    }

    @Override
    public CharSequence getLabel() {
        StringBuilder builder = new StringBuilder();

        builder.append("<b>Имя пакета</b> : <a href='https://play.google.com/store/apps/details?id=");
        builder.append(getPackageName());
        builder.append("'>").append(getPackageName());
        builder.append("</a><br>");

        builder.append("<b>Имя приложения</b> : ").append(getTitleText()).append("<br>");
        if (getForumName() != null)
            builder.append("<b>Имя на форуме</b> : ").append(getForumName()).append("<br>");

        if (getVersion2() != null) {
            builder.append("<b>Версия (код)</b> : ").append(getVersion2()).append(" (")
                    .append(getLatestVersion()).append(")").append("<br>");
        }

        if (getVersion() != null)
            builder.append("<b>Версия на форуме</b> : ").append(getVersion()).append("<br>");

        if (getMarketInfo() != null && (appListener != null && appListener.isUpdateVisible())) {
            builder.append("<b>Версия в Google Play</b> : ").append(getMarketInfo().getVersionName())
                    .append(" (").append(getMarketInfo().getVersionCode()).append(")").append("<br>");
        }

        if (getForumUpdate() != null && getForumUpdate().getTime() > 0)
            builder.append("<b>Дата на форуме </b> : ").append(new SimpleDateFormat("dd.MM.yyyy").format(getForumUpdate())).append("<br>");

        if (getUpdateDate() != null && getUpdateDate().getTime() > 0)
            builder.append("<b>Дата обновления</b> : ").append(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(getUpdateDate())).append("<br>");

        if (getPostUpdate() != null && getPostUpdate().getTime() > 0)
            builder.append("<b>Дата обновления шапки</b> : ").append(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(getPostUpdate())).append("<br>");

        if (getInstallDate() != null && getInstallDate().getTime() > 0)
            builder.append("<b>Дата установки </b> : ").append(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(getInstallDate())).append("<br>");

        if (hasCount())
            builder.append("<b>Связь</b> : <a href='https://4pda.ru/forum/index.php?showtopic=")
                    .append(getCount()).append("'>").append(getCount())
                    .append("</a> (").append(getLinkSummary()).append(")").append("<br>");

        // A negative best link id is also shown here, as long as it differs from the current
        // topic.
        if (bestLinkId != 0 && bestLinkId != getCount())
            builder.append("<b>Лучшая связь</b> : <a href='https://4pda.ru/forum/index.php?showtopic=")
                    .append(bestLinkId).append("'>").append(bestLinkId).append("</a> (")
                    .append(formatStats(bestLinkTypes, 0, 0)).append(")").append("<br>");

        return Html.fromHtml(builder.toString());
    }

    @Override
    protected boolean isSelectable() {
        return isMarketOnly() && isShownAsUpdate();
    }

    @Override
    protected ItemHolder createHolder(View view) {
        return new AppViewHolder(view);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        setForumName(in.readString());
        setVersion2(in.readString());
        setVersionCode(in.readInt());
        status = in.readInt();
        flags = in.readInt();
        updateHiddenUpdates(in.readInt());
        setInstallDate(new Date(in.readLong()));
        extraInfo = in.readInt();
        setArchFlags(in.readInt());
        pendingFlags = 0;
        pendingExtraFlags = 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int parcelFlags) {
        super.writeToParcel(dest, parcelFlags);
        dest.writeString(getForumName());
        dest.writeString(getVersion2());
        dest.writeInt(getLatestVersion());
        dest.writeInt(status);
        dest.writeInt(flags);
        dest.writeInt(getHiddenUpdates());
        dest.writeLong(installDate != null ? installDate.getTime() : 0L);
        dest.writeInt(extraInfo);
        dest.writeInt(getArchFlags());
    }

    public static final Parcelable.Creator<AppInfo2> CREATOR = new Parcelable.Creator<AppInfo2>() {
        public AppInfo2 createFromParcel(Parcel in) {
            return new AppInfo2(in);
        }

        public AppInfo2[] newArray(int size) {
            return new AppInfo2[size];
        }
    };

    static class AppViewHolder extends PackageViewHolder {
        TextView versionView;
        View versionContainer;

        AppViewHolder(View itemView) {
            super(itemView);
            versionView = (TextView) itemView.findViewById(R.id.version);
            versionContainer = itemView.findViewById(R.id.version_container);
            applyTextScale(versionView);
        }
    }

    @Override
    public void bindHolder(ItemHolder holder) {
        if (holder == null)
            return;
        super.bindHolder(holder);
        if (holder instanceof AppViewHolder) {
            AppViewHolder viewHolder = (AppViewHolder) holder;
            // The && evaluates getMarketInfo only when getPendingUpdateType is 2, which requires
            // hasMarketInfo through hasNewerLink. The result is true only when the local version
            // name compares equal to the store version name.
            boolean isMarketUpdate = getPendingUpdateType() == 2
                    && AppUtils.compareVersions(getVersion2(), getMarketInfo().getVersionName(), 0) == 0;
			if (viewHolder.versionView != null) {
				if (!TextUtils.isEmpty(getVersion2())) {
					if (isMarketUpdate)
						viewHolder.versionView.setText(getVersion2() + " (" + getLatestVersion() + ")");
					else
						viewHolder.versionView.setText(getVersion2());
					// When the layout has a container, the container is shown or hidden in place
					// of the version text alone.
					if (viewHolder.versionContainer != null)
						viewHolder.versionContainer.setVisibility(View.VISIBLE);
					else
						viewHolder.versionView.setVisibility(View.VISIBLE);
				} else {
					if (viewHolder.versionContainer != null)
						viewHolder.versionContainer.setVisibility(View.GONE);
					else
						viewHolder.versionView.setVisibility(View.GONE);
				}
				viewHolder.versionView.setEnabled(!isDisabled());
			}
			// A post date at or below the magnitude of the timezone offset counts as unset. In that case
			// the update date is shown in italic, else the install date in bold.
			if (viewHolder.dateView != null && !(getForumUpdate().getTime() > Math.abs(AppUtils.getTimezoneOffsetMillis()))) {
				if (getUpdateDate() != null && getUpdateDate().getTime() > 0) {
					viewHolder.dateView.setText(new SimpleDateFormat("dd.MM.yyyy").format(getUpdateDate()));
					viewHolder.dateView.setTypeface(null, Typeface.ITALIC);
				} else if (installDate != null && installDate.getTime() > 0) {
					viewHolder.dateView.setText(new SimpleDateFormat("dd.MM.yyyy").format(installDate));
					viewHolder.dateView.setTypeface(null, Typeface.BOLD);
				} else
					viewHolder.dateView.setText(R.string.unknown);
			}
			// Linked items (hasCount) get a full-saturation filter, which also undoes a grayscale
			// filter left by an earlier bind of a recycled holder.
			if (viewHolder.iconView != null) {
				if (hasCount()) {
					ColorMatrix matrix = new ColorMatrix();
					matrix.setSaturation(1);

					ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
					viewHolder.iconView.setColorFilter(filter);
				} else {
					// source grayscale
					ColorMatrix matrix = new ColorMatrix();
					matrix.setSaturation(0);

					ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
					viewHolder.iconView.setColorFilter(filter);
				}
            }
            // An item without a topic shows its package name in place of a description.
            if (viewHolder.descriptionView != null && !hasCount()) {
                viewHolder.descriptionView.setText(getPackageName());
            }
            PrefHelper prefHelper = PrefHelper.getInstance(holder.getContext());
            if (viewHolder.forumVersionView != null) {
                // Strike-through follows bit 1 of hiddenUpdates and is cleared otherwise, so a
                // reused view does not keep it. The red color is used only when the mark-color
                // preference is 1, and otherwise the color is copied from versionView.
                int flags = viewHolder.forumVersionView.getPaintFlags();
                if ((getHiddenUpdates() & 1) == 1)
                    flags |= Paint.STRIKE_THRU_TEXT_FLAG;
                else flags &= ~Paint.STRIKE_THRU_TEXT_FLAG;
                if (prefHelper.getMarkColor() == 1) {
                    if (getStatusIfNotHidden() == 2)
                        viewHolder.forumVersionView.setTextColor(0xFFCB3030);
                    else viewHolder.forumVersionView.setTextColor(viewHolder.versionView.getCurrentTextColor());
                }
                viewHolder.forumVersionView.setPaintFlags(flags);
            }
            if (viewHolder.marketVersionView != null) {
                // Same as the forum version view, but it uses bit 2 of hiddenUpdates, and the red
                // mark also needs the store-update preference.
                int flags = viewHolder.marketVersionView.getPaintFlags();
                if ((getHiddenUpdates() & 2) == 2)
                    flags |= Paint.STRIKE_THRU_TEXT_FLAG;
                else flags &= ~Paint.STRIKE_THRU_TEXT_FLAG;
                if (prefHelper.getMarkColor() == 1) {
                    if (getPendingUpdateType() == 2 && prefHelper.isGooglePlayShowUpdate())
                        viewHolder.marketVersionView.setTextColor(0xFFCB3030);
                    else viewHolder.marketVersionView.setTextColor(viewHolder.versionView.getCurrentTextColor());
                }
                if (isMarketUpdate) {
                    viewHolder.marketVersionView.setText(getMarketInfo().getVersionName() + " ("
                            + getMarketInfo().getVersionCode() + ")");
                }
                viewHolder.marketVersionView.setPaintFlags(flags);
            }
        }
    }

    /**
     * A null argument is ignored; clearListener is the way to drop the listener.
     */
    public void setAppListener(AppListener listener) {
        if (listener != null)
            appListener = listener;
    }

    /**
     * hasFlag tests for any bit, so this is true when at least one bit of allOf is set and either
     * no bit of andNot is set or bit 512 overrides it. For example, hasFlags(32, 256) is true for
     * a hidden item only when it also has bit 512.
     */
    public boolean hasFlags(int allOf, int andNot) {
        return hasFlag(allOf) && (!hasFlag(andNot) || hasFlag(512));
    }

    /**
     * The old topic id is captured before the base call so that the listener receives it. The
     * listener is notified only when asked to, when the base call reports a change, and when a
     * listener is set.
     */
    public boolean setCount(int topicId, boolean notify) {
        int oldTopicId = getCount();
        boolean changed = super.setCount(topicId);
        if (notify && changed && appListener != null) {
            appListener.onAppStatusChanged(this, oldTopicId);
        }
        return changed;
    }

    @Override
    public boolean setCount(int topicId) {
        return setCount(topicId, !parsingJson);
    }

    @Override
    public boolean readJson(JSONObject json) {
        parsingJson = true;
        boolean changed =  super.readJson(json);
        setBestLink(json.optInt("best_link"), json.optInt("best_link_types"));
        parsingJson = false;
        return changed;
    }

    @Override
    public boolean setMarketInfo(AppInfo info) {
        AppInfo previousInfo = getMarketInfo();
        boolean changed = super.setMarketInfo(info);
        if (previousInfo == null && info != null ||
                info != null && info.getUpdateDate().getTime() > previousInfo.getUpdateDate().getTime()) {
            if (previousInfo != null && !changed) {
                previousInfo.setUpdateDate(info.getUpdateDate());
            }
            if (appListener != null)
                appListener.onAppChanged(this);
        }
        if (changed)
            updateFlags();
        return changed;
    }

    @Override
    public boolean applyUpdate(SoftwareInfo sInfo) {
        // Pending flag changes are delivered only when the update changed something.
        boolean changed = super.applyUpdate(sInfo);
        if (changed)
            applyPendingFlags();
        return changed;
    }

    @Override
    public boolean setFavorite(boolean favorite) {
        super.setFavorite(favorite);
        return setFlagBits(favorite, 8);
    }

    /**
     * Each change queues extra mask 4096, ORs the old flags into pendingFlags and calls
     * onAppRemoved on the listener. Bit 16 feeds isListed, so changing it reruns updateFlags,
     * which calls back into this method for bits 32 and 64. That recursion stops because those
     * masks are not 16. For example, setNotified(true) on flags 32 gives 48 and then clears bit
     * 32.
     */
    public boolean setFlagBits(boolean flag, int mask) {
        int oldFlags = flags;
        if (flag)
            flags |= mask;
        else flags &= ~mask;
        boolean changed = oldFlags != flags;
        if (changed) {
            if (mask == 16)
                updateFlags();
            if (appListener != null)
                appListener.onAppRemoved(this);
            pendingFlags = oldFlags | pendingFlags;
            setFlags(4096);
        }
        return changed;
    }

    /**
     * True when there is no topic, when the best link is negative, or when a positive best link
     * differs from the topic. With topic 100 and best link 0 it is false.
     */
    public boolean hasDifferentBestLink() {
        return getCount() == 0 || bestLinkId < 0
                || bestLinkId > 0 && bestLinkId != getCount();
    }

    /**
     * Builds "'title', 'version', code" with each ' in the title and version replaced by ", then
     * Base64-encodes the platform-default bytes, where DEFAULT adds line breaks. For example, "A",
     * "1.0" and 5 give 'A', '1.0', 5 before encoding. The result is an empty string when there is
     * no title, or when there is neither a version name nor a version code.
     */
    public String encodeShareString() {
        String result = "";
        if (getTitleText() != null && (getVersion2() != null || getLatestVersion() != 0)) {
            result = "'" + getTitleText().replaceAll("'", "\"");
            result += "', '" + (getVersion2() != null ? getVersion2() : "").replaceAll("'", "\"");
            result += "', " + getLatestVersion();
            result = Base64.encodeToString(result.getBytes(), Base64.DEFAULT);
        }
        return result;
    }

    @Override
    public int getViewType() {
        if (appListener != null) {
            switch (appListener.getListMode()) {
                case 0:
                    return appListener != null && appListener.isUpdateVisible() && getMarketInfo() != null
                            && getMarketInfo().getVersionName().length() > 15 ?
                            2 : 1;
                case 2:
                    if ((hiddenUpdates & 1) != 0 ||
                            getStatusIfNotHidden() == 2 || getPendingUpdateType() == 2)
                        return 2;
            }
        }
        return 1;
    }

    public void clearListener() {
        this.appListener = null;
    }

    /**
     * Dates are stored as epoch milliseconds, with 0 for null. arch_flags goes through
     * getArchFlags, so it is 0 for trialable items.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("package_name", this.getPackageName());
        resultMap.put("name", this.getTitleText());
        resultMap.put("topic_id", this.getCount());
        resultMap.put("version", version2);
        resultMap.put("forum_version", this.getVersion());
        resultMap.put("version_code", this.versionCode);
        resultMap.put("status", this.status);
        resultMap.put("flags", this.flags);
        resultMap.put("description", this.getDescription2());
        resultMap.put("install_date", installDate != null ? installDate.getTime() : 0L);
        resultMap.put("forum_upd", getForumUpdate() != null ? getForumUpdate().getTime() : 0L);
        resultMap.put("date_upd", getUpdateDate() != null ? getUpdateDate().getTime() : 0L);
        resultMap.put("hidden_updates", this.hiddenUpdates);
        resultMap.put("min_sdk", this.getMinSdk());
        resultMap.put("arch_flags", this.getArchFlags());
        return resultMap;
    }

	public int getFilteredFlags() {
		// With bit 16 set, the mask 369 keeps bits 1, 16, 32, 64 and 256. Otherwise 4479 keeps
		// bits 1, 2, 4, 8, 16, 32, 64, 256 and 4096. For example, flags 0x1012 (4096+16+2) filter
		// to 16.
		int flagsMask = (flags & 16) == 16 ?
				369 : 4479;
		return flagsMask & flags;
	}

	public int getFlags() {
		return flags;
	}

	/**
	 * Bit 32 needs a listed item that is not fully hidden (3), plus either status 2 with bit 1
	 * clear or a pending store update. getPendingUpdateType already checks bit 2. Bit 64 needs a
	 * listed item plus status 2, a pending store update or any hidden bit. For example,
	 * hiddenUpdates 1 with status 2 and no store update clears 32 and sets 64.
	 */
	public void updateFlags() {
        boolean updatesVisible = ((hiddenUpdates != 3)
                && ((hiddenUpdates != 1 && (status == 2))
                || (hiddenUpdates != 2 && getPendingUpdateType() != 0))) && isListed();
        setFlagBits(updatesVisible, 32);
        updatesVisible =
                ((status == 2 || getPendingUpdateType() != 0) || hiddenUpdates != 0)
                && isListed();
        setFlagBits(updatesVisible, 64);
    }

    public String getVersion2() {
        return version2;
    }

	/**
	 * Bit 1 of hiddenUpdates masks the forum status to 0.
	 */
	public int getStatusIfNotHidden() {
		return (hiddenUpdates & 1) != 1 ? status : 0;
	}

	public Date getInstallDate() {
		return installDate;
	}

	public boolean isNotified() {
		return hasFlag(16);
	}

	public boolean isHiddenFlag() {
		return hasFlag(256);
	}

	public boolean isHiddenOverride() {
		return hasFlag(512);
	}

	public boolean isFavorite3() {
		return hasFlag(128);
	}

	/**
	 * True when any bit of the argument is set, not all of them.
	 */
	public boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	/**
	 * A recorded pendingFlags that differs from the current flags is reported with
	 * onAppFlagsUpdated. Otherwise the base dirty state leads to onAppUpdated. A pendingFlags of
	 * 0, which is also what a change from an all-clear flag set records, takes the second path.
	 * The queued extra masks then go to the base setFlags, and both records are cleared. The
	 * result is true only when a callback ran.
	 */
	public boolean applyPendingFlags() {
		boolean visible = false;
		if (pendingFlags > 0 && flags != pendingFlags) {
			if (appListener != null) {
				visible = true;
				appListener.onAppFlagsUpdated(this, pendingFlags);
			}
		} else if (dirty && appListener != null) {
			visible = true;
			appListener.onAppUpdated(this);
		}
		if (pendingExtraFlags > 0) {
			super.setFlags(pendingExtraFlags);
			pendingExtraFlags = 0;
		}
		pendingFlags = 0;
		return visible;
	}

    /**
     * Returns 2 only when a listener shows both updates and installs, the store update is not
     * hidden (bit 2), and hasNewerLink holds; otherwise it returns 0.
     */
    public int getPendingUpdateType() {
        return appListener != null && appListener.isUpdateVisible() && appListener.isInstallVisible() && !((hiddenUpdates & 2) == 2) && hasNewerLink()
                ? 2 : 0;
    }

	public boolean hasNewerLink() {
		// For example, a local code of 10 against a store code of 12 gives true. A local code of 0
		// or below always gives false.
		return versionCode > 0 && hasMarketInfo() && versionCode < getMarketInfo().getVersionCode();
	}

	public boolean isListed() {
		// Bit 512 cancels the hidden bit, but being notified (bit 16) always unlists the item.
		return !(isHiddenFlag() && !isHiddenOverride()) && !isNotified();
	}

	public boolean isShownAsUpdate() {
		return !isHiddenFlag() || isHiddenOverride();
	}

    public boolean setVersionCode(int versionCode) {
        // Reruns updateFlags because hasNewerLink depends on versionCode. status is not recomputed
        // here.
        boolean changed = this.versionCode != versionCode;
        if (changed) {
            this.versionCode = versionCode;
            updateFlags();
        }
        return changed;
    }

    public void setExtraInfo(int extra) {
        // Always recomputes status, even when the value is unchanged.
        extraInfo = extra;
        recalcStatus();
    }

    public boolean setNotified(boolean notified) {
		return setFlagBits(notified, 16);
	}

	public boolean setHiddenFlag(boolean hidden) {
		return setFlagBits(hidden, 256);
	}

	public boolean setInstallDate(Date installDate) {
        boolean changed;
        // The first date is copied. Later non-null dates change the held Date in place, so a Date returned
        // earlier by getInstallDate sees the new time. With both null nothing is stored, yet true
        // is returned.
        if (this.installDate == null || !this.installDate.equals(installDate)) {
            if (installDate == null)
                this.installDate = null;
            else if (this.installDate != null)
                this.installDate.setTime(installDate.getTime());
            else
                this.installDate = new Date(installDate.getTime());
            changed =  true;
        } else changed = false;
        return changed;
	}

    public boolean setVersion2(String version2) {
        // The comparison ignores case. A null on either side counts as a change, so null→null
        // still recalculates and queues 16384.
        boolean notDirty = this.version2 != null && version2 != null
                && version2.equalsIgnoreCase(this.version2);
        if (!notDirty) {
            this.version2 = version2;
            recalcStatus();
            setFlags(16384);
        }
        return !notDirty;
    }

	@Override
	public int getLatestVersion() {
		return versionCode;
	}

	public void updateFromSource(AppInfo updated) {
		// Calls the base setMarketInfo directly, skipping this class's listener callback. It then
		// drops the pending flag record and passes 64 to the base clearFlags.
		if (super.setMarketInfo(updated))
			updateFlags();
		pendingFlags = 0;
		clearFlags(64);
	}

	@Override
	public String toString() {
		return getTitleText() + " (id:" + getCount() + ")" + " ["
				+ getPackageName() + " : " + version2 + " (" + versionCode + ")]";
	}

    @Override
    public String describe() {
        // AppList uses this as the key for its hidden-name set.
        return hasPackageName() ? getPackageName() : String.valueOf(getCount());
    }

    public String getForumName() {
		return forumName;
    }

    public boolean setForumName(String forumName) {
        // The comparison ignores case. A stored null counts as a change on every call.
        boolean notDirty = this.forumName != null && this.forumName.equalsIgnoreCase(forumName);
        if (!notDirty)
            this.forumName = forumName;
        return !notDirty;
	}

    public boolean updateHiddenUpdates(int hiddenUpdates) {
        // A positive argument ORs bits in, and a negative one clears the bits of its absolute
        // value. For example, 3 with -1 becomes 2, and 0 changes nothing.
        int oldHidden = this.hiddenUpdates;
        if (hiddenUpdates < 0)
            this.hiddenUpdates &= ~(-hiddenUpdates);
        else this.hiddenUpdates |= hiddenUpdates;
        boolean changed = oldHidden != this.hiddenUpdates;
        if (changed)
            updateFlags();
        return changed;
    }

    @Override
    public boolean isDebug() {
        return hasFlag(2048);
    }

    @Override
    public boolean isFavorite() {
        return hasFlag(8);
    }

    @Override
    protected void setFlags(int mask) {
        pendingExtraFlags |= mask;
    }

    public boolean setHiddenOverride(boolean override) {
        return setFlagBits(override, 512);
    }

    public boolean setSkipped(boolean skipped) {
        return setFlagBits(skipped, 1024);
    }

    public boolean setFavorite3(boolean favorite) {
        return setFlagBits(favorite, 128);
    }

    public boolean setMinSdk(int sdk) {
        boolean changed = minSdk != sdk;
        if (changed)
            minSdk = sdk;
        return changed;
    }

    public int getMinSdk() {
		return minSdk;
	}

    public boolean setArchFlags(int flags) {
        boolean changed = archFlags != flags;
        if (changed)
            archFlags = flags;
        return changed;
    }

    public int getArchFlags() {
		return !isTrialable() ? archFlags : 0;
	}

    @Override
	public int getExtraLayout(Context context) {
        // Any one condition is enough: the UI layout preference is 1, the forum update is hidden,
        // status is 2, or a store update is pending. Otherwise 0 is returned.
        return PrefHelper.getInstance(context).getUiLayout() == 1
				|| (hiddenUpdates & 1) != 0
				|| getStatusIfNotHidden() == 2
				|| getPendingUpdateType() == 2 ? R.layout.list_item_new_ext_install_app : 0;
    }

    @Override
    public int getLayoutRes(Context context) {
        return PrefHelper.getInstance(context).getUiLayout() == 0 ?
                (appListener != null && appListener.isUpdateVisible() && getMarketInfo() != null && getMarketInfo().getVersionName().length() > 15
                        ? R.layout.list_item_app_long_ver : R.layout.list_item_app) : R.layout.list_item_new_extendable;
    }

    @Override
    public String checkState() {
        return getTitleText();
    }

    @Override
    public int getPriority() {
        return hasFlag(2) ? 0
                : hasFlag(4) ? 1
                : hasFlag(4096) ? 2
                : hasFlag(1) ? -1 : -2;
    }

    @Override
    public int getStatus(ItemHolder holder) {
        int result = hasCount() ? getStatusIfNotHidden() : 0;
        if (hasMarketInfo() && PrefHelper.getInstance(holder.getContext()).isGooglePlayShowUpdate()
                && getPendingUpdateType() != 0)
            result = getPendingUpdateType();
        if (hasCount() && (bestLinkId < 0 || bestLinkId > 0 && bestLinkId != getCount()))
            result = 3;
        return result;
    }

    /**
     * An id of 0 is ignored. Otherwise the pair is stored when either value differs, and mask 8192
     * is queued when the new best link is not the current topic.
     */
    public boolean setBestLink(int bestLinkId, int bestLinkTypes) {
        boolean changed;
        if (bestLinkId == 0 || bestLinkId == this.bestLinkId && bestLinkTypes == this.bestLinkTypes)
            changed = false;
        else {
            this.bestLinkId = bestLinkId;
            this.bestLinkTypes = bestLinkTypes;
            changed = true;
            if (this.bestLinkId != getCount()) {
                setFlags(8192);
            }
        }
        return changed;
    }

    public Date getBestDate() {
        // A post date exactly equal to the timezone offset counts as unset and falls back to the
        // update date. getForumUpdate must not be null.
        return getForumUpdate().getTime() != AppUtils.getTimezoneOffsetMillis() ?
                getForumUpdate() : getUpdateDate();
    }

    @Override
    protected void parseMarketInfo(JSONObject json) {
        // For market-only items, store info already held is kept, and only the first info is
        // parsed from JSON.
        if (isTrialable() || getMarketInfo() == null)
            super.parseMarketInfo(json);
    }

    @Override
    public boolean setDisplayFlags(int displayStatus) {
        int oldFlags = flags;
        boolean changed = false;
        int oldLinkFlags = getPriority();
        if (oldLinkFlags != displayStatus) {
            flags &= ~linkFlagsFor(oldLinkFlags);
            flags |= linkFlagsFor(displayStatus);
            if (oldFlags != flags) {
                pendingFlags = oldFlags | pendingFlags;
                setFlags(2048);
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean applyUpdateFields(SoftwareInfo info) {
        // |= does not short-circuit, so the base fields are applied even when the forum name
        // changed.
        boolean changed = info != null && setForumName(info.getName());
        changed |= super.applyUpdateFields(info);
        return changed;
    }

    @Override
    public boolean setVersion(String version) {
        // Status is recomputed only when the forum version actually changed.
        boolean changed = super.setVersion(version);
        if (changed)
            recalcStatus();
        return changed;
    }

    /**
     * setCount(0) goes through the override and notifies unless JSON is being parsed. status is
     * zeroed last, after setVersion's recalcStatus, and updateFlags is not rerun. Pending flag
     * changes remain queued for the next applyPendingFlags.
     */
    public void resetState() {
        setCount(0);
        this.setForumUpdate(new Date(0));
        setUpdateDate(new Date(0));
        setVersion("");
        setDescription("");
        setDisplayFlags(-1);
        setLinkTypes(0);
        status = 0;
    }

    public int getHiddenUpdates() {
        return hiddenUpdates;
    }

    /**
     * Callbacks run synchronously from inside the setters and from applyPendingFlags.
     */
    public interface AppListener {
        void onAppFlagsUpdated(AppInfo2 appInfo, int oldFlags);
        boolean isUpdateVisible();
        void onAppChanged(AppInfo2 appInfo);
        void onAppStatusChanged(AppInfo2 appInfo, int oldTopicId);
        boolean isInstallVisible();
        void onAppUpdated(AppInfo2 appInfo);
        int getListMode();
        void onAppRemoved(AppInfo2 appInfo);
	}

}
