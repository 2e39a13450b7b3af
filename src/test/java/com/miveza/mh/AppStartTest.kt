package com.miveza.mh

import androidx.test.core.app.ApplicationProvider
import com.miveza.mh.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun applicationStartsAndLauncherResumes() {
        assertTrue(ApplicationProvider.getApplicationContext<android.content.Context>() is App)
        // The app's start initialized the IM SDK (its settings point at this machine; no server is needed to start).
        assertTrue(app.bootstrap.BootstrapDelegate.isInitialized())
        Robolectric.buildActivity(SplashActivity::class.java).setup().use { controller ->
            assertEquals(androidx.lifecycle.Lifecycle.State.RESUMED, controller.get().lifecycle.currentState)
        }
    }
}
