package com.example.mybet.notification

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.example.mybet.R
import com.example.mybet.SplashScreen
import com.onesignal.OneSignal
import java.util.Properties
import org.json.JSONObject

class MainApplication : Application() {

    companion object {
        // Read from onesignal.properties among the app's Java resources.
        private var ONESIGNAL_APP_ID: String = Properties().apply {
            MainApplication::class.java.getResourceAsStream("/onesignal.properties")?.use { load(it) }
        }.getProperty("ONE_SIGNAL_APP_ID", "default_value")
    }

    override fun onCreate() {
        super.onCreate()

        // Logging set to help debug issues, remove before releasing your app.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE)

        // Set privacy consent requirement
        OneSignal.setRequiresUserPrivacyConsent(true)

        // OneSignal Initialization
        OneSignal.initWithContext(this)
        OneSignal.setAppId(ONESIGNAL_APP_ID)
        Log.w("OneSignal","APP_ID com.example.mybet.APPsit68132f8c5eb9ed55d132fd47.sit68132f8c5eb9ed55d132fd47")
        OneSignal.sendTag("app_package", "com.example.mybet.APPsit68132f8c5eb9ed55d132fd47.sit68132f8c5eb9ed55d132fd47")

        // Consent is required before init and granted here, after the app ID is set.
        OneSignal.provideUserConsent(true)

        // Notification opened handler
        val application = this
        OneSignal.setNotificationOpenedHandler { result ->
            val data: JSONObject? = result.notification.additionalData
            // Null when the payload has no extra data or no "url" key; the null fallback keeps a
            // missing key from becoming a string.
            val url: String? = data?.optString("url", null)
            Log.w("result.notification", "url $url")

            // Treats a null and an empty URL alike and opens the app instead of the browser.
            if (url.isNullOrEmpty()) {
                // No URL, launch SplashScreen activity
                Handler(Looper.getMainLooper()).post {
                    try {
                        val intent = Intent(application.applicationContext, SplashScreen::class.java)
                        // The Application context is not an Activity, so starting an activity from
                        // it needs FLAG_ACTIVITY_NEW_TASK; REORDER_TO_FRONT brings an existing
                        // SplashScreen forward instead of stacking another.
                        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK
                        application.startActivity(intent)
                    } catch (e: Exception) {
                        Log.e("OneSignal", "Failed to open SplashScreen", e)
                    }
                }
            } else {
                // URL exists, launch browser intent
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                try {
                    application.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Log.e("OneSignal", "No app opens $url", e)
                }
            }
        }

        // The channel that the foreground handler posts to; Android 8+ shows nothing on a missing one.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("default_channel", "การแจ้งเตือน", NotificationManager.IMPORTANCE_HIGH)
        )

        // Show Notification in Foreground
        OneSignal.setNotificationWillShowInForegroundHandler { event ->
            val notification = event.notification
            // notify() takes an int, so the string ID is hashed; the same OneSignal ID always
            // gives the same int and replaces its earlier notification.
            val notificationId = notification.notificationId.hashCode() // Use notificationId as unique ID

            // Update/Replace existing notification
            val builder = NotificationCompat.Builder(application, "default_channel")
                .setSmallIcon(R.mipmap.ic_launcher) // Default app icon
                .setLargeIcon(BitmapFactory.decodeResource(application.resources, R.mipmap.ic_launcher)) // Large app icon
                .setContentTitle(notification.title)
                .setContentText(notification.body)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // Show on lock screen
                .setPriority(NotificationCompat.PRIORITY_HIGH) // High priority to show in foreground

            val notificationManager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(notificationId, builder.build()) // Replace if same ID exists

            event.complete(notification)
        }
    }
}
