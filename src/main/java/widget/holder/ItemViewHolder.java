/*
 * Looks up a list row's five child views once, so later binding reads fields instead of searching
 * the view tree.
 */
package widget.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the child views of a list row, looked up once.
 */
public final class ItemViewHolder {

    public final TextView primaryText;

    public final TextView secondaryText;

    public final ImageView thumbnail;

    public final ImageView badge;

    public final ImageView checkbox;

    /**
     * Each field holds whatever findViewById returns, which is null when the row lacks that id.
     */
    public ItemViewHolder(final View row) {
        this.primaryText = row.findViewById(android.R.id.text1);
        this.secondaryText = row.findViewById(android.R.id.text2);
        this.thumbnail = row.findViewById(android.R.id.icon1);
        this.badge = row.findViewById(android.R.id.icon2);
        this.checkbox = row.findViewById(2131230810);
    }
}
