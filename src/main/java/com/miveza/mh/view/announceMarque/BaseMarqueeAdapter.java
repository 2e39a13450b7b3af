/*
 * Base adapter for endless marquees. Subclasses supply only textOf, and each bound row is handed
 * to the callback with its raw position and the text of the wrapped item.
 */
package com.miveza.mh.view.announceMarque;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/** An endless marquee over a list: position n shows item n % size. */
public abstract class BaseMarqueeAdapter<T> extends RecyclerView.Adapter<MarqueeHolder> {
    private final List<T> list;
    private final int layoutId;
    private final MarqueeCallBack<String> callBack;

    protected BaseMarqueeAdapter(List<T> list, int layoutId, MarqueeCallBack<String> callBack) {
        this.list = list;
        this.layoutId = layoutId;
        this.callBack = callBack;
    }

    /** The text an item shows. */
    protected abstract String textOf(T item);

    @Override
    public MarqueeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MarqueeHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(MarqueeHolder holder, int position) {
        // The position wraps around the list. For example, with 3 items, position 7 shows item 1.
        callBack.convert(position, holder, textOf(list.get(position % list.size())));
    }

    @Override
    public int getItemCount() {
        // An empty or null list reports 0 rows, so onBindViewHolder never divides by a zero size.
        // Otherwise the huge count lets the marquee scroll without end.
        return list == null || list.isEmpty() ? 0 : Integer.MAX_VALUE;
    }
}
