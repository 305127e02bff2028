package app.archive;

import app.upload.core.ServiceAdapter;

import menus.MenuEntry;
import menus.MenuModel;
import menus.ShownMenu;

/** AppCompat CascadingMenuPopup's delayed hover runnable: closes the menu shown after this one, then opens the item's submenu. */
public final class SubmenuOpener implements Runnable {
    public final ServiceAdapter listener;
    public final ShownMenu next;
    public final MenuEntry item;
    public final MenuModel menu;

    public SubmenuOpener(ServiceAdapter listener, ShownMenu next, MenuEntry item, MenuModel menu) {
        this.listener = listener;
        this.next = next;
        this.item = item;
        this.menu = menu;
    }

    @Override
    public void run() {
        if (next != null) {
            next.menu.close(false);
        }
        menu.performItemAction(item, 4);
    }
}
