/*
 * A non-clickable menu header row. The icon resource id is stored in the inherited count next to
 * the title, and the row is drawn with the menu header layout as view type 23.
 */
package ru.pelnetia.app4pda.items;

import android.content.Context;

import ru.pelnetia.app4pda.R;

public class HeaderItem extends ListItem {
    public HeaderItem(int iconRes, String title) {
        setCount(iconRes);
        setTitle(title);
    }

    @Override
    public CharSequence getLabel() {
        return "";
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public int getViewType() {
        return 23;
    }

    @Override
    public int getLayoutRes(Context context) {
        return R.layout.list_item_menu_header;
    }

    @Override
    public int getExtraLayout(Context context) {
        return 0;
    }
}
