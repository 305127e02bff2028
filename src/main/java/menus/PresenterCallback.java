/*
 * Declares two callbacks through which menu state changes are reported.
 */
package menus;

/** AppCompat's MenuPresenter.Callback. */
public interface PresenterCallback {
    void handleStateChange(MenuModel menu, boolean allMenusAreClosing);

    boolean canRemove(MenuModel menu);
}
