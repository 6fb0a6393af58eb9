/*
 * Models an application listed from the server as a package list row. readJson fills the extra
 * text, the links-blocked flag, the complaint count and the install, removal and download
 * counters. getLabel turns these and inherited data into an HTML detail text, and bindHolder dims
 * the row by state. The chosen layouts depend on the UI layout preference. Only the extra text and
 * the blocked flag are added to the parent's parcel data.
 */
package ru.pelnetia.app4pda.items;

import android.content.Context;
import android.os.Parcel;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.PrefHelper;

public class RemoteApp extends PackageItem {

	private String extra;
	private boolean linksBlocked;
	private int complaints;

    private int installed;
    private int removed;
    private int downloaded;

	public RemoteApp() {
	}

	protected RemoteApp(Parcel in) {
		super(in);
		setExtra(in.readString());
		setLinksBlocked(in.readInt() == 1);
	}

    @Override
    public boolean isTrialable() {
        // Always true here, because isMarketOnly returns false.
        return !isMarketOnly();
    }

    @Override
    public boolean isMarketOnly() {
		return false;
    }

    @Override
	public CharSequence getLabel() {
        StringBuilder sb = new StringBuilder();

        if (hasPackageName()) {
            // The package name links to its Google Play details page. Each later line appears only
            // when its value exists, and the date lines also need a time above 0.
            sb.append("<b>Имя пакета</b> : <a href='")
                    .append("https://play.google.com/store/apps/details?id=").append(getPackageName()).append("'>").append(getPackageName())
                    .append("</a><br>");
        }
        sb.append("<b>Имя приложения</b> : ").append(getTitleText()).append("<br>");

        if (getGroupName() != null && getGroupName().length() > 0) {
            sb.append("<b>Категория</b> : ").append(getGroupName()).append("<br>");
        }

        if (getVersion() != null) {
            sb.append("<b>Версия на форуме</b> : ").append(getVersion()).append("<br>");
        }
        if (getForumUpdate() != null && getForumUpdate().getTime() > 0) {
            sb.append("<b>Дата на форуме </b> : ").append(new SimpleDateFormat("dd.MM.yyyy").format(getForumUpdate())).append("<br>");
        }
        if (getUpdateDate() != null && getUpdateDate().getTime() > 0) {
            sb.append("<b>Дата обновления</b> : ").append(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(getUpdateDate())).append("<br>");
        }
        if (getPostUpdate() != null && getPostUpdate().getTime() > 0) {
            sb.append("<b>Дата обновления шапки</b> : ").append(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(getPostUpdate())).append("<br>");
        }
        if (hasCount()) {
            sb.append("<b>Связь</b> : ").append(getCount()).append(" (").append(getLinkSummary()).append(")").append("<br>");
        }

        // The counters default to -1 when absent from the JSON, and the statistics line needs all
        // three above 0. For installed 5, removed 0 and downloaded 9, the line is left out.
        if (installed > 0 && removed > 0 && downloaded > 0) {
            sb.append("<b>Статистика</b> : ")
                    .append("<b>I</b>").append(installed)
                    .append(" <b>R</b>").append(removed)
                    .append(" <b>D</b>").append(downloaded).append("<br>");
        }

        return Html.fromHtml(sb.toString());
	}

    @Override
	protected boolean isSelectable() {
		return false;
	}

	@Override
	public ItemHolder createHolder(View view) {
		return new RemoteAppHolder(view);
	}

	@Override
	public void bindHolder(ItemHolder holder) {
		super.bindHolder(holder);
		if (holder != null && holder instanceof RemoteAppHolder) {
			// Disabled rows get alpha 0.3, enabled rows with blocked links get 0.5, and the rest
			// get 1.
			setHolderAlpha(holder, !isEnabled() ? 0.3F : isLinksBlocked() ? 0.5F : 1);
		}
	}

	@Override
	public boolean readJson(JSONObject jResult) {
		boolean changed = super.readJson(jResult);
		if (jResult != null) {
			extra = jResult.optString("extra");
			// links_blocked counts as blocked only when it equals 1; a missing key gives 0.
			linksBlocked = jResult.optInt("links_blocked") == 1;
			complaints = jResult.optInt("complaints");
			installed = jResult.optInt("installed", -1);
			removed = jResult.optInt("removed", -1);
			downloaded = jResult.optInt("downloaded", -1);
		}
		return changed;
	}

	@Override
	public int getViewType() {
		return 3;
	}

	public String getExtra() {
		return extra;
	}

	public boolean isLinksBlocked() {
		return linksBlocked;
	}

	public int getComplaints() {
		return complaints;
	}

	@Override
	public boolean applyUpdateFields(SoftwareInfo p) {
		boolean changed = super.applyUpdateFields(p);
		// The |= operator keeps the parent's change result while still applying the extra text.
		changed |= setExtra(p.getExtra());
		return changed;
	}

	@Override
	public int getLayoutRes(Context context) {
		// Preference value 0 selects the classic row layout, and any other value, such as 2,
		// selects the extendable layout. The extra layout exists only for value 1.
		return PrefHelper.getInstance(context).getUiLayout() == 0 ? R.layout.list_item_remote_app : R.layout.list_item_new_extendable;
	}

	@Override
	public int getExtraLayout(Context context) {
		return PrefHelper.getInstance(context).getUiLayout() == 1 ? R.layout.list_item_new_ext_remote_app : 0;
	}

	public boolean setExtra(String extra) {
		boolean changed = false;
		// Reports a change whenever the stored extra is null, even if the new value is also null.
		// Equal strings report no change.
		if (this.extra == null || !this.extra.equals(extra)) {
			changed = true;
			this.extra = extra;
		}
		return changed;
	}

	public void setLinksBlocked(boolean linksBlocked) {
		this.linksBlocked = linksBlocked;
	}

	@Override
	public int getLatestVersion() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		super.writeToParcel(parcel, i);
		// Written after the parent's fields in the order the parcel constructor reads them, with
		// the blocked flag stored as 1 or 0.
		parcel.writeString(getExtra());
		parcel.writeInt(isLinksBlocked() ? 1 : 0);
	}

	public static class RemoteAppHolder extends PackageViewHolder {
		TextView rankView;

		RemoteAppHolder(View view) {
			super(view);
			rankView = (TextView) view.findViewById(R.id.rank);
		}
	}


	// Parcelable

	public final static Creator<RemoteApp> CREATOR =
			new Creator<RemoteApp>() {
				public RemoteApp createFromParcel(Parcel source) {
					return new RemoteApp(source);
				}

				public RemoteApp[] newArray(int size) {
					return new RemoteApp[size];
				}
			};

}
