/*
 * Row holder for the marquee adapters. Its helpers look up the child by id on every call, so an id
 * that names no view of the expected type makes them fail or return null.
 */
package com.miveza.mh.view.announceMarque;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** A marquee row. */
public class MarqueeHolder extends RecyclerView.ViewHolder {
    public MarqueeHolder(View itemView) {
        super(itemView);
    }

    public void setText(int viewId, CharSequence text) {
        ((TextView) itemView.findViewById(viewId)).setText(text);
    }

    public MarqueeTextView getMarquee(int viewId) {
        return itemView.findViewById(viewId);
    }
}
