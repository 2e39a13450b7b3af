/*
 * A text view with only the (context, attributes) constructor, which is the one layout inflation
 * calls.
 */
package com.miveza.mh.view.announceMarque;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** One marquee item's text. */
public class MarqueeTextView extends AppCompatTextView {
    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
