/*
 * A menu row with an optional icon and a numeric badge. The menu action id is stored in the
 * inherited count and doubles as the stable id. bindHolder shows or hides the icon and counter
 * from the stored state. setBadgeCount and setDisabled report whether anything changed, so a
 * caller can redraw only when needed.
 */
package ru.pelnetia.app4pda.items;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import com.readystatesoftware.viewbadger.BadgeView;

import ru.pelnetia.app4pda.R;

public class BadgeItem extends ListItem {
    /**
     * -1 means no badge. bindHolder hides the counter for any negative value and shows it for 0 or
     * more.
     */
    private int badgeCount = -1;
    private int iconRes;
    private boolean disabled;
    private boolean hidden = false;

    public BadgeItem(String title, int menuAction, int iconRes) {
        // The title is parsed as HTML, so markup in it is rendered.
        setTitle(Html.fromHtml(title));
        setCount(menuAction);
        this.iconRes = iconRes;
    }

    @Override
    public CharSequence getLabel() {
        return "";
    }

    @Override
    public long getStableId() {
        // The menu action passed to the constructor is returned as the stable id.
        return super.getCount();
    }

    @Override
    protected ListItem.ItemHolder createHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public void bindHolder(ItemHolder holder) {
        // A null holder is skipped entirely, including the superclass binding.
        if (holder != null) {
            super.bindHolder(holder);
            if (holder instanceof ViewHolder) {
                ViewHolder viewHolder = (ViewHolder)holder;
                if (viewHolder.iconView != null) {
                    // A resource id of 0 or less hides the icon view.
                    if (iconRes > 0) {
                        viewHolder.iconView.setImageResource(iconRes);
                        viewHolder.iconView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.iconView.setVisibility(View.GONE);
                    }
                    // Disabling only changes the icon's enabled state; the row itself is left as
                    // is.
                    viewHolder.iconView.setEnabled(!disabled);
                }
                if (viewHolder.counterView != null) {
                    if (badgeCount >= 0) {
                        viewHolder.counterView.setText(String.valueOf(badgeCount));
                        viewHolder.counterView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.counterView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    public boolean setBadgeCount(int count) {
        boolean result;
        // The assignment inside the condition stores the comparison result. The method returns
        // true only when the count actually changed.
        if (result = (badgeCount != count)) {
            badgeCount = count;
        }
        return result;
    }

    public boolean setDisabled(boolean disabled) {
        boolean result;
        if (result = (this.disabled != disabled)) {
            this.disabled = disabled;
        }
        return result;
    }

    @Override
    public int getViewType() {
        // 22 keeps this row type apart from header (23), divider (24) and linker (27) rows.
        return 22;
    }

    public void setHidden(boolean hidden) {
        // bindHolder does not read this flag. It is only stored for callers.
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    @Override
    public int getLayoutRes(Context context) {
        return R.layout.list_item_menu_list;
    }

    @Override
    public int getExtraLayout(Context context) {
        return 0;
    }

    static class ViewHolder extends ItemHolder {
        private ImageView iconView;
        private BadgeView counterView;

        public ViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            counterView = (BadgeView) itemView.findViewById(R.id.counter);
        }
    }
}
