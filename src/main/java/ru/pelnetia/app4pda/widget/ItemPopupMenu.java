package ru.pelnetia.app4pda.widget;

import android.content.Context;
import android.support.v7.internal.view.menu.MenuBuilder;
import android.support.v7.internal.view.menu.MenuPopupHelper;
import android.view.Menu;
import android.view.View;

/**
 * Popup menu of a list row's actions, anchored to the row's "more" button. Unlike PopupMenu it
 * shows the items' icons. Each item handles its own click through its OnMenuItemClickListener.
 */
public class ItemPopupMenu {
    private final MenuBuilder menu;
    private final MenuPopupHelper popupHelper;

    public ItemPopupMenu(Context context, View anchor) {
        menu = new MenuBuilder(context);
        popupHelper = new MenuPopupHelper(context, menu, anchor);
        popupHelper.setForceShowIcon(true);
    }

    public Menu getMenu() {
        return menu;
    }

    public void show() {
        // An empty menu has nothing to show.
        if (menu.hasVisibleItems()) {
            popupHelper.show();
        }
    }
}
