/*
 * Stand-in for the dsq helper library (org.dsq.library, not served): a text view whose compound
 * drawable is set at a given size.
 */
package org.dsq.library.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ShapeTextView extends AppCompatTextView {

    public ShapeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Puts {@code drawable}, sized {@code width} x {@code height}, on one side: 0 left, 1 top,
     * 2 right, 3 bottom. The other sides are cleared.
     */
    public void setDrawable(int direction, Drawable drawable, int width, int height) {
        if (drawable != null) drawable.setBounds(0, 0, width, height);
        Drawable[] sides = new Drawable[4];
        sides[direction] = drawable;
        setCompoundDrawables(sides[0], sides[1], sides[2], sides[3]);
    }
}
