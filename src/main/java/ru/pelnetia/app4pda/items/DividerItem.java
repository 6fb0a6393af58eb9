/*
 * A non-clickable divider row in the menu list. Its weight is kept in the inherited count, and it
 * uses its own layout and view type 24.
 */
package ru.pelnetia.app4pda.items;

import android.content.Context;

import ru.pelnetia.app4pda.R;

public class DividerItem extends ListItem {
    public DividerItem(int weight) {
        setCount(weight);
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
    void setHolderAlpha(ItemHolder holder, float alpha) {
        // Ignores the requested alpha and always draws fully opaque.
        super.setHolderAlpha(holder, 1.0f);
    }

    @Override
    public int getViewType() {
        return 24;
    }

    @Override
    public int getLayoutRes(Context context) {
        return R.layout.list_item_menu_divider;
    }

    @Override
    public int getExtraLayout(Context context) {
        return 0;
    }
}
