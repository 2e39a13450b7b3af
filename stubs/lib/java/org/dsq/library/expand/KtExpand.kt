/*
 * Stand-in for the dsq helper library (org.dsq.library), which no registry serves: own code written
 * from the app's callers, only the members they call.
 */
package org.dsq.library.expand

import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.androidx.lv.base.BaseApplication

/** dp to pixels at the screen's density, rounded. */
fun Int.toPx(): Int = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

/** One of the app's drawables. */
fun getDrawable(id: Int): Drawable = ContextCompat.getDrawable(BaseApplication.getInstance(), id)!!
