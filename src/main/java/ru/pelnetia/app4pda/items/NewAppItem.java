/*
 * A RemoteApp row with a badge driven by an integer status. The status is read from the "new_app"
 * JSON key and written to the parcel after the RemoteApp data. bindHolder shows the badge for
 * positive values, with one text for 1 and another for 2. The extra layout depends on the UI
 * layout preference.
 */
package ru.pelnetia.app4pda.items;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.PrefHelper;

public class NewAppItem extends RemoteApp {

    public static final Parcelable.Creator<NewAppItem> CREATOR = new Parcelable.Creator<NewAppItem>() {
        @Override
        public NewAppItem createFromParcel(Parcel in) {
            return new NewAppItem(in);
        }

        @Override
        public NewAppItem[] newArray(int size) {
            return new NewAppItem[size];
        }
    };

    /**
     * 0 hides the badge, and 1 and 2 select its text; a missing JSON key reads as 0.
     */
    private int newAppStatus;

    public NewAppItem() {

    }

    protected NewAppItem(Parcel in) {
        super(in);
        newAppStatus = in.readInt();
    }

    @Override
    public ItemHolder createHolder(View v) {
        return new NewAppViewHolder(v);
    }

    @Override
    public void bindHolder(ItemHolder holder) {
        super.bindHolder(holder);
        if(holder == null || !(holder instanceof NewAppViewHolder)) return;

        NewAppViewHolder h = (NewAppViewHolder)holder;
        if(h.extraView != null) {
            // Any positive value makes the view visible, but text is set only for 1 and 2.
            h.extraView.setVisibility(newAppStatus > 0 ? View.VISIBLE : View.GONE);
            if(newAppStatus == 1) {
                h.extraView.setText(R.string.new_app);
            } else if(newAppStatus == 2) {
                h.extraView.setText(R.string.no_exist_in_db);
            }
        }
    }

    @Override
    public boolean readJson(JSONObject obj) {
        boolean res = super.readJson(obj);
        if(obj != null) {
            newAppStatus = obj.optInt("new_app");
        }
        return res;
    }

    @Override
    public int getViewType() {
        return 7;
    }

    @Override
    public int getExtraLayout(Context context) {
        // Only UI layout 1 gets the extended layout; every other value returns 0.
        if(PrefHelper.getInstance(context).getUiLayout() == 1) {
            return R.layout.list_item_new_ext_remote_app;
        } else {
            return 0;
        }
    }

    static class NewAppViewHolder extends RemoteAppHolder {
        TextView newAppView;

        NewAppViewHolder(View v) {
            super(v);
            newAppView = (TextView) v.findViewById(R.id.new_app);
        }
    }

    public boolean updateStatus(int status) {
        // Returns false when nothing changes, and a status of 1 is never replaced. For example,
        // starting from 0, updateStatus(2) stores 2 and returns true, then updateStatus(1) stores
        // 1, and every later call returns false.
        if(newAppStatus == status || newAppStatus == 1) {
            return false;
        } else {
            newAppStatus = status;
            return true;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written last, matching the read that follows super(in) in the Parcel constructor.
        dest.writeInt(newAppStatus);
    }

}
