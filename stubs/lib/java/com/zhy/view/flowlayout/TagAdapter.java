/* Stand-in for the flow layout library (com.zhy.view.flowlayout, not served): the tags and their views. */
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.List;

public abstract class TagAdapter<T> {
    protected final List<T> tagDatas;

    public TagAdapter(List<T> datas) {
        this.tagDatas = datas;
    }

    public int getCount() {
        return tagDatas == null ? 0 : tagDatas.size();
    }

    public T getItem(int position) {
        return tagDatas.get(position);
    }

    /** The view of tag {@code position} in {@code parent}. */
    public abstract View getView(FlowLayout parent, int position, T t);
}
