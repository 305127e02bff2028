package waveform;

import app.render.MediaItemList;

import java.util.List;

/** Stand-in for media3-transformer's EditedMediaItemSequence (not served): edited items played one after another. */
public final class ItemSequence {
    public final List items;

    public ItemSequence(MediaItemList list) {
        this.items = list.items;
    }
}
