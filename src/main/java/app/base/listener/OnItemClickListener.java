package app.base.listener;

import android.view.View;

/** Told when the item at {@code position} of a list is clicked. */
public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
