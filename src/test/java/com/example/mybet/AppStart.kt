/*
 * Follows the app's chain of starts. Each intent's activity is built and set up, and its WebView
 * URL is printed if it has one. The main looper then moves two seconds forward so delayed starts
 * fire, and the next started activity becomes the next intent.
 */
package com.example.mybet

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Not a test: starts the app in Robolectric as a phone's launcher does (`mvn test -Dtest=AppStart`)
 * and prints each activity that comes up and the page that its WebView loads.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // The walk stops when nothing more was started or the next intent names no component, such
        // as an ACTION_VIEW meant for another app.
        while (intent?.component != null) {
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            println("Activity: ${activity.javaClass.simpleName}")
            activity.findViewById<WebView?>(R.id.myWebView)?.let { println("  WebView loaded: ${shadowOf(it).lastLoadedUrl}") }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            intent = shadowOf(app).nextStartedActivity
        }
    }
}
