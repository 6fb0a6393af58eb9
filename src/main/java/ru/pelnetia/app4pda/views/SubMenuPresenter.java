/*
 * Action-menu presenter that shows submenus as popups anchored to the tapped item's button.
 * onSubMenuSelected finds that button and builds a MenuPopupHelper. It then posts a runnable to
 * the menu view, so the popup opens after the current click is handled. The runnable switches the
 * menu mode and shows the popup only if the view is still attached to a window.
 */
package ru.pelnetia.app4pda.views;

import android.content.Context;
import android.support.v7.internal.view.menu.MenuPopupHelper;
import android.support.v7.internal.view.menu.MenuView;
import android.support.v7.internal.view.menu.SubMenuBuilder;
import android.support.v7.widget.ActionMenuPresenter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ru.pelnetia.app4pda.backup.PrefHelper;

public class SubMenuPresenter extends ActionMenuPresenter {
    private final PrefHelper prefHelper;
    private ShowSubMenuRunnable showSubMenuRunnable;

    public SubMenuPresenter(final Context context) {
        super(context);
        prefHelper = PrefHelper.getInstance(context);
    }


    /**
     * Linear scan of the menu view's direct children, matched by item identity; returns null when
     * there is no menu view or no child for the item, and the popup then gets no anchor.
     */
    private View findMenuItemView(MenuItem item) {
        final ViewGroup parent = (ViewGroup) mMenuView;
        if (parent == null) return null;

        final int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = parent.getChildAt(i);
            if (child instanceof MenuView.ItemView &&
                    ((MenuView.ItemView) child).getItemData() == item) {
                return child;
            }
        }
        return null;
    }

    @Override
    public boolean onSubMenuSelected(SubMenuBuilder subMenu) {
        View anchorView = findMenuItemView(subMenu.getItem());
        MenuPopupHelper popupHelper = new MenuPopupHelper(mContext, subMenu, anchorView);
        showSubMenuRunnable = new ShowSubMenuRunnable(popupHelper);
        ((View) mMenuView).post(showSubMenuRunnable);
        return false;
    }

    @Override
    public void updateMenuView(boolean cleared) {
        super.updateMenuView(cleared);
    }

    private class ShowSubMenuRunnable implements Runnable {
        private MenuPopupHelper popupHelper;

        public ShowSubMenuRunnable(final MenuPopupHelper popupHelper) {
            this.popupHelper = popupHelper;
        }

        @Override
        public void run() {
            mMenu.changeMenuMode();

            final View menuView = (View) mMenuView;
            // A popup needs an attached window; without a window token it is not shown.
            if (menuView != null && menuView.getWindowToken() != null && popupHelper.tryShow()) {
                // The popup was shown.
            }

            // The reference is dropped once the runnable has run.
            showSubMenuRunnable = null;
        }
    }
}
