/*
 * Declares two hooks, each given a menu and one of its items.
 */
package widget.holder;

import menus.MenuEntry;
import menus.MenuModel;

/** AppCompat's MenuItemHoverListener. */
public interface HoverListener {
    void postDelayedCallback(MenuModel menu, MenuEntry item);

    void cancelCallbacks(MenuModel menu, MenuEntry item);
}
