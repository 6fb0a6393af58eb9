/*
 * Extends the remote app row with a rank badge. The caller sets the current and previous rank,
 * readJson adds the creation date, and bindHolder shows the change in rankView.
 */
package ru.pelnetia.app4pda.items;

import android.graphics.Color;
import android.view.View;

import java.util.Date;

import org.apache.http.util.TextUtils;
import org.json.JSONObject;

import ru.pelnetia.app4pda.R;

public class RankChangeItem extends RemoteApp {
	private int currentRank;
	private int previousRank;
	private Date date;
	private float density;

	@Override
	public void bindHolder(ItemHolder holder) {
		super.bindHolder(holder);
		if (holder instanceof RemoteAppHolder) {
			if (density == 0) {
				density = holder.getContext().getResources().getDisplayMetrics().density;
			}
			RemoteAppHolder rch = (RemoteAppHolder) holder;
			if (rch.rankView != null) {
				String newRank = null;
				// Rank 0 marks a new entry in green. A higher current rank shows an up triangle
				// and the difference in green, e.g. current 5 and previous 2 give "▲ 3", and a
				// lower one shows a down triangle in red. Equal ranks leave the text null, so the
				// view is hidden.
				if (currentRank == 0) {
					newRank = holder.getContext().getString(R.string.new_app);
					rch.rankView.setTextColor(holder.getContext().getResources().getColor(R.color.text_green));
				} else if (currentRank != previousRank) {
					if (currentRank > previousRank) {
						newRank = "\u25B2" + " " + (Math.abs(currentRank - previousRank));
						rch.rankView.setTextColor(holder.getContext().getResources().getColor(R.color.text_green));
					} else {
						newRank = "\u25BC" + " " + (Math.abs(currentRank - previousRank));
						rch.rankView.setTextColor(Color.RED);
					}
				}
				rch.rankView.setText(newRank);
				rch.rankView.setVisibility(TextUtils.isEmpty(newRank) ? View.GONE : View.VISIBLE);
			}
		}
	}

	@Override
	public boolean readJson(JSONObject jsonObject) {
		boolean result = super.readJson(jsonObject);
		if (jsonObject != null) {
			// A missing "date_create" gives 0 and so a date at the epoch.
			date = new Date(jsonObject.optLong("date_create"));
		}
		return result;
	}

	public Date getDate() {
		return date;
	}

	public void setCurrentRank(int currentRank) {
		this.currentRank = currentRank;
	}

	public void setPreviousRank(int previousRank) {
		this.previousRank = previousRank;
	}
}
