/*
 * Tests the version check, first from the edit-profile screen and then from the main screen,
 * against the business API replacement. Between steps, setVersion changes the version, download
 * URL and notes the server offers. An older or equal version only raises the up-to-date toast. A
 * newer one opens updateDialog, whose button downloads the package into update.apk in the cache
 * directory and starts a view intent for it. waitFor drives the main looper while the check and
 * the download run off it.
 */
package com.miveza.mh.ui

import android.content.Intent
import android.os.Looper
import com.miveza.mh.stub.BusinessApiServer
import com.miveza.mh.ui.mine.activity.EditUserInfoActivity
import modules.base.lib.core.http.ApiEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    /**
     * A fresh server for each test, and the base URL is set before any screen is built.
     */
    private val api = BusinessApiServer.start("http://127.0.0.1:0").also { ApiEnvironment.Holder.INSTANCE.baseUrl = it.baseUrl() }

    @After
    fun tearDown() = api.close()

    /**
     * The looper is idled between polls so responses posted to the main thread are handled; after
     * 5 seconds assertTrue fails the test.
     */
    private fun waitFor(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        var done = check()
        while (!done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); done = check()
        }
        assertTrue(done)
    }

    @Test
    fun newerVersionIsOfferedDownloadedAndOpened() {
        // 0.10.1 is older than the installed 1.0.0 although its digits, run together, are more.
        api.setVersion("0.10.1", api.baseUrl() + "/download/app.apk", "")
        val activity = Robolectric.buildActivity(EditUserInfoActivity::class.java).setup().get()
        // Each tap sends a new check to the server.
        activity.checkVersion.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
        assertEquals(null, activity.updateDialog)
        // Clearing the toast means the next wait passes only on a toast raised by the next check.
        ShadowToast.reset()

        // An equal version must also count as up to date.
        api.setVersion("1.0.0", api.baseUrl() + "/download/app.apk", "")
        activity.checkVersion.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "已是最新版本" }

        // 1.0.1 is newer than the installed 1.0.0, so this check offers the update.
        api.setVersion("1.0.1", api.baseUrl() + "/download/app.apk", "fixes")
        activity.checkVersion.performClick()
        waitFor { activity.updateDialog != null }
        // The progress dialog already exists but stays hidden until the download starts.
        assertFalse(activity.progressDialog!!.isShowing)
        activity.updateDialog!!.updateButton.performClick()
        var opened: Intent? = null
        waitFor { opened = shadowOf(activity).nextStartedActivity; opened != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        assertFalse(activity.updateDialog!!.isShowing)
        // The file holds the body the server serves for 1.0.1, so the download wrote the server's
        // package to this path.
        assertEquals("package 1.0.1", java.io.File(activity.cacheDir, "update.apk").readText())

        // The main screen offers it at its start; its download closes the dialog and opens the file.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The server still offers 1.0.1, so the main screen's own check at start shows
        // downloadDialog.
        waitFor { main.downloadDialog?.isShowing == true }
        (main.downloadDialog as com.miveza.mh.dialog.DialogUpdate).updateButton.performClick()
        waitFor { main.downloadDialog?.isShowing == false }
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)
    }
}
