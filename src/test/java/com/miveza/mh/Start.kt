package com.miveza.mh

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.miveza.mh.ui.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The program's start (run by `./start`, not by the test suite): launches the app and prints the shown screen. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("== ${activity.javaClass.simpleName}")
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.isShown && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
