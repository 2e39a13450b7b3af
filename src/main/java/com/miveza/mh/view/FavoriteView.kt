package com.miveza.mh.view

import android.content.Context
import androidx.appcompat.widget.AppCompatTextView

/** The like button: "已喜欢" while liked, "喜欢" otherwise. */
class FavoriteView(context: Context) : AppCompatTextView(context) {
    init {
        setFavorite(false)
    }

    fun setFavorite(liked: Boolean) {
        isSelected = liked
        text = if (liked) "已喜欢" else "喜欢"
    }
}
