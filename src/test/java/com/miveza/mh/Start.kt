package com.miveza.mh

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.miveza.mh.stub.BusinessApiServer
import com.miveza.mh.ui.SplashActivity
import imstub.ImServer
import modules.base.lib.core.http.ApiEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The program's start (run by `./start`, not by the test suite): starts the server replacements on this machine,
 * launches the app as Android does, and prints the screens it shows until the splash moves on.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        ImServer.start(18080, 18081).use { im ->
            val api = BusinessApiServer.start(im.baseUrl())
            ApiEnvironment.Holder.INSTANCE.baseUrl = api.baseUrl()
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            show(splash)
            var next = shadowOf(splash).nextStartedActivity
            for (i in 0 until 100) {
                if (next != null) break
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(20)
                // The countdown ends with the skip button shown: the user taps it to go on.
                if (splash.binding.tvSkip.isShown) splash.binding.tvSkip.performClick()
                next = shadowOf(splash).nextStartedActivity
            }
            if (next != null) show(Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get())
            api.close()
        }
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.isShown && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
