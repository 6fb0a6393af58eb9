/*
 * Turns a complaint record from the server into a list row. readJson fills the complaint fields on
 * top of what RemoteApp reads, bindHolder pushes them into the ComplaintViewHolder views, and
 * highlight decides how bindTitleViews renders the title during a search. The row icon comes from
 * the inner ComplaintInfo, keyed by the inherited package name and icon version. getTitle,
 * getLevel and getPackageKey describe the "best" icon instead, keyed by bestPackageName and
 * bestIconVersion. Link-type edits go through the base class and set flag 1 on the item when it
 * reports a change.
 */
package ru.pelnetia.app4pda.items;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.icon.ImageFetcher;

public class ComplaintItem extends RemoteApp {
	public static final Parcelable.Creator<RemoteApp> CREATOR
			= new Parcelable.Creator<RemoteApp>() {
		public RemoteApp createFromParcel(Parcel in) {
			return new RemoteApp(in);
		}

		public RemoteApp[] newArray(int size) {
			return new RemoteApp[size];
		}
	};
	/**
	 * Icon request handed to ImageFetcher in bindHolder; it reads the outer item's values on each
	 * call, so it needs no refresh after readJson.
	 */
	private ComplaintInfo info = new ComplaintInfo();
	/**
	 * Complaint count from the "complaints" key, shown as plain text in complaintsView.
	 */
	private int complaints2;
	private int bestIconVersion;
	private String appName;
	private String bestPackageName;
	private String appVersion;
	private String fileVersion;
	private String comment;
	/**
	 * Raw "task_status" value; getStatus reports it offset by 20.
	 */
	private int taskStatus;
	/**
	 * True when "checked" is 1 or a non-null moderator has been set; bindHolder dims such a row to
	 * half opacity.
	 */
	private boolean checked;
	private String moderator;
	private String users;

	private int bindMode; // bit 1: matched by app name, bit 2: matched by users
	/**
	 * Bit values for bindMode; highlight sets them and bindTitleViews tests flagName before
	 * flagUsers.
	 */
	private final int flagName = 1;
	private final int flagUsers = 1 << 1;

	/**
	 * Builds the best-package block: each present entry becomes a bold label and value, and every
	 * entry after the first starts with a line break. Empty fields are skipped, and the forum date
	 * shows only when it is after the epoch.
	 */
	@Override
	public CharSequence getDescriptionHtml() {
		StringBuilder strBuilder = new StringBuilder();
		if (!TextUtils.isEmpty(bestPackageName)) {
			strBuilder.append("<b>").append("Лучшее имя пакета").append("</b> : ").append(bestPackageName);
		}
		if (!TextUtils.isEmpty(getGroupName())) {
			strBuilder.append("<br>").append("<b>").append("Категория").append("</b> : ").append(getGroupName());
		}
		if (!TextUtils.isEmpty(getVersion())) {
			strBuilder.append("<br>").append("<b>").append("Версия на форуме").append("</b> : ").append(getVersion());
		}
		if (getForumUpdate() != null && getForumUpdate().getTime() > 0) {
			strBuilder.append("<br>").append("<b>").append("Дата на форуме ").append("</b> : ").append(new SimpleDateFormat("dd.MM.yyyy").format(getForumUpdate()));
		}
		return Html.fromHtml(strBuilder.toString());
	}

	/**
	 * Market block for packNameView: package name, program and file versions from the complaint,
	 * and the Google Play line whenever market info exists, even if its version name is empty.
	 */
	@Override
	public CharSequence getMarketHtml() {
		StringBuilder strBuilder = new StringBuilder();
		if (hasPackageName()) {
			strBuilder.append("<b>").append("Имя пакета").append("</b> : ").append(getPackageName());
		}
		if (!TextUtils.isEmpty(appVersion)) {
			strBuilder.append("<br>").append("<b>").append("Версия программы").append("</b> : ").append(appVersion);
		}
		if (!TextUtils.isEmpty(fileVersion)) {
			strBuilder.append("<br>").append("<b>").append("Версия файла").append("</b> : ").append(fileVersion);
		}
		if (getMarketInfo() != null) {
			strBuilder.append("<br>").append("<b>").append("Версия в GooglePlay").append("</b> : ").append(getMarketInfo().getVersionName());
		}
		return Html.fromHtml(strBuilder.toString());
	}

	/**
	 * The best icon is keyed by package and version, so bestPackageName "com.a" with
	 * bestIconVersion 3 gives "com.a_3"; a version of 0 or less yields a null title here, level 0
	 * and a null package key.
	 */
	@Override
	public String getTitle() {
		return bestIconVersion > 0 ? bestPackageName + "_" + bestIconVersion : null;
	}

	@Override
	public int getLevel() {
		return bestIconVersion > 0 ? 4 : 0;
	}

	@Override
	public String getPackageKey() {
		return bestIconVersion > 0 ? bestPackageName : null;
	}

	@Override
	public Object getValue() {
		return getPackageKey();
	}

	/**
	 * Icon request built from the icon version and package name, passed to ImageFetcher for the row icon.
	 */
	private class ComplaintInfo implements Node {

		@Override
		public String getTitle() {
			// Same key scheme as the outer getTitle but built from the inherited package name and
			// icon version, e.g. "com.a_7" for icon version 7.
			return ComplaintItem.this.getIconVersion() > 0 ? ComplaintItem.this.getPackageName() + "_" + ComplaintItem.this.getIconVersion() : null;
		}

		@Override
		public int getPosition() {
			return 0;
		}

		@Override
		public String getHint() {
			return null;
		}

		/**
		 * Level 4 whenever an icon version exists, matching the outer getLevel rule.
		 */
		@Override
		public int getLevel() {
			return ComplaintItem.this.getIconVersion() > 0 ? 4 : 0;
		}

		@Override
		public boolean isValid() {
			return true;
		}

		@Override
		public Object getValue() {
			return ComplaintItem.this.getIconVersion() > 0 ? ComplaintItem.this.getPackageName() : null;
		}
	}

	/**
	 * Full HTML card: the package name links to its Google Play page, and the app name line is
	 * always added, whatever checkState returns. The users list follows after an extra line break.
	 */
	@Override
	public CharSequence getLabel() {
		StringBuilder strBuilder = new StringBuilder();
		if (hasPackageName()) {
			strBuilder.append("<b>").append("Имя пакета").append("</b> : <a href='https://play.google.com/store/apps/details?id=").
					append(getPackageName()).append("'>").append(getPackageName()).append("</a><br>");
		}
		strBuilder.append("<b>").append("Имя приложения").append("</b> : ").append(checkState()).append("<br>");
		if (getGroupName() != null && getGroupName().length() > 0) {
			strBuilder.append("<b>").append("Категория").append("</b> : ").append(getGroupName()).append("<br>");
		}
		if (getVersion() != null) {
			strBuilder.append("<b>").append("Версия на форуме").append("</b> : ").append(getVersion()).append("<br>");
		}
		if (getForumUpdate() != null && getForumUpdate().getTime() > 0) {
			strBuilder.append("<b>").append("Дата на форуме ").append("</b> : ").append(new SimpleDateFormat("dd.MM.yyyy").format(getForumUpdate())).append("<br>");
		}
		if (getUpdateDate() != null && getUpdateDate().getTime() > 0) {
			strBuilder.append("<b>").append("Дата обновления").append("</b> : ").append(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(getUpdateDate())).append("<br>");
		}
		if (getPostUpdate() != null && getPostUpdate().getTime() > 0) {
			strBuilder.append("<b>").append("Дата обновления шапки").append("</b> : ").append(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(getPostUpdate())).append("<br>");
		}
		if (hasCount()) {
			// Added only when hasCount() is true, with the base class link summary in brackets
			// after the count.
			strBuilder.append("<b>").append("Связь").append("</b> : ").append(getCount()).append(" (").append(getLinkSummary()).append(")").append("<br>");
		}
		if (!TextUtils.isEmpty(users)) {
			strBuilder.append("<br/>");
			strBuilder.append("<b>").append("Пользователи").append("</b> : ").append(users);
		}
		return Html.fromHtml(strBuilder.toString());
	}

	/**
	 * Falls back in order: the Google Play version name if non-empty, then appVersion from the
	 * complaint, otherwise null.
	 */
	@Override
	protected String getMarketVersion(Context context) {
		return getMarketInfo() != null && !TextUtils.isEmpty(getMarketInfo().getVersionName())? getMarketInfo().getVersionName() :
				appVersion != null && appVersion.length() > 0 ? appVersion : null;
	}

	@Override
	public ItemHolder createHolder(View root) {
		return new ComplaintViewHolder(root);
	}

	/**
	 * Base binding runs first; then each complaint view is filled only if the layout has it, since
	 * findViewById returns null for ids the layout lacks.
	 */
	@Override
	public void bindHolder(ItemHolder holder) {
		super.bindHolder(holder);
		if (holder instanceof ComplaintViewHolder) {
			ComplaintViewHolder viewHolder = (ComplaintViewHolder) holder;
			if (viewHolder.packNameView != null) {
				viewHolder.packNameView.setText(getMarketHtml());
			}
			if (viewHolder.groupNameView != null) {
				viewHolder.groupNameView.setText(getDescriptionHtml());
			}
			if (viewHolder.appNameView != null) {
				// The app name prefers the Play short name over the complaint's app_name and
				// clears the view when neither exists, so a recycled row keeps no stale name.
				if (getMarketInfo() != null && getMarketInfo().hasShortName()) {
					viewHolder.appNameView.setText(getMarketInfo().getShortName());
				} else if (appName != null && appName.length() > 0) {
					viewHolder.appNameView.setText(appName);
				} else {
					viewHolder.appNameView.setText("");
				}
			}
			if (viewHolder.complaintsView != null) {
				viewHolder.complaintsView.setText(String.valueOf(complaints2));
			}
			if (viewHolder.flagsView != null) {
				viewHolder.flagsView.setText(getLinkSummaryHtml());
			}
			if (viewHolder.commentView != null) {
				// The comment view collapses when empty, so it takes no space in the row.
				if (TextUtils.isEmpty(comment)) {
					viewHolder.commentView.setVisibility(View.GONE);
				} else {
					viewHolder.commentView.setVisibility(View.VISIBLE);
					viewHolder.commentView.setText(comment);
				}
			}
			// The icon loads only when hasFlags(viewHolder) is true for this holder.
			if (viewHolder.icon != null && hasFlags(viewHolder)) {
				ImageFetcher.getInstance(holder.getContext()).loadImage(info, viewHolder.icon);
			}
			// Disabled wins over checked: a disabled row gets 0.3 opacity whatever checked is, a
			// checked one 0.5, any other full opacity.
			setHolderAlpha(holder, !isEnabled() ? 0.3f : checked ? 0.5f : 1f);
		}
	}

	/**
	 * After highlight, a name match uses the base title binding. A users match shows
	 * getDisplayText as the title with a fixed "Пользователь" subtitle, keeps the title to one
	 * line and clears the icon. With bindMode 0, neither branch binds anything.
	 */
	@Override
	public void bindTitleViews(ViewRefs viewRefs) {
		if ((bindMode & flagName) != 0) {
			super.bindTitleViews(viewRefs);
		} else if ((bindMode & flagUsers) != 0) {
			if (viewRefs.titleView != null) {
				bindText(viewRefs.titleView, getDisplayText());
			}
			if (viewRefs.subtitleView != null) {
				String label = "Пользователь";
				if (TextUtils.isEmpty(label)) {
					if (viewRefs.titleView != null) {
						viewRefs.titleView.setSingleLine(false);
						viewRefs.titleView.setMaxLines(2);
					}
				} else {
					if (viewRefs.titleView != null) {
						viewRefs.titleView.setSingleLine(true);
						viewRefs.titleView.setMaxLines(1);
					}
				}
				bindText(viewRefs.subtitleView, label);
			}
			if (viewRefs.iconView != null) {
				viewRefs.iconView.setImageDrawable(null);
			}
		}
	}


	/**
	 * Reads the complaint keys after the base fields and returns the base result unchanged; for
	 * missing keys optString gives "" and optInt gives 0.
	 */
	@Override
	public boolean readJson(JSONObject jsonObject) {
		boolean result = super.readJson(jsonObject);
		if (jsonObject != null) {
			complaints2 = jsonObject.optInt("complaints");
			bestIconVersion = jsonObject.optInt("best_icon_ver");
			appName = jsonObject.optString("app_name");
			bestPackageName = jsonObject.optString("best_package_name");
			appVersion = jsonObject.optString("app_ver");
			fileVersion = jsonObject.optString("file_ver");
			comment = jsonObject.optString("comment");
			taskStatus = jsonObject.optInt("task_status");
			checked = jsonObject.optInt("checked") == 1;
			// A non-null moderator overrides the checked flag: optString returns a non-null string
			// here, so checked becomes true even when "checked" was 0.
			if (!jsonObject.isNull("moderator")) {
				moderator = jsonObject.optString("moderator");
				checked = moderator != null;
			}
			users = jsonObject.optString("users");
		}
		return result;
	}

	@Override
	public int getViewType() {
		return 14;
	}

	@Override
	public int getLayoutRes(Context context) {
		return R.layout.list_item_complaint_new;
	}

	/**
	 * Returns the complaint's app name, which getLabel prints and highlight searches.
	 */
	@Override
	public String checkState() {
		return appName;
	}

	@Override
	public int getExtraLayout(Context context) {
		return 0;
	}

	/**
	 * Offsets the server task status by 20, so task_status 0 becomes 20 and 3 becomes 23.
	 */
	@Override
	public int getStatus(ItemHolder refs) {
		return taskStatus + 20;
	}

	/**
	 * Resets the previous search result, then matches the query case-insensitively against the app
	 * name first and only then against the users HTML. Returns true when either matched;
	 * styledTitle holds the text to show, with the first occurrence of the query in red.
	 */
	@Override
	public boolean highlight(String highlight) {
		bindMode = 0;
		styledTitle = null;
		String low = highlight.toLowerCase();
		if (checkState().toLowerCase().contains(low)) {
			bindMode |= flagName;
			styledTitle = new SpannableString(checkState());
		} else {
			// Captures the whole text run between a '>' and the next '<' that contains the quoted
			// query. With users "<b>Anna</b><b>Joanna</b>" and query "ann", the matches are "Anna"
			// and "Joanna", joined as "Anna | Joanna".
			String regex = ">([^<>]*?" + Pattern.quote(highlight) + "[^<>]*?)<";
			StringBuilder data = new StringBuilder();
			final Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			final Matcher matcher = pattern.matcher(users);
			while (matcher.find()) {
				if (!TextUtils.isEmpty(data)) {
					data.append(" | ");
				}
				data.append(matcher.group(1));
				bindMode |= flagUsers;
			}
			styledTitle = new SpannableString(data);
		}
		// Only the first occurrence gets the red span: in "Anna | Joanna" for "ann" it covers
		// indexes 0 to 3.
		if (bindMode > 0) {
			String title = styledTitle.toString();
			int index = title.toLowerCase().indexOf(highlight.toLowerCase());
			if (index >= 0) {
				styledTitle.setSpan(new ForegroundColorSpan(Color.RED), index, index + highlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return bindMode > 0;
	}

	/**
	 * Sets the moderator and derives checked from it, so passing null also clears the checked
	 * state.
	 */
	public void setModerator(String moderator) {
		this.moderator = moderator;
		checked = moderator != null;
	}

	/**
	 * Each link-type change method calls setFlags(1) only when the base call reports a change; an
	 * edit that changes nothing leaves the flags alone.
	 */
	@Override
	public boolean addLinkType(int type) {
		boolean result = super.addLinkType(type);
		if (result) {
			setFlags(1);
		}
		return result;
	}

	@Override
	public boolean removeLinkType(int type) {
		boolean result = super.removeLinkType(type);
		if (result) {
			setFlags(1);
		}
		return result;
	}

	@Override
	public boolean setLinkTypes(int type) {
		boolean result = super.setLinkTypes(type);
		if (result) {
			setFlags(1);
		}
		return result;
	}

	/**
	 * Holds the complaint row views, any of which may be null when the layout lacks the id. Text
	 * scale is applied to all of them except the icon and groupNameView.
	 */
	static class ComplaintViewHolder extends RemoteAppHolder {
		private ImageView icon;
		private TextView complaintsView;
		private TextView packNameView;
		private TextView groupNameView;
		private TextView appNameView;
		private TextView flagsView;
		private TextView commentView;

		ComplaintViewHolder(View root) {
			super(root);
			icon = (ImageView) root.findViewById(R.id.app_icon);
			complaintsView = (TextView) root.findViewById(R.id.complaints);
			packNameView = (TextView) root.findViewById(R.id.pack_name);
			groupNameView = (TextView) root.findViewById(R.id.group_name);
			appNameView = (TextView) root.findViewById(R.id.app_name);
			flagsView = (TextView) root.findViewById(R.id.flags);
			commentView = (TextView) root.findViewById(R.id.comment);

			applyTextScale(complaintsView);
			applyTextScale(packNameView);
			applyTextScale(appNameView);
			applyTextScale(flagsView);
			applyTextScale(commentView);
		}
	}
}
