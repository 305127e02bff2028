package app.render;

import java.util.ArrayList;

/** Stand-in for media3-transformer's EditedMediaItemSequence.Builder (not served): the edited items, in play order. */
public final class MediaItemList {
    public final ArrayList items;

    public MediaItemList(ArrayList items) {
        this.items = items;
    }
}
