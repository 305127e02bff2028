package menus;

/** AppCompat's MenuItemImpl. */
public interface MenuEntry {
}
