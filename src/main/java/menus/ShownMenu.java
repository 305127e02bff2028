package menus;

/** AppCompat CascadingMenuPopup's CascadingMenuInfo: a menu that is showing. */
public class ShownMenu {
    public MenuModel menu;
}
