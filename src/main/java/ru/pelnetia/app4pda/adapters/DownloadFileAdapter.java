/*
 * Fills rows of an AdapterView list with downloadable files, reusing one inflated layout per row
 * through a tag holder. Colors come from the theme at construction. Each row is tinted by whether
 * the entry's signature, minimum SDK or CPU ABI flags fit, with a caption naming the required
 * Android version and ABI. A shared click listener on each row's open button gets the row position
 * from the button's tag.
 */
package ru.pelnetia.app4pda.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.items.AppItem;
import ru.pelnetia.app4pda.items.Downloadable;
import ru.pelnetia.app4pda.util.AbiUtils;
import ru.pelnetia.app4pda.util.AppUtils;

public class DownloadFileAdapter extends BaseAdapter {
    private List<Downloadable> items;
    private Context context;
    private int wrongSignColor;
    private int wrongArchColor;
    private int primaryTextColor;
    private View.OnClickListener clickListener;
    /**
     * Compared with each entry's end value, and the open button is hidden for entries whose end
     * value equals it.
     */
    private int filterId;
    /**
     * CPU ABI bitmask from PrefHelper, read once. An entry fits when its flags share at least one
     * bit with it.
     */
    private final int flagMask;

    public DownloadFileAdapter(Context context, List<Downloadable> items, int filterId) {
        this.context = context;
        this.items = items;
        this.filterId = filterId;
        flagMask = PrefHelper.getCpuAbiFlags();
        // Theme attributes are read on API 11 and above. Otherwise, or when an attribute is
        // missing, black, red and blue are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Resources.Theme theme = context.getTheme();
            final TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary, R.attr.wrongArchColor, R.attr.wrongSignColor});
            primaryTextColor = a.getColor(0, Color.BLACK);
            wrongArchColor = a.getColor(1, Color.RED);
            wrongSignColor = a.getColor(2, Color.BLUE);
            a.recycle();
        } else {
            primaryTextColor = Color.BLACK;
            wrongArchColor = Color.RED;
            wrongSignColor = Color.BLUE;
        }
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return getEntry(i);
    }

    public Downloadable getEntry(int i) {
        return items.get(i);
    }

    /**
     * Row ids are just the positions.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileViewHolder views;
        if (convertView != null) {
            views = (FileViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_download_file, parent, false);
            views = new FileViewHolder();
            views.openButton = (ImageView) convertView.findViewById(R.id.open_post);
            // The listener is set only when a row is inflated, so setClickListener must be called
            // before the first getView. Recycled rows keep the listener they were created with.
            views.openButton.setOnClickListener(clickListener);
            views.nameView = (TextView) convertView.findViewById(R.id.name);
            views.fileNameView = (TextView) convertView.findViewById(R.id.filename);
            views.downloadCountView = (TextView) convertView.findViewById(R.id.downloadCount);
            views.sizeView = (TextView) convertView.findViewById(R.id.size);
            views.flagsView = (TextView) convertView.findViewById(R.id.flags);
            convertView.setTag(views);
        }
        bindView(position, views);
        return convertView;
    }

    private void bindView(int position, FileViewHolder views) {
        try {
            // 0 means no start icon. It becomes a check mark for signature status 1, or a market
            // icon for AppItem entries.
            int iconResult = 0;
            Downloadable entry = getEntry(position);
            String fileName = entry.getSubtitle(), name = entry.getAppName(), size = entry.getSize();
            String downloadCount = entry.getDownloadCount();
            int color = primaryTextColor;
            if (!TextUtils.isEmpty(name)) {
                if (entry.hasSignatureStatus(1))
                    iconResult = R.drawable.ic_check;
                if (entry.hasSignatureStatus(0))
                    color = wrongSignColor;
                // A device SDK below the entry's minimum, or ABI flags with no bit in flagMask,
                // overrides the signature color and turns the row wrongArchColor.
                if (Build.VERSION.SDK_INT < entry.getMinSdk() || (entry.getFlags() > 0 && (entry.getFlags() & flagMask) == 0)) {
                    color = wrongArchColor;
                }
                // The caption reads like "Android <version> (<abi label>)", with each part present
                // only when its value is above 0, and it is parsed as HTML.
                if (entry.getMinSdk() > 0 || entry.getFlags() > 0) {
                    StringBuilder sb = new StringBuilder();
                    if (entry.getMinSdk() > 0)
                        sb.append("Android ").append(AppUtils.getAndroidVersionName(entry.getMinSdk()));
                    if (entry.getFlags() > 0)
                        sb.append(" (").append(AbiUtils.abiLabel(entry.getFlags())).append(")");
                    views.flagsView.setText(Html.fromHtml(sb.toString()));
                    views.flagsView.setVisibility(View.VISIBLE);
                } else {
                    views.flagsView.setVisibility(View.GONE);
                }
                views.nameView.setText(name + " " + entry.getVersionName());
                views.nameView.setTextColor(color);
                views.fileNameView.setText(fileName);
                views.fileNameView.setVisibility(View.VISIBLE);
            } else {
                String text1 = entry.getAppName();
                if (!TextUtils.isEmpty(text1)) {
                    views.nameView.setText(text1);
                    if (!TextUtils.isEmpty(fileName)) {
                        views.fileNameView.setText(fileName);
                        views.fileNameView.setVisibility(View.VISIBLE);
                    } else {
                        views.fileNameView.setVisibility(View.GONE);
                    }
                } else {
                    // With no app name, the file name moves into the title and the subtitle line
                    // is hidden.
                    views.nameView.setText(fileName);
                    views.fileNameView.setVisibility(View.GONE);
                }
                views.nameView.setTextColor(color);
                views.flagsView.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(downloadCount)) {
                views.downloadCountView.setText(context.getString(R.string.downloads_count, downloadCount));
                views.downloadCountView.setVisibility(View.VISIBLE);
            } else {
                views.downloadCountView.setVisibility(View.GONE);
            }
            if (size != null) {
                views.sizeView.setText(size);
                views.sizeView.setVisibility(View.VISIBLE);
            } else {
                views.sizeView.setVisibility(View.GONE);
            }
            // AppItem entries show the market icon, no strike-through and the primary color,
            // overriding the check icon and any warning color set above.
            if (entry instanceof AppItem) {
                iconResult = R.drawable.ic_market_color;
                views.nameView.setPaintFlags(views.nameView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                views.nameView.setTextColor(primaryTextColor);
            }
            // Relative drawables on API 17 and above put the icon at the start side, which flips
            // in right-to-left layouts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                views.nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(iconResult, 0, 0, 0);
            } else {
                views.nameView.setCompoundDrawablesWithIntrinsicBounds(iconResult, 0, 0, 0);
            }
            // The button shows only when the entry's end value is positive and differs from
            // filterId. The position in its tag lets the shared listener find the entry through
            // getEntry.
            views.openButton.setVisibility(entry.getEndValue() > 0 && entry.getEndValue() != filterId ? View.VISIBLE : View.GONE);
            views.openButton.setTag(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private class FileViewHolder {
        ImageView openButton;
        TextView nameView;
        TextView fileNameView;
        TextView downloadCountView;
        TextView sizeView;
        TextView flagsView;
    }
}
