package com.miveza.mh.ui

import android.app.Dialog
import androidx.appcompat.app.AppCompatActivity

/** The app's main screen, reached from the splash. */
class MainActivity : AppCompatActivity() {
    /** The update dialog while an update downloads; its observer closes it when the download ends. */
    @JvmField
    var downloadDialog: Dialog? = null
}
