/*
 * Checks MainApplication's push handling through the OneSignal object: the setup left after
 * startup, what opening a notification starts, and how a notification delivered in front is shown.
 * deliver() and open() call the handlers the application registered, as the push service would.
 */
package com.example.mybet.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.example.mybet.R
import com.example.mybet.SplashScreen
import com.onesignal.OneSignal
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)

    /**
     * Title and body are built from the id, so shown text can be matched back to each
     * notification.
     */
    private fun push(id: String, data: JSONObject?) = OneSignal.Notification(id, "Title $id", "Body $id", data)

    @Test
    fun setsUpPushAtStart() {
        assertTrue(app is MainApplication)
        assertEquals(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.logLevel)
        assertTrue(OneSignal.requiresUserPrivacyConsent && OneSignal.userConsent)
        assertEquals("test-app-id", OneSignal.appId)
        assertEquals(
            "com.example.mybet.APPsit68132f8c5eb9ed55d132fd47.sit68132f8c5eb9ed55d132fd47",
            OneSignal.tags["app_package"]
        )
        assertNotNull(OneSignal.openedHandler)
        assertNotNull(OneSignal.foregroundHandler)
        assertNotNull(notifications.getNotificationChannel("default_channel"))
    }

    @Test
    fun openingANotificationWithAUrlOpensTheBrowser() {
        OneSignal.open(push("1", JSONObject().put("url", "https://promo.example/today")))
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Uri.parse("https://promo.example/today"), browser.data)
        // Only NEW_TASK is set, which a start from the application context, outside any activity,
        // needs.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, browser.flags)
        // A url that no installed app opens leaves the app running.
        shadowOf(app).checkActivities(true)
        OneSignal.open(push("1", JSONObject().put("url", "promo.example/today")))
    }

    @Test
    fun openingANotificationWithoutAUrlStartsTheSplash() {
        // No data, data without a url, and an empty url must all count as having no url.
        for (data in listOf(null, JSONObject().put("promo", "x"), JSONObject().put("url", ""))) {
            OneSignal.open(push("2", data))
            // The splash start is posted to the main looper, so nothing starts until it is idled.
            assertNull(shadowOf(app).nextStartedActivity)
            shadowOf(Looper.getMainLooper()).idle()
            val splash = shadowOf(app).nextStartedActivity
            assertEquals(SplashScreen::class.java.name, splash.component!!.className)
            assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK, splash.flags)
        }
    }

    @Test
    fun showsANotificationInFrontAndReplacesItById() {
        val event = OneSignal.deliver(push("abc", null))
        assertTrue(event.completed)
        // The posted id is the hashCode of the OneSignal id, so a second delivery with the same id
        // replaces the first instead of adding one.
        val shown = shadowOf(notifications).getNotification("abc".hashCode())
        assertEquals("default_channel", shown.channelId)
        assertEquals("Title abc", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Body abc", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(R.mipmap.ic_launcher, shown.smallIcon.resId)

        OneSignal.deliver(OneSignal.Notification("abc", "Again", "Later", null))
        assertEquals(1, shadowOf(notifications).size())
        assertEquals("Again", shadowOf(notifications).getNotification("abc".hashCode()).extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }
}
