/*
 * Shows each License as one text row, inflating the row once and reusing its TextView through a
 * tag holder. The text is the license's summary HTML.
 */
package ru.pelnetia.app4pda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.items.License;

public class LicenseAdapter extends BaseAdapter {
    private final Context context;
    private final List<License> licenses;

    public LicenseAdapter(Context context, List<License> licenses) {
        this.context = context;
        this.licenses = licenses;
    }

    /**
     * The list is held as passed, not copied, so changes to it show on the next refresh.
     */
    @Override
    public int getCount() {
        return licenses.size();
    }

    @Override
    public Object getItem(int i) {
        return getLicense(i);
    }

    public License getLicense(int i) {
        return licenses.get(i);
    }

    /**
     * Every row reports id 0, so ids can't tell rows apart.
     */
    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LicenseViewHolder views;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_license, parent, false);
            views = new LicenseViewHolder(convertView);
            convertView.setTag(views);
        } else {
            views = (LicenseViewHolder) convertView.getTag();
        }
        bindView(position, views);
        return convertView;
    }

    private void bindView(int position, LicenseViewHolder views) {
        License license = getLicense(position);

        // Binding is skipped when the license, holder or text view is missing, which leaves the
        // reused row's previous text.
        if (license != null && views != null && views.textView != null) {
            views.textView.setText(license.getSummaryHtml());
        }
    }

    private class LicenseViewHolder {
        TextView textView;

        /**
         * Looks up the text view once per inflated row, so later binds avoid findViewById.
         */
        LicenseViewHolder(View final_convertView) {
            textView = ((TextView) final_convertView.findViewById(R.id.textView));
        }
    }
}
