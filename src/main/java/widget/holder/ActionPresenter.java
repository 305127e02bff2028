package widget.holder;

import menus.MenuModel;
import menus.PresenterCallback;

/** AppCompat's ActionMenuPresenter: its menu and the callback it reports to. */
public class ActionPresenter {
    public MenuModel menu;
    public PresenterCallback callback;
}
