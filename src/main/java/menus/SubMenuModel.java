package menus;

/** AppCompat's SubMenuBuilder: a menu opened from an item of its parent. */
public abstract class SubMenuModel implements MenuModel {
    public MenuModel parentMenu;
}
