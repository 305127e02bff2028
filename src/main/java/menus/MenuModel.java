/*
 * Declares menu operations: reaching the root menu, closing, and running items.
 */
package menus;

/** AppCompat's MenuBuilder. */
public interface MenuModel {
    MenuModel getRootMenu();

    void close(boolean allMenusAreClosing);

    boolean performItemAction(MenuEntry item, int flags);
}
