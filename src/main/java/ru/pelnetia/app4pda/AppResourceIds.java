package ru.pelnetia.app4pda;

/**
 * Styleables read by the views and dialogs: appcompat's MenuItem (MenuItemsDialog) and ActionBar
 * (CustomMenuView), and the app's ExtRecyclerView (list dividers and the row status bar).
 */
public final class AppResourceIds {

    public static final class MenuItemStyleables {
        public static final int[] MenuItem = R.styleable.MenuItem;
        public static final int[] ActionBar = R.styleable.ActionBar;
        public static final int[] ExtRecyclerView = R.styleable.ExtRecyclerView;
    }
}
