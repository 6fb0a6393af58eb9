/*
 * Represents a fixed, non-interactive list entry that shows a label and, for some holders, an
 * icon. An http link, or a positive count2 together with the package name, decides the item's
 * title key, level and value. With neither, those are null or 0. bindHolder fills the info text
 * and then asks addHolder to load the icon when the holder carries flag 16.
 */
package ru.pelnetia.app4pda.items;

import android.content.Context;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.icon.ImageFetcher;

public class StaticItem extends ListItem implements ExtendedNode, PackageOwner {

	private int count2;
	private CharSequence title2;
	private String packageName;
	private String link;

	protected StaticItem(Parcel in) {
		super(in);
        title2 = in.readString();
        packageName = in.readString();
        link = in.readString();
        count2 = in.readInt();
	}

	public StaticItem(CharSequence title) {
		this.title2 = title;
	}

	@Override
	public String getTitle() {
		return isLinkUrl() ? link : count2 > 0 ? getPackageName() + "_" + count2 : null;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public int getLevel() {
		return isLinkUrl() ? 3 : count2 > 0 ? 4 : 0;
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
	public Object getValue() {
		return isLinkUrl() ? link : count2 > 0 ? getPackageName() : null;
	}

	@Override
	public CharSequence getLabel() {
		return title2;
	}

	@Override
	protected boolean isSelectable() {
		return false;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public ItemHolder createHolder(View view) {
		return new StaticItemHolder(view);
	}

	public void setCount2(int count) {
		this.count2 = count;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	@Override
	public void bindHolder(ItemHolder holder) {
		super.bindHolder(holder);
		if (holder != null && holder instanceof StaticItemHolder) {
			StaticItemHolder h = (StaticItemHolder) holder;
			if (h.info != null) {
				h.info.setText(getLabel());
			}
			addHolder(h);
		}
	}

	@Override
	void setHolderAlpha(ItemHolder holder, float alpha) {
		// The requested alpha is replaced by 1, so static rows are never dimmed.
		super.setHolderAlpha(holder, 1f);
	}

	protected boolean canLoadIcon(StaticItemHolder holder) {
		return holder.hasFlag(16);
	}

	@Override
	public int getViewType() {
		return 29;
	}

	public void setLink(String link) {
		// Flag 16 is raised only when the link actually changes.
		if (this.link == null || !this.link.equals(link)) {
			this.link = link;
			setFlags(16);
		}
	}

	protected void addHolder(StaticItemHolder holder) {
		if (holder.icon != null) {
			if (canLoadIcon(holder)) {
				ImageFetcher.getInstance(holder.getContext()).loadImage(this, holder.icon, null);
			}
		}
	}

	public boolean isLinkUrl() {
		return link != null && link.startsWith("http://");
	}

	@Override
	public int getLayoutRes(Context context) {
		return R.layout.list_item_new_static;
	}

	@Override
	public int getExtraLayout(Context context) {
		return 0;
	}

	@Override
	public String getPackageName() {
		return packageName;
	}

	@Override
	public boolean hasPackageName() {
		return !TextUtils.isEmpty(packageName);
	}

	@Override
	public int getIconVersion() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		super.writeToParcel(parcel, i);
        // The label is written as a plain string, so any styling spans are dropped, and title2
        // must be non-null. The reading constructor expects this field order.
        parcel.writeString(title2.toString());
        parcel.writeString(packageName);
        parcel.writeString(link);
        parcel.writeInt(count2);
	}

	public static class StaticItemHolder extends ItemHolder {

		private TextView info;
		private ImageView icon;

		/**
		 * Either view may be absent from the layout; bindHolder and addHolder skip a null one.
		 */
		StaticItemHolder(View view) {
			super(view);
			info = (TextView) view.findViewById(R.id.info);
			icon = (ImageView) view.findViewById(R.id.icon);
		}
	}


    public final static Creator<StaticItem> CREATOR =
            new Creator<StaticItem>() {
                public StaticItem createFromParcel(Parcel source) {
                    return new StaticItem(source);
                }

                public StaticItem[] newArray(int size) {
                    return new StaticItem[size];
                }
            };

}
