package com.miveza.mh.dialog

import android.app.Dialog
import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView

/** The update offer: the new version's title and notes, an update button and (unless forced) a cancel button. */
class DialogUpdate(
    context: Context,
    title: String,
    info: String?,
    private val link: String?,
    force: Boolean,
    private val listener: OnUpdateListener,
) : Dialog(context) {
    fun interface OnUpdateListener {
        fun onUpdate(link: String)
    }

    @JvmField val updateButton: TextView

    init {
        setCancelable(!force)
        updateButton = TextView(context).apply {
            text = "立即更新"
            setOnClickListener { if (!link.isNullOrBlank()) listener.onUpdate(link) }
        }
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = title })
            addView(TextView(context).apply { text = info.orEmpty() })
            addView(updateButton)
            if (!force) addView(TextView(context).apply { text = "以后再说"; setOnClickListener { dismiss() } })
        })
    }
}
