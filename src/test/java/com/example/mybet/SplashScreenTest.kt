/*
 * Checks that the manifest's launcher activity is SplashScreen, and that after one second of
 * looper time it has started MainSubActivity with the start URL and is finishing.
 */
package com.example.mybet

import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {
    @Test
    fun launcherOpensTheMainScreenAtTheStartUrl() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        assertTrue(splash is SplashScreen)
        // One second is exactly the splash's 1000 ms delay; idleFor runs tasks that are due up to
        // and including that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val main = shadowOf(splash).nextStartedActivity
        assertEquals(MainSubActivity::class.java.name, main.component!!.className)
        assertEquals(app.getString(R.string.start_url), main.getStringExtra("GET_URL"))
        assertTrue(splash.isFinishing)
    }
}
