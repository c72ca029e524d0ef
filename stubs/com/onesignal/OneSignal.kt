// Stand-in for the OneSignal push SDK and its push service, which can't be had here: it keeps
// what the app sets, gives the device a player id, and hands notifications to the app's handlers.
// Only the members that the app calls; deliver() and open() play the push service's part.
package com.onesignal

import android.content.Context
import org.json.JSONObject
import java.util.UUID

object OneSignal {
    enum class LOG_LEVEL { NONE, VERBOSE }

    class Notification(
        val notificationId: String,
        val title: String?,
        val body: String?,
        val additionalData: JSONObject?
    )

    class OpenedResult(val notification: Notification)

    class ReceivedEvent(val notification: Notification) {
        var completed = false
            private set

        /**
         * The argument is ignored: this stub only records the call, while the SDK's complete shows
         * the given notification, or none when it is null.
         */
        fun complete(notification: Notification?) {
            completed = true
        }
    }

    class DeviceState(val userId: String?)

    fun interface NotificationOpenedHandler {
        fun notificationOpened(result: OpenedResult)
    }

    fun interface NotificationWillShowInForegroundHandler {
        fun notificationWillShowInForeground(event: ReceivedEvent)
    }

    var logLevel = LOG_LEVEL.NONE
        private set
    var requiresUserPrivacyConsent = false
        private set
    var userConsent = false
        private set
    var appId: String? = null
        private set
    val tags = mutableMapOf<String, String>()
    private var context: Context? = null
    private var userId: String? = null
    var openedHandler: NotificationOpenedHandler? = null
        private set
    var foregroundHandler: NotificationWillShowInForegroundHandler? = null
        private set

    /**
     * The visual level is ignored here; in the SDK it sets which log messages also appear on
     * screen as alerts.
     */
    fun setLogLevel(logLevel: LOG_LEVEL, visualLogLevel: LOG_LEVEL) {
        this.logLevel = logLevel
    }

    fun setRequiresUserPrivacyConsent(required: Boolean) {
        requiresUserPrivacyConsent = required
    }

    fun initWithContext(context: Context) {
        this.context = context.applicationContext
        register()
    }

    fun setAppId(appId: String) {
        this.appId = appId
        register()
    }

    fun sendTag(key: String, value: String) {
        tags[key] = value
    }

    fun provideUserConsent(consent: Boolean) {
        userConsent = consent
        register()
    }

    fun setNotificationOpenedHandler(handler: NotificationOpenedHandler?) {
        openedHandler = handler
    }

    fun setNotificationWillShowInForegroundHandler(handler: NotificationWillShowInForegroundHandler?) {
        foregroundHandler = handler
    }

    /** Null until the SDK is initialised; the user id stays null until the device is registered. */
    fun getDeviceState(): DeviceState? = context?.let { DeviceState(userId) }

    // The device registers once it has a context and an app id, and consent where it is required.
    private fun register() {
        if (userId == null && context != null && appId != null && (userConsent || !requiresUserPrivacyConsent)) {
            userId = UUID.randomUUID().toString()
        }
    }

    /** The push service delivers a notification while the app is in front. */
    fun deliver(notification: Notification): ReceivedEvent =
        ReceivedEvent(notification).also { foregroundHandler?.notificationWillShowInForeground(it) }

    /** The user opens a notification. */
    fun open(notification: Notification) {
        openedHandler?.notificationOpened(OpenedResult(notification))
    }
}
