/*
 * Stand-in for the older MenuDrawer release's manager class, which no registry serves: it hands
 * every call on to MenuDrawer 3.0.6 attached behind the activity's window on the left.
 */
package net.simonvt.widget;

import android.app.Activity;
import android.view.View;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

public class MenuDrawerManager {
    private final MenuDrawer menuDrawer;

    /** dragMode is MenuDrawer's MENU_DRAG_CONTENT (0) or MENU_DRAG_WINDOW (1). */
    public MenuDrawerManager(Activity activity, int dragMode) {
        menuDrawer = MenuDrawer.attach(activity, MenuDrawer.Type.BEHIND, Position.LEFT, dragMode);
    }

    public void setContentView(int layoutResId) {
        menuDrawer.setContentView(layoutResId);
    }

    public void setMenuView(int layoutResId) {
        menuDrawer.setMenuView(layoutResId);
    }

    public View getMenuView() {
        return menuDrawer.getMenuView();
    }

    public MenuDrawer getMenuDrawer() {
        return menuDrawer;
    }

    public boolean isMenuVisible() {
        return menuDrawer.isMenuVisible();
    }

    public void openMenu() {
        menuDrawer.openMenu();
    }

    public void closeMenu() {
        menuDrawer.closeMenu();
    }

    public void toggleMenu() {
        menuDrawer.toggleMenu();
    }

    public void setActiveView(View view) {
        menuDrawer.setActiveView(view);
    }
}
