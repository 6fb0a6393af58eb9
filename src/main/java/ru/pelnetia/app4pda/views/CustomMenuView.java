/*
 * A LinearLayout hosting an ActionMenuView driven by a SubMenuPresenter, with a bottom-bar form
 * picked by view id. Constructors create the presenter and menu view. setMenus stores the fragment
 * and primary menu, then binds it, which attaches the presenter and rebuilds the item views.
 * Clicks on plain items go to the fragment's onOptionsItemSelected, and clicks on items with
 * submenus open a popup. setSecondMenu plus setVisibleSecondMenu swap between two menus by
 * rebinding.
 */
package ru.pelnetia.app4pda.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.internal.view.menu.MenuBuilder;
import android.support.v7.internal.view.menu.SubMenuBuilder;
import android.support.v7.widget.ActionMenuPresenter;
import android.support.v7.widget.ActionMenuView;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ru.pelnetia.app4pda.AppResourceIds;
import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.transition.TransitionHelper;

public class CustomMenuView extends LinearLayout implements MenuItem.OnMenuItemClickListener {
    private ActionMenuView menuView;
    private ActionMenuPresenter menuPresenter;
    private boolean bottomBar = false;
    private Fragment fragment;
    /**
     * Height given to the menu view in bottom-bar mode; the context-only constructor leaves it 0,
     * but there bottomBar is also false.
     */
    private int splitHeight;
    private Menu secondMenu;
    private Menu primaryMenu;
    /**
     * The menu the presenter is attached to, kept so a rebind can detach it first.
     */
    private Menu boundMenu;

    public CustomMenuView(final Context context) {
        super(context);
        initMenuView();
    }

    public CustomMenuView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        splitHeight = (int) getResources().getDimension(R.dimen.split_height);
        // Only the view with id frame_bottom_menu becomes a bottom bar, taking its background from
        // the ActionBar backgroundSplit attribute.
        if (getId() == R.id.frame_bottom_menu) {
            TypedArray a = context.obtainStyledAttributes(attrs, AppResourceIds.MenuItemStyleables.ActionBar);
            bottomBar = true;
            Drawable bkg = a.getDrawable(R.styleable.ActionBar_backgroundSplit);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                this.setBackground(bkg);
            } else {
                this.setBackgroundDrawable(bkg);
            }
            a.recycle();
        }
        initMenuView();
    }

    /**
     * A full-screen width limit, an unlimited item count and no reserved overflow slot let the
     * presenter show as many items as fit as buttons. The empty MenuBuilder gives the presenter a
     * menu to start with until bindMenu supplies the real one.
     */
    private void initMenuView() {
        if (!isInEditMode()) {
            Context c = getContext();
            // Created only once per view.
            if (menuPresenter == null) {
                menuPresenter = new SubMenuPresenter(c);

            }

            menuPresenter.setWidthLimit(c.getResources().getDisplayMetrics().widthPixels, true);
            menuPresenter.setItemLimit(Integer.MAX_VALUE);
            MenuBuilder menu = new MenuBuilder(c);
            menuPresenter.initForMenu(c, menu);

            menuView = (ActionMenuView) menuPresenter.getMenuView(this);
            menuPresenter.setReserveOverflow(false);
            if (bottomBar)
                this.addView(menuView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, splitHeight));
            else
                this.addView(menuView);
        }
    }

    /**
     * Recurses into submenus so nested items also route their clicks to onMenuItemClick.
     */
    private void setListeners(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            menuItem.setOnMenuItemClickListener(this);
            if (menuItem.hasSubMenu()) {
                setListeners(menuItem.getSubMenu());
            }
        }
    }

    /**
     * Needs setMenus to have run, since it reads primaryMenu; it checks only the primary menu even
     * while the second is bound. On Lollipop and later the change is animated.
     */
    public void updateVisibility() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TransitionHelper.beginTransition(this);
        }
        setVisibility(primaryMenu.hasVisibleItems() ? VISIBLE : GONE);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void bindMenu(Menu menu) {
        // Listeners are set before the swap. The old menu is detached so it stops driving the
        // presenter, then updateMenuView(true) rebuilds the buttons for the new one.
        setListeners(menu);
        if (boundMenu != null) {
            ((MenuBuilder) boundMenu).removeMenuPresenter(menuPresenter);
        }
        ((MenuBuilder) menu).addMenuPresenter(menuPresenter);
        boundMenu = menu;
        menuPresenter.updateMenuView(true);
        // A bottom bar hides itself when the bound menu produced no item views and reappears when
        // it has some.
        if (bottomBar) {
            if (menuView.getChildCount() == 0) {
                if (this.getVisibility() == VISIBLE)
                    this.setVisibility(GONE);
            } else {
                if (this.getVisibility() == GONE)
                    this.setVisibility(VISIBLE);
            }
        }
    }

    public void setMenus(Menu menu, Fragment fragment) {
        this.fragment = fragment;
        primaryMenu = menu;
        bindMenu(menu);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        int orientation = newConfig.orientation;
        if (orientation != getOrientation()) {
            splitHeight = (int) getResources().getDimension(R.dimen.split_height);
        }
    }

    @Override
    public boolean onMenuItemClick(final MenuItem menuItem) {
        boolean rc = true;
        // Submenu items are handled here through the presenter and report true; others go to the
        // fragment and report false when there is none.
        if (menuItem.hasSubMenu()) {
            SubMenuBuilder menu = (SubMenuBuilder) menuItem.getSubMenu();
            menuPresenter.onSubMenuSelected(menu);
        } else {
            rc = fragment != null && fragment.onOptionsItemSelected(menuItem);
        }
        return rc;
    }


    @Override
    public void setGravity(final int gravity) {
        super.setGravity(gravity);
    }

    public void setSecondMenu(final Menu secondMenu) {
        this.secondMenu = secondMenu;
    }

    /**
     * Does nothing until a second menu is set; true binds it, false binds the primary menu.
     */
    public void setVisibleSecondMenu(final boolean mode) {
        if (secondMenu != null) {
            bindMenu(mode ? secondMenu : primaryMenu);
        }
    }
}
