/*
 * Adds an install date and an installed flag to a RemoteApp. Both values come either from the JSON
 * keys "install_date" and "installed" or from a Parcel, where they follow the base fields. When
 * the flag is set, the item cannot be selected and its holder's extra view shows the installed
 * label. Otherwise that view is hidden. Items report view type 4 and bind through
 * PackageViewHolder.
 */
package ru.pelnetia.app4pda.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.util.Date;

import org.json.JSONObject;

import ru.pelnetia.app4pda.R;

public class InstalledPackageItem extends RemoteApp
{
	private boolean installed2;
	private Date installDate;

	public InstalledPackageItem()
	{
	}

	protected InstalledPackageItem(Parcel source)
	{
		super(source);
		setInstallDate(new Date(source.readLong()));
		// Any int other than 1 reads as not installed; writeToParcel writes only 1 or 0.
		installed2 = source.readInt() == 1;
	}

	@Override
	public ItemHolder createHolder(View v)
	{
		return new PackageViewHolder(v);
	}

	public Date getInstallDate()
	{
		return installDate;
	}

	public boolean isInstalled()
	{
		return installed2;
	}

	@Override
	protected boolean isSelectable()
	{
		return !installed2;
	}

	public void setInstallDate(Date installDate)
	{
		this.installDate = installDate;
	}

	@Override
	public String describe()
	{
		return hasPackageName() ? getPackageName() + ":"+ getCount() : super.describe();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Appended after all base fields; the parcel constructor reads them last, in this order.
		super.writeToParcel(dest, flags);
		dest.writeLong(getInstallDate().getTime());
		dest.writeInt(installed2 ? 1 : 0);
	}

	@Override
	public boolean readJson(JSONObject o)
	{
		boolean changed = super.readJson(o);

		if (o != null)
		{
			// A missing key gives optLong's 0, so the date becomes the epoch rather than null.
			installDate = new Date(o.optLong("install_date"));
			// A missing or non-1 "installed" value clears the flag. Neither field affects the
			// returned change result.
			installed2 = o.optInt("installed") == 1;
		}

		return changed;
	}

	@Override
	public void bindHolder(ItemHolder itemHolder)
	{
		super.bindHolder(itemHolder);
		if (itemHolder != null && itemHolder instanceof PackageViewHolder)
		{
			PackageViewHolder holder = (PackageViewHolder) itemHolder;
			if (holder.extraView != null)
			{
				holder.extraView.setText(R.string.installed);
				// The label text is set on every bind, so a recycled view shows it only when this
				// item is installed.
				holder.extraView.setVisibility(installed2 ? View.VISIBLE : View.GONE);
			}
		}
	}

	@Override
	public int getViewType()
	{
		return 4;
	}

	public static final Parcelable.Creator<InstalledPackageItem> CREATOR = new Parcelable.Creator<InstalledPackageItem>()
	{
		@Override
		public InstalledPackageItem createFromParcel(Parcel parcel)
		{
			return new InstalledPackageItem(parcel);
		}

		@Override
		public InstalledPackageItem[] newArray(int len)
		{
			return new InstalledPackageItem[len];
		}
	};
}
