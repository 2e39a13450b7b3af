package com.miveza.mh.view.announceMarque;

/** Binds one marquee item: its endless position, its row and its text. */
public interface MarqueeCallBack<T> {
    void convert(int position, MarqueeHolder adapterCallBack, T item);
}
