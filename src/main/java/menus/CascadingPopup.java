package menus;

import android.os.Handler;

import java.util.ArrayList;

/** AppCompat's CascadingMenuPopup: the menus showing and the handler of its hover callbacks. */
public class CascadingPopup {
    public Handler hoverHandler;
    public final ArrayList showingMenus = new ArrayList();
}
