/*
 * Shows only a FavoriteView for the collection given in the "collectionId" extra, which reads as 0
 * when absent. Taps go to BloggerCollectClickListener. The listener is given this activity, whose
 * liked and collectionId fields are public.
 */
package com.miveza.mh.ui.community

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.miveza.mh.view.FavoriteView
import f.k.a.u.listeners.BloggerCollectClickListener

/** A blogger's collection (extra "collectionId"), which the user can like and unlike. */
class BloggerCollectActivity : AppCompatActivity() {
    @JvmField var liked = false
    @JvmField var collectionId = 0
    lateinit var favoriteView: FavoriteView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        collectionId = intent.getIntExtra("collectionId", 0)
        favoriteView = FavoriteView(this).apply { setOnClickListener(BloggerCollectClickListener(this@BloggerCollectActivity)) }
        setContentView(LinearLayout(this).apply { addView(favoriteView) })
    }
}
