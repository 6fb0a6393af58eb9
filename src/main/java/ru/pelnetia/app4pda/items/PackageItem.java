/*
 * Models a forum software entry for an abstract list item. It holds a package name, forum version
 * and date, Play Store data, link-type bits and an icon version. Fields arrive through readJson,
 * applyUpdate with a SoftwareInfo, or a Parcel. Most setters return whether the value changed, and
 * many pass a bit to setFlags, which also ORs it into changedFlags. applyUpdate hands those
 * accumulated bits to a weakly held listener and then clears them. bindHolder and bindTitleViews
 * copy the fields into views and start icon loading through ImageFetcher. The load callback then
 * adjusts iconUrl or iconVersion according to getLevel.
 */
package ru.pelnetia.app4pda.items;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.net.http.SyncFolder;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.auth.AppInfoMapper;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.icon.ImageFetcher;
import ru.pelnetia.app4pda.icon.ImageWorker;
import ru.pelnetia.app4pda.util.AppUtils;

public abstract class PackageItem extends ListItem implements ExtendedNode, PackageOwner
{
	public interface PackageListener
	{
		void onPackageChanged(PackageItem item, int changeFlags);
	}

	private String packageName;
	private String description;
	private String version;
	private String groupName;
	private String iconUrl;
	private int groupId;
	private int priority;
	private int linkPriorityUp;
	private int linkPriorityDown;
	private int linkTypes;
	private Date updateDate;
	private Date postUpdate;
	private boolean customRules;
	private Date forumUpdate;
	// Set in the constructors, not by an initializer, which would run after the Parcel constructor
	// has read it.
	private int iconVersion;

	/**
	 * Set only by readJson and setDebugInfo. A change raises no flag.
	 */
	private int debugInfo;
	/**
	 * Holds every mask passed to setFlags since the last listener notification. It is cleared only
	 * in applyUpdate, and only when a listener reference exists.
	 */
	private int changedFlags;

	/**
	 * Held weakly so the item does not keep its listener alive. applyUpdate drops the reference
	 * once the referent is gone.
	 */
	private WeakReference<PackageListener> listener;
	private boolean favorite;
	/**
	 * Read back through isDisabled, which disables the forum and market version views in
	 * bindHolder.
	 */
	private boolean selected2;
	/**
	 * Set by the icon callback when a market icon version is bumped. It is read and reset by
	 * isFavorite.
	 */
	private boolean refreshPending;
	private AppInfo marketInfo;

	/**
	 * Forum-info view of this item: id from getCount(), name from the version, URL from the
	 * description, last update from getForumUpdate() and topic count from getPriority().
	 */
	private IForumInfo.Stub forumInfo = new IForumInfo.Stub()
	{
		@Override
		public int getForumId()
		{
			return getCount();
		}

		@Override
		public String getForumName()
		{
			return getVersion();
		}

		@Override
		public String getForumUrl()
		{
			return getDescription2();
		}

		@Override
		public long getLastUpdate()
		{
			// getForumUpdate() never returns null, so an unset forum date reports 0 instead of
			// throwing.
			return getForumUpdate().getTime();
		}

		@Override
		public int getTopicCount()
		{
			return getPriority();
		}
	};

	public IForumInfo.Stub getInfoProvider()
	{
		// Returns the same stub instance on every call, so all callers see this item's live
		// values.
		return forumInfo;
	}

	public abstract int getLatestVersion();

	protected PackageItem()
	{
		// -1 fails the > 0 test in getTitle, getLevel and getPackageKey, so a new item starts
		// without a version-based icon.
		iconVersion = -1;
	}

	protected PackageItem(Parcel source)
	{
		super(source);
	}

	@Override
	protected void setFlags(int mask)
	{
		super.setFlags(mask);
		// Records the bit so that the next applyUpdate can report it to the listener.
		changedFlags |= mask;
	}

	/**
	 * These single-bit values are combined in linkTypes. Because larger bits have larger values,
	 * setPackageName can compare masked values against a type to see whether a higher type is
	 * present.
	 */
	public static final int ALT_TYPE_POST_ID = 1; // bit 0
	public static final int ALT_TYPE_PACKAGE_NAME = 4; // bit 2
	public static final int ALT_TYPE_ARCHIVE = 16; // bit 4
	public static final int ALT_TYPE_ANDROID_MARKET = 64; // bit 6
	public static final int ALT_TYPE_TRIAL = 256; // bit 8

	/**
	 * Set through setFlags when the icon URL or icon version changes. canLoadIcon checks it, and a
	 * successful load clears it from the holder again.
	 */
	private static final int FLAG_HAS_ICON = 1 << 4;

	public static final int FLAG_FAVORITE = 1 << 9;

	public static final int FLAG_DESCRIPTION = 1 << 7;
	public static final int FLAG_FORUM_UPDATE = 1 << 8;
	public static final int FLAG_INSTALLED = 1 << 19;

	private void appendFlag(int linkType, StringBuilder sb, String side, int flag)
	{
		// Set bits are shown in bold and clear bits in grey. This is how formatStats shows which
		// link types exist.
		if ((linkType & flag) != 0)
		{
			sb.append("<b>").append(side).append("</b>");
		}
		else
		{
			sb.append("<font color=\"grey\">").append(side).append("</font>");
		}
	}

	public abstract boolean isTrialable();

	public abstract boolean isMarketOnly();

	@Override
	public String describe()
	{
		// Example: package "a.b", count 12 and hash 0x1f gives "a.b:12:1f". Without a package name
		// only "12" is returned.
		return hasPackageName() ? getPackageName() + ":" +getCount()+":" +Integer.toHexString(hashCode()) : String.valueOf(getCount());
	}

	public boolean isDisabled()
	{
		// The disabled state is the selected2 field set by setSelected2.
		return selected2;
	}

	public CharSequence getDescriptionHtml()
	{
		// Lines after the first start with <br>. So with an empty group name the result begins
		// with a line break.
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(getGroupName()))
			sb.append("<b>Категория</b> : ").append(getGroupName());
		if (!TextUtils.isEmpty(getVersion()))
			sb.append("<br>").append("<b>Версия на форуме</b> : ").append(getVersion());
		// Only positive times are printed, so an unset forum date adds no line.
		if (getForumUpdate() != null && getForumUpdate().getTime() > 0)
			sb.append("<br>").append("<b>Дата на форуме </b> : ").append(
					new SimpleDateFormat("dd.MM.yyyy").format(getForumUpdate()));
		return Html.fromHtml(sb.toString());
	}

	public CharSequence getMarketHtml()
	{
		StringBuilder sb = new StringBuilder();
		if (hasPackageName())
			sb.append("<b>Имя пакета</b> : ").append(getPackageName());
		// The Play Store line appears whenever marketInfo is non-null, even when the package-name
		// line before it is absent.
		if (getMarketInfo() != null)
			sb.append("<br>").append("<b>Версия в GooglePlay</b> : ").append(getMarketInfo().getVersionName());
		return Html.fromHtml(sb.toString());
	}

	@Override
	public String getTitle()
	{
		// The image source is chosen in this order: market-only, then an http icon URL, then a
		// positive iconVersion, else none. getLevel and getPackageKey make the same choice.
		// Example: iconUrl "x.png" with iconVersion 5 gives "pkg_5".
		return isMarketOnly() ? getPackageName() + "_"+ getLatestVersion() : (hasHttpIcon() ? iconUrl : (iconVersion > 0 ? getPackageName() + "_" + iconVersion : null));
	}

	@Override
	public boolean isValid()
	{
		return true;
	}

	@Override
	public int getLevel()
	{
		// Levels are 1 for market-only, 3 for an http icon, 4 for a positive iconVersion and 0 for
		// no icon. IconLoadCallback uses these values to decide what to reset or bump.
		return isMarketOnly() ? 1 : (hasHttpIcon() ? 3 : (iconVersion > 0 ? 4 : 0));
	}

	public String getPackageKey()
	{
		// Gives the URL itself for an http icon, otherwise the package name or null. getValue
		// returns this same key.
		return isMarketOnly() ? getPackageName() : (hasHttpIcon() ? iconUrl : (iconVersion > 0 ? getPackageName() : null));
	}

	@Override
	public int getPosition()
	{
		return 0;
	}

	@Override
	public String getHint()
	{
		return getTitleText();
	}

	// Returns the pending refresh flag and clears it
	@Override
	public boolean isFavorite()
	{
		boolean rv = refreshPending;
		refreshPending = false;
		return rv;
	}

	@Override
	public Object getValue()
	{
		return getPackageKey();
	}

	/**
	 * Example: linkType 5, priorityUp 3, priorityDown 0 gives bold "U3 " and "P ", grey "D " and "M".
	 * The trial bit is never shown.
	 */
	public String formatStats(int linkType, int priorityUp, int priorityDown)
	{
		StringBuilder sb = new StringBuilder();
		appendFlag(linkType, sb, "U" + (priorityUp > 0 ? priorityUp : "") + " ", ALT_TYPE_POST_ID);
		appendFlag(linkType, sb, "P ", ALT_TYPE_PACKAGE_NAME);
		appendFlag(linkType, sb, "D" + (priorityDown > 0 ? priorityDown : "") + " ", ALT_TYPE_ARCHIVE);
		appendFlag(linkType, sb, "M", ALT_TYPE_ANDROID_MARKET);
		return sb.toString();
	}

	protected String getMarketVersion(Context c)
	{
		// Returns null unless the full-version preference is set and the Play Store data has a
		// non-empty version name. bindHolder hides the market view on null.
		return PrefHelper.getInstance(c).isFullVersion()
				&& marketInfo != null
				&& !TextUtils.isEmpty(marketInfo.getVersionName())
				? marketInfo.getVersionName() : null;
	}

	public StaticItem toCard()
	{
		// The card's link is the raw iconUrl, whatever getLevel would choose.
		StaticItem item = new StaticItem(getDescriptionHtml());
		item.setTitle(getTitleText());
		item.setCount(getCount());
		item.setLink(getIconUrl());
		return item;
	}

	public void setIconVersion(int icon)
	{
		// Flags only on a real change, so repeating the same version does not re-enable icon
		// loading.
		if ( iconVersion != icon ){
			iconVersion = icon;
			setFlags(FLAG_HAS_ICON);
		}
	}

	@Override
	public void readFromParcel(Parcel source)
	{
		// Fields are read in exactly the order writeToParcel writes them. The setters raise change
		// flags for every value that differs from the current state.
		super.readFromParcel(source);
		packageName = source.readString();
		setDescription(source.readString());
		setVersion(source.readString());
		setGroupName(source.readString());
		// A written 0 comes back as an epoch Date, not null.
		setForumUpdate(new Date(source.readLong()));
		setUpdateDate(new Date(source.readLong()));
		setPostUpdate(new Date(source.readLong()));
		setIconVersion(source.readInt());
		setLinkPriorityDown(source.readInt());
		setLinkTypes(source.readInt());
		setFavorite(source.readInt() == 1);
		// The market block is a marker int 1, followed by the byte length, the bytes and the
		// update time. Marker 0 means no block.
		if (source.readInt() == 1)
		{
			int len = source.readInt();
			byte[] data = new byte[len];
			source.readByteArray(data);
			try
			{
				setMarketInfo(AppInfoMapper.toAppInfo(SyncFolder.parseFrom(data)));
				// On a fresh item marketInfo is null, so setMarketInfo accepts any non-null parsed
				// value before its update date is set here.
				getMarketInfo().setUpdateDate(new Date(source.readLong()));
			}
			catch (InvalidProtocolBufferException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeString(getPackageName());
		dest.writeString(getDescription2());
		dest.writeString(getVersion());
		dest.writeString(getGroupName());
		// Null dates are written as 0 so the long slots stay in place for the reader.
		dest.writeLong(getForumUpdate() != null ? getForumUpdate().getTime() : 0);
		dest.writeLong(getUpdateDate() != null ? getUpdateDate().getTime() : 0);
		dest.writeLong(getPostUpdate() != null ? getPostUpdate().getTime() : 0);
		dest.writeInt(getIconVersion());
		dest.writeInt(getLinkPriorityDown());
		dest.writeInt(getLinkTypes());
		dest.writeInt(isFavorite2() ? 1 : 0);
		if (hasMarketInfo())
		{
			byte[] data = getMarketInfo().getRawData();
			// Empty raw data is written as the absent marker, so the reader skips the market
			// section.
			if (data.length > 0)
			{
				dest.writeInt(1);
				dest.writeInt(data.length);
				dest.writeByteArray(data);
				dest.writeLong(getMarketInfo().getUpdateDate().getTime());
			}
			else
				dest.writeInt(0);
		}
		else
			dest.writeInt(0);
	}

	public void setListener(PackageListener listener)
	{
		// A weak reference is used, so the listener must be kept alive elsewhere to receive
		// notifications.
		this.listener = new WeakReference<PackageListener>(listener);
	}

	@Override
	public void bindHolder(ItemHolder itemHolder)
	{
		super.bindHolder(itemHolder);
		if (itemHolder != null && itemHolder instanceof PackageViewHolder)
		{
			PackageViewHolder holder = (PackageViewHolder) itemHolder;
			if (holder.descriptionView != null)
				holder.descriptionView.setText(description);
			if (holder.dateView != null)
			{
				holder.dateView.setText(getFormattedDate(itemHolder.getContext()));
				holder.dateView.setTypeface(null, Typeface.NORMAL);
			}

			if (holder.forumVersionView != null)
			{
				// The forum version is shown only when both a version and a count exist. When a
				// container view is present, it is toggled instead of the text view.
				if (!TextUtils.isEmpty(getVersion()) && hasCount())
				{
					holder.forumVersionView.setText(getVersion());
					holder.forumVersionView.setEnabled(!isDisabled());
					if ( holder.forumContainer != null )
						holder.forumContainer.setVisibility(View.VISIBLE);
					else
					holder.forumVersionView.setVisibility(View.VISIBLE);
				}
				else if ( holder.forumContainer != null ) {
					holder.forumContainer.setVisibility(View.GONE);
				}
				else {
					holder.forumVersionView.setVisibility(View.GONE);
				}
			}

			if (holder.marketVersionView != null)
			{
				String marketVersion = getMarketVersion(itemHolder.getContext());
				if (!TextUtils.isEmpty(marketVersion))
				{
					holder.marketVersionView.setText(marketVersion);
					holder.marketVersionView.setEnabled(!isDisabled());
					if( holder.marketContainer != null )
						holder.marketContainer.setVisibility(View.VISIBLE );
					else
					holder.marketVersionView.setVisibility(View.VISIBLE);
				}
				else if ( holder.marketContainer != null )
					holder.marketContainer.setVisibility(View.GONE);
				else
				holder.marketVersionView.setVisibility(View.GONE);
			}

			if (holder.nameView != null)
			{
				// Relative drawables exist from API 17. On those versions the star sits at the
				// start edge, which follows right-to-left layouts.
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
					holder.nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(isFavorite2() ? R.drawable.ic_star : 0, 0, 0, 0);
				else
					holder.nameView.setCompoundDrawablesWithIntrinsicBounds( isFavorite2() ? R.drawable.ic_star : 0, 0, 0, 0);
			}

			loadHolderIcon(holder);
		}
	}

	@Override
	public void bindTitleViews(ViewRefs holder)
	{
		super.bindTitleViews(holder);

		if (holder.subtitleView != null)
		{
			String s = getGroupName();

			// With no group name the subtitle is empty, so the title may use two lines instead of
			// one.
			if (TextUtils.isEmpty(s))
			{
				if (holder.titleView != null)
				{
					holder.titleView.setSingleLine(false);
					holder.titleView.setMaxLines(2);
				}
			}
			else if (holder.titleView != null)
			{
				holder.titleView.setSingleLine(true);
				holder.titleView.setMaxLines(1);
			}

			bindText(holder.subtitleView, s);
		}

		if (holder.iconView != null)
			loadViewIcon(holder);
	}

	public boolean setForumUpdate(Long forumUpdate)
	{
		// readJson's long argument is boxed to reach this overload. Values are compared in
		// milliseconds.
		if (this.forumUpdate == null || this.forumUpdate.getTime() != forumUpdate.longValue())
		{
			this.forumUpdate = new Date(forumUpdate);
			setFlags(FLAG_FORUM_UPDATE);
			return true;
		}
		return false;
	}

	public boolean setDescription(String description)
	{
		// A null current description counts as different from anything. So the first call reports
		// a change even when the new value is also null.
		if (this.description == null || !this.description.equals(description))
		{
			this.description = description;
			setFlags(FLAG_DESCRIPTION);
			return true;
		}
		return false;
	}

	public boolean setPackageName(String packageName, int type)
	{

		boolean modified = false;

		// A null or empty name is ignored and returns false.
		if (!TextUtils.isEmpty(packageName))
		{

			// The type is applied only when no other bit larger than it is set. Example: linkTypes
			// 4 with type 1 gives 4 & ~1 = 4, not below 1, so nothing changes. linkTypes 1 with
			// type 4 gives 1, below 4, so the name and type are accepted.
			if (!TextUtils.equals(this.packageName, packageName)
					&& (linkTypes & ~type) < type)
			{
				this.packageName = packageName;
				setFlags(FLAG_INSTALLED);
				modified = true;
			}

			// When the test passes, modified is true even if the type bit was already present.
			if ((linkTypes & ~type) < type)
			{
				addLinkType(type);
				// Every non-trial type sets iconVersion to 1. Without an http icon or market-only
				// mode, getLevel then becomes 4.
				if (type != PackageItem.ALT_TYPE_TRIAL)
					setIconVersion(1);
				modified = true;
			}
		}
		return modified;
	}

	public boolean setForumUpdate(Date forumUpdate)
	{
		if (this.forumUpdate == null || !this.forumUpdate.equals(forumUpdate))
		{
			// The given Date object is stored itself and may be null.
			this.forumUpdate = forumUpdate;
			setFlags(FLAG_FORUM_UPDATE);
			return true;
		}
		return false;
	}

	@Override
	public boolean readJson(JSONObject o)
	{
		boolean changed = super.readJson(o);
		if (o != null)
		{
			// optString returns "" for a missing key, which makes hasPackageName false.
			packageName = o.optString("pack_name");

			// Html.fromHtml strips the forum markup, so the description is stored as plain text.
			changed |= setDescription(Html.fromHtml(o.optString("description")).toString());
			changed |= setVersion(o.optString("ver"));
			// The forum time is shifted by the timezone offset here; getFormattedDate compares
			// against the magnitude of the offset.
			changed |= setForumUpdate(o.optLong("forum_upd") + AppUtils.getTimezoneOffsetMillis());
			changed |= setUpdateDate(new Date(o.optLong("date_upd")));
			// The JSON "type" value is stored as priority, which forumInfo reports as the topic
			// count.
			changed |= setDisplayFlags(o.optInt("type"));

			// The fields from here on are assigned directly, so they raise no change flags and do
			// not affect the returned result.
			groupName = o.optString("group_name");
			groupId = o.optInt("group_id");
			postUpdate = new Date(o.optLong("post_upd"));
			iconVersion = o.optInt("icon_ver");
			linkTypes = o.optInt("link_types");
			linkPriorityDown = o.optInt("link_priority_d");
			linkPriorityUp = o.optInt("link_priority_u");
			customRules = o.optInt("custom_rules") == 1;
			iconUrl = o.optString("icon");
			favorite = o.optInt("is_favorite") == 1;
			debugInfo = o.optInt("debug_info");
			parseMarketInfo(o);

		}
		return changed;
	}

	protected boolean canLoadIcon(PackageViewHolder holder)
	{
		return holder.hasFlag(FLAG_HAS_ICON);
	}

	public boolean setMarketInfo(AppInfo marketInfo)
	{
		// Null never replaces stored data. A different value also needs a version name to replace
		// an existing one.
		if (this.marketInfo == null && marketInfo != null
				|| (marketInfo != null && !this.marketInfo.equals(marketInfo) && marketInfo.hasVersionName()))
		{
			this.marketInfo = marketInfo;
			setFlags(64);
			return true;
		}
		return false;
	}

	public boolean applyUpdate(SoftwareInfo item)
	{
		boolean modified = applyUpdateFields(item);
		// The listener receives all bits gathered since the last notification, including bits from
		// readJson or direct setter calls.
		if (modified && listener != null)
		{
			if (listener.get() != null)
				listener.get().onPackageChanged(this, changedFlags);
			else
				listener = null;
			changedFlags = 0;
		}
		return modified;
	}



	public boolean setFavorite(boolean favorite)
	{
		if (this.favorite != favorite)
		{
			this.favorite = favorite;
			setFlags(FLAG_FAVORITE);
			return true;
		}
		return false;
	}

	protected String getFormattedDate(Context c)
	{
		// Example: with an offset of +3 h, a missing forum_upd becomes exactly 10,800,000 ms. That
		// is not greater than the threshold, so "unknown" is shown. With a negative offset the
		// time is negative and fails as well.
		return this.forumUpdate != null && this.forumUpdate.getTime() > Math.abs(AppUtils.getTimezoneOffsetMillis())
				? new SimpleDateFormat("dd.MM.yyyy").format(this.forumUpdate) : c.getString(R.string.unknown);
	}

	public StaticItem toCardWithMarket()
	{
		StaticItem item = new StaticItem(getMarketHtml());
		item.setTitle(checkState());
		item.setPackageName(getPackageName());
		// The card takes its title from the Play Store name through checkState, and count2 holds
		// the icon version.
		item.setCount2(getIconVersion());
		return item;
	}

	protected void parseMarketInfo(JSONObject o)
	{
		long update = o.optLong("play_store_update");

		// Parses only when no Play Store data exists yet or the JSON update time is newer than the
		// stored one.
		if (marketInfo == null || update > marketInfo.getUpdateDate().getTime())
		{
			byte[] data;
			try
			{
				data = Base64.decode(o.optString("play_store_data"), Base64.DEFAULT);
				// Empty data is skipped. isDebug returns false here, so parsing is blocked only
				// where a subclass returns true.
				if (!isDebug() && data.length > 0)
				{
					AppInfo info = AppInfoMapper.toAppInfo(SyncFolder.parseFrom(data));
					info.setUpdateDate(new Date(update));
					setMarketInfo(info);
				}
			}
			catch (IOException e)
			{
				Log.w("Parse market info", getTitleText() + " : " + e.getMessage());
			}
		}
	}

	private class IconLoadCallback implements ImageWorker.ImageLoadCallback
	{
		private PackageViewHolder holder;

		private IconLoadCallback(PackageViewHolder holder)
		{
			this.holder = holder;
		}

		@Override
		public void onImageLoaded(Drawable drawable)
		{
			// The level is read when the load finishes, so it reflects the state at that moment.
			int level = getLevel();

			if (drawable == null)
			{
				// Clearing the URL makes hasHttpIcon false, so the next load falls through to the
				// icon version.
				if (level == 3)
					iconUrl = "";
				// Example: iconVersion 3 failing at level 4 becomes 0. getLevel then returns 0
				// unless the item is market-only, and getTitle returns null.
				if (level == 4)
					setIconVersion(0);
			}
			else
			{
				// A market icon loaded while behind getLatestVersion bumps the version and marks a
				// pending refresh, which isFavorite reports once.
				if (level == 1 && getIconVersion() < getLatestVersion())
				{
					refreshPending = true;
					setIconVersion(getLatestVersion());
				}
				// The flag is cleared only if the holder is still bound to this item. A recycled
				// holder may already belong to another item.
				if (holder.owner != null && holder.owner.get() != null
						&& holder.owner.get().equals(PackageItem.this))
					holder.maskFlags(~FLAG_HAS_ICON);
			}
		}
	}

	protected void loadHolderIcon(PackageViewHolder holder)
	{
		// Skipped unless the holder carries FLAG_HAS_ICON, so an icon that has already loaded is
		// not fetched again until the icon state changes.
		if (holder.iconView != null && canLoadIcon(holder))
		{
			ImageFetcher.getInstance(holder.getContext()).loadImage(this, holder.iconView,
					new IconLoadCallback(holder));
		}
	}

	protected void loadViewIcon(ViewRefs holder)
	{
		if (holder.iconView != null)
			ImageFetcher.getInstance(holder.getContext()).loadImage(this, holder.iconView,
					new DrawableTarget(holder.iconView));
	}

	public boolean setDisplayFlags(int priority)
	{
		// Returns whether priority changed, without raising a change flag.
		if (this.priority != priority)
		{
			this.priority = priority;
			return true;
		}
		return false;
	}

	public boolean setPostUpdate(Long postUpdate)
	{
		// The Long overload compares milliseconds and, like the Date overload, raises no change
		// flag.
		if (this.postUpdate == null || this.postUpdate.getTime() != postUpdate.longValue())
		{
			this.postUpdate = new Date(postUpdate);
			return true;
		}
		return false;
	}

	@Override
	public String getPackageName()
	{
		return packageName;
	}

	@Override
	public String toString()
	{
		return getPackageName();
	}

	public String getDescription2()
	{
		return description;
	}

	public String getVersion()
	{
		return version;
	}

	public String getGroupName()
	{
		return groupName;
	}

	/**
	 * Writes postUpdate, the same field as setPostUpdate(Long); in applyUpdateFields this call runs
	 * later and its value wins.
	 */
	public boolean setPostUpdate(Date postUpdate)
	{
		if (this.postUpdate == null || !this.postUpdate.equals(postUpdate))
		{
			this.postUpdate = postUpdate;
			return true;
		}
		return false;
	}

	public boolean setGroupName(String groupName)
	{
		if (this.groupName == null || !this.groupName.equals(groupName))
		{
			this.groupName = groupName;
			return true;
		}
		return false;
	}

	public Date getForumUpdate()
	{
		// When unset, each call returns a new epoch Date that is not stored.
		return this.forumUpdate != null ? this.forumUpdate : new Date(0);
	}

	public Date getUpdateDate()
	{
		return updateDate;
	}

	public Date getPostUpdate()
	{
		return postUpdate;
	}

	public AppInfo getMarketInfo()
	{
		return marketInfo;
	}

	@Override
	public boolean hasPackageName()
	{
		return packageName != null && packageName.length() > 0;
	}

	public boolean hasMarketInfo()
	{
		// Stricter than a null check: the Play Store data must also carry a package name.
		// writeToParcel and checkState depend on this.
		return this.marketInfo != null && this.marketInfo.hasPackageName();
	}

	public boolean setUpdateDate(Date updateDate)
	{
		// A null argument never replaces a stored date. A non-null one is compared with compareTo.
		if ((this.updateDate == null && updateDate != null)
				|| updateDate != null && updateDate.compareTo(this.updateDate) != 0)
		{
			this.updateDate = updateDate;
			return true;
		}
		return false;
	}

	@Override
	public int getIconVersion()
	{
		return iconVersion;
	}

	public int getPriority()
	{
		return priority;
	}

	public int getLinkPriorityDown()
	{
		return linkPriorityDown;
	}

	public boolean isCustomRules()
	{
		return customRules;
	}

	public String getLinkSummary()
	{
		return formatStats(linkTypes, linkPriorityUp, linkPriorityDown);
	}

	public String getIconUrl()
	{
		return iconUrl;
	}

	public CharSequence getLinkSummaryHtml()
	{
		return Html.fromHtml(getLinkSummary());
	}

	public boolean hasHttpIcon()
	{
		return iconUrl != null && iconUrl.startsWith("http://");
	}

	public boolean isFavorite2()
	{
		return favorite;
	}

	public boolean hasLinkType(int type)
	{
		return (linkTypes & type) != 0;
	}

	public boolean isDebug()
	{
		return false;
	}

	public boolean addLinkType(int type)
	{
		// For a multi-bit type, this returns false if any of its bits is already set.
		if (!hasLinkType(type))
		{
			linkTypes |= type;
			return true;
		}
		return false;
	}

	public void setLinkPriorityDown(int priority)
	{
		linkPriorityDown = priority;
	}

	public boolean removeLinkType(int type)
	{
		if (hasLinkType(type))
		{
			linkTypes &= ~type;
			return true;
		}
		return false;
	}

	public boolean setLinkTypes(int linkTypes)
	{
		if (this.linkTypes != linkTypes)
		{
			this.linkTypes = linkTypes;
			return true;
		}
		return false;
	}

	public int getLinkTypes()
	{
		return linkTypes;
	}

	public void setIcon(String iconUrl)
	{
		if (this.iconUrl == null || !this.iconUrl.equals(iconUrl))
		{
			this.iconUrl = iconUrl;
			// A new URL re-enables icon loading for holders through FLAG_HAS_ICON.
			setFlags(FLAG_HAS_ICON);
		}
	}

	public boolean setSelected2(boolean selected)
	{
		if (selected2 != selected)
		{
			selected2 = selected;
			setFlags(1);
			return true;
		}
		return false;
	}

	public String checkState()
	{
		return hasMarketInfo() ? getMarketInfo().getName()
				: "";
	}

	public boolean setVersion(String version)
	{
		if (!TextUtils.equals(this.version, version))
		{
			this.version = version;
			setFlags(1024);
			return true;
		}
		return false;
	}

	/**
	 * Non-short-circuit | makes every setter run even after one reports a change; the order
	 * matters because both setPostUpdate overloads write the same field.
	 */
	public boolean applyUpdateFields(SoftwareInfo item)
	{
		// The SoftwareInfo's first tag is used as the package name under the package-name link
		// type, subject to setPackageName's gate.
		return item != null ? setVersion(item.getVersion())
				| setPackageName(item.getFirstTag(), PackageItem.ALT_TYPE_PACKAGE_NAME)
				| setDescription(item.getDescription())
				| setPostUpdate(item.getUpdateTime())
				| setForumUpdate(item.getForumUpdateDate())
				| setPostUpdate(item.getPostUpdate())
				| setGroupName(item.getGroup())
				| setDebugInfo(item.getDebugInfo())
				: false;
	}

	public boolean setDebugInfo(int debugInfo)
	{
		if (this.debugInfo != debugInfo)
		{
			this.debugInfo = debugInfo;
			return true;
		}
		else
			return false;
	}

	public boolean hasNewerMarketInfo(AppInfo newInfo)
	{
		// Checks inequality, not order. Example: stored code 12 and new code 11 still returns
		// true. Missing stored data counts as code 0.
		return newInfo != null
				&& newInfo.getVersionCode()
				!= (marketInfo != null ? marketInfo.getVersionCode() : 0);
	}

	static class PackageViewHolder extends ItemHolder
	{
		TextView descriptionView;
		TextView dateView;
		TextView marketVersionView;
		TextView forumVersionView;
		View forumContainer;
		View marketContainer;
		ImageView iconView;

		/**
		 * Each view is looked up by id and is null in layouts that lack it. This is why bindHolder
		 * checks every field before use.
		 */
		PackageViewHolder(View view)
		{
			super(view);
			descriptionView = (TextView) view.findViewById(R.id.description);
			forumContainer = view.findViewById(R.id.version_forum_container);
			forumVersionView = (TextView) view.findViewById(R.id.version_forum);
			marketContainer = view.findViewById(R.id.version_market_container);
			marketVersionView = (TextView) view.findViewById(R.id.version_market);
			dateView = (TextView) view.findViewById(R.id.date);
			iconView = (ImageView) view.findViewById(R.id.icon);
			applyTextScale(descriptionView);
			applyTextScale(forumVersionView);
			applyTextScale(marketVersionView);
			applyTextScale(dateView);
		}

	}
}
