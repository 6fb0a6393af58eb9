/*
 * Holds one software record: name, version, descriptions, screenshots, dependency files, tags and
 * update data. It exposes them through getters and a few setters, and through IForumInfo by
 * mapping its own fields onto the forum accessors. It moves between components as a Parcelable, so
 * the Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package ru.pelnetia.app4pda.items;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.pelnetia.app4pda.util.AppUtils;

public class SoftwareInfo extends IForumInfo.Stub implements Parcelable {
	private int itemId;
	private String name;
	private String extra;
	private String version;
	private String group;
	private String category;
	private String description;
	private String link;
	private String changelog;
	private String notes;
	private String author;
	private ArrayList<TitledItem> screens;
	private ArrayList<DownloadFile> dependencies;
	private List<String> tags;
	private Date postUpdate;
	private int forumUpdate;
	private int rating;
	private int size;
	private int debugInfo;
	private boolean hidden;
	private String descShort;
	private String descCut;

	public boolean pinned;

	/**
	 * Leaves name, extra, category, description, version and group empty rather than null, so
	 * toString, which calls length() on several of them, works on a default instance. link,
	 * author, changelog, tags and postUpdate stay null.
	 */
	public SoftwareInfo() {
		name = "";
		extra = "";
		category = "";
		description = "";
		dependencies = new ArrayList<DownloadFile>();
		version = "";
		forumUpdate = 0;
		screens = new ArrayList<TitledItem>();
		group = "";
	}

	/**
	 * Keeps the given references; link, author, rating, postUpdate and the other unlisted fields
	 * keep their defaults (null, 0 or false).
	 */
	public SoftwareInfo(int itemId, String name, List<String> tags, String extra, String version, ArrayList<TitledItem> screens, String category, String description, ArrayList<DownloadFile> dependencies, String group, int forumUpdate, int size, int debugInfo) {
		this.itemId = itemId;
		this.name = name;
		this.tags = tags;
		this.extra = extra;
		this.category = category;
		this.description = description;
		this.dependencies = dependencies;
		this.version = version;
		this.forumUpdate = forumUpdate;
		this.screens = screens;
		this.group = group;
		this.size = size;
		this.debugInfo = debugInfo;
	}

	public int getItemId() {
		return itemId;
	}

	public String getVersion() {
		return version;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The milliseconds of getForumUpdateDate, which is 0 when forumUpdate is not positive.
	 */
	public long getUpdateTime() {
		return getForumUpdateDate().getTime();
	}

	public int getSize() {
		return size;
	}

	// IForumInfo, in the same pairing as PackageItem's forum info: id, version, description,
	// forum update time and size.
	@Override
	public int getForumId() {
		return getItemId();
	}

	@Override
	public String getForumName() {
		return getVersion();
	}

	@Override
	public String getForumUrl() {
		return getDescription();
	}

	@Override
	public long getLastUpdate() {
		return getUpdateTime();
	}

	@Override
	public int getTopicCount() {
		return getSize();
	}

	/**
	 * Joins tags with ';', so ["game", "racing"] gives "game;racing"; null or empty tags give an
	 * empty string.
	 */
	public String getTagsString() {
		StringBuilder builder = new StringBuilder();
		if (tags != null) {
			for (int i = 0; i < tags.size(); i++) {
				builder.append(i > 0 ? ";" : "");
				builder.append(tags.get(i));
			}
		}
		return builder.toString();
	}

	/**
	 * Null when there are no tags.
	 */
	public String getFirstTag() {
		return tags != null && tags.size() > 0 ? tags.get(0) : null;
	}

	public String getName() {
		return name;
	}

	public String getExtra() {
		return extra;
	}

	public ArrayList<TitledItem> getScreens() {
		return screens;
	}

	public String getCategory() {
		return category;
	}

	public String getLink() {
		return link;
	}

	public String getAuthor() {
		return author;
	}

	public ArrayList<DownloadFile> getDependencies() {
		return dependencies;
	}

	/**
	 * forumUpdate holds a date as an int whose decimal digits read yyyyMMdd. Zero or below yields
	 * the epoch, Date(0), without parsing.
	 */
	public Date getForumUpdateDate() {
		return forumUpdate > 0 ? AppUtils.parseDate(String.valueOf(forumUpdate), "yyyyMMdd")
				: new Date(0);
	}

	public int getRating() {
		return rating;
	}

	public Date getPostUpdate() {
		return postUpdate;
	}

	public String getChangelog() {
		return changelog;
	}

	public int getDebugInfo() {
		return debugInfo;
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * With a non-empty name, appends name, then extra, description, version and group when
	 * non-empty, then post_upd (milliseconds, or 0 without a date), debug_info and forum_update.
	 * Every pair but the last ends in "|;". An empty name falls back to Object's toString.
	 */
	@Override
	public String toString() {
		String result;
		if (name.length() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("name='").append(name).append("'|;");
			if (extra != null && extra.length() > 0)
				sb.append("extra='").append(extra).append("'|;");
			if (description.length() > 0)
				sb.append("description='").append(description).append("'|;");
			if (version.length() > 0)
				sb.append("ver='").append(version).append("'|;");
			if (group.length() > 0)
				sb.append("group='").append(group).append("'|;");
			if (postUpdate != null && postUpdate.getTime() > 0) {
				sb.append("post_upd=").append(postUpdate.getTime()).append("|;");
			} else
				sb.append("post_upd=").append(0).append("|;");
			sb.append("debug_info=").append(debugInfo).append("|;");
			sb.append("forum_update=").append(forumUpdate);
			result = sb.toString();
		} else
			result = super.toString();
		return result;
	}

	public String getGroup() {
		return group;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setPostUpdate(Date date) {
		postUpdate = date;
	}

	public void setRating(int rate) {
		rating = rate;
	}

	public void setChangelog(String changelog) {
		this.changelog = changelog;
	}

	public void setHidden(boolean isInvisible) {
		hidden = isInvisible;
	}

	public void setDescShort(String descShort) {
		this.descShort = descShort;
	}

	public void setDescCut(String descCut) {
		this.descCut = descCut;
	}

	public static final Creator<SoftwareInfo> CREATOR = new Creator<SoftwareInfo>() {
		@Override
		public SoftwareInfo createFromParcel(Parcel in) {
			return new SoftwareInfo(in);
		}

		@Override
		public SoftwareInfo[] newArray(int size) {
			return new SoftwareInfo[size];
		}
	};

	/**
	 * Reads in writeToParcel's order. itemId, author, postUpdate, hidden, descShort and descCut
	 * are not in the parcel, so a copy built here has them at their defaults.
	 */
	protected SoftwareInfo(Parcel in) {
		tags = in.createStringArrayList();
		name = in.readString();
		extra = in.readString();
		version = in.readString();
		screens = in.createTypedArrayList(TitledItem.CREATOR);
		category = in.readString();
		link = in.readString();
		description = in.readString();
		dependencies = in.createTypedArrayList(DownloadFile.CREATOR);
		group = in.readString();
		forumUpdate = in.readInt();
		size = in.readInt();
		rating = in.readInt();
		pinned = in.readByte() != 0;
		notes = in.readString();
		changelog = in.readString();
		debugInfo = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * A field added here must be read at the same position in the Parcel constructor, or every
	 * later field is read from the wrong place.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringList(tags);
		dest.writeString(name);
		dest.writeString(extra);
		dest.writeString(version);
		dest.writeTypedList(screens);
		dest.writeString(category);
		dest.writeString(link);
		dest.writeString(description);
		dest.writeTypedList(dependencies);
		dest.writeString(group);
		dest.writeInt(forumUpdate);
		dest.writeInt(size);
		dest.writeInt(rating);
		dest.writeByte((byte) (pinned ? 1 : 0));
		dest.writeString(notes);
		dest.writeString(changelog);
		dest.writeInt(debugInfo);
	}

}
