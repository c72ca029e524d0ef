/*
 * Drives MainSubActivity under Robolectric by calling its WebView's callbacks by hand and checks
 * what follows: the settings and loader, the notification permission flow, the back confirmation,
 * URL routing, error reload, file picking and the JavaScript bridge. Each test builds a fresh
 * activity through launch(), and visit() fakes page visits.
 */
package com.example.mybet

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.KeyEvent
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Button
import com.onesignal.OneSignal
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class MainSubActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val startUrl = app.getString(R.string.start_url)
    private val urlDefault = startUrl.substringBefore("?app")

    /**
     * Clears the started-activity queue after setup, so each test's nextStartedActivity sees only
     * starts it caused.
     */
    private fun launch(): MainSubActivity = Robolectric.buildActivity(
        MainSubActivity::class.java,
        Intent(app, MainSubActivity::class.java).putExtra("GET_URL", startUrl)
    ).setup().get().also { shadowOf(app).clearNextStartedActivities() }

    private fun MainSubActivity.webView(): WebView = findViewById(R.id.myWebView)

    private fun MainSubActivity.visit(url: String) {
        webView().loadUrl(url)
        // Robolectric's loadUrl only records the URL and runs no page callbacks. The title
        // callback is therefore fired by hand, and the routing checks below follow it.
        shadowOf(webView()).webChromeClient.onReceivedTitle(webView(), "title")
    }

    @Test
    fun showsThePageWithLoaderWhileLoading() {
        val webView = launch().webView()
        val settings = webView.settings
        assertTrue(settings.javaScriptEnabled && settings.loadWithOverviewMode && settings.useWideViewPort)
        assertTrue(settings.domStorageEnabled && settings.allowFileAccess && settings.supportZoom())
        assertTrue(settings.userAgentString.endsWith(" Mobile"))
        assertEquals(startUrl, shadowOf(webView).lastLoadedUrl)

        val chrome = shadowOf(webView).webChromeClient
        // Progress below 100 shows the loader and 100 hides the same dialog, so it is fetched once
        // and kept.
        chrome.onProgressChanged(webView, 40)
        val loader = ShadowDialog.getLatestDialog()
        assertTrue(loader.isShowing)
        chrome.onProgressChanged(webView, 100)
        assertFalse(loader.isShowing)
    }

    @Test
    fun printsPlayerIdOfTheRegisteredDevice() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // The real stream is restored in finally, so a throwing launch cannot leave System.out
        // captured for later tests.
        System.setOut(PrintStream(out, true))
        try {
            launch()
        } finally {
            System.setOut(stdout)
        }
        // The !! calls also fail the test if startup did not meet the stub's conditions for giving
        // a player id.
        assertTrue(out.toString().contains("OneSignal Player ID: ${OneSignal.getDeviceState()!!.userId!!}"))
    }

    @Test
    fun asksForNotificationsAndSendsADeniedUserToSettings() {
        val granted = launch()
        var request = shadowOf(granted).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        granted.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(ShadowLog.getLogsForTag("Permission").any { it.msg == "Notification permission granted!" })

        val denied = launch()
        request = shadowOf(denied).lastRequestedPermission
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // Runs posted work so the dialog that follows the denial is showing before it is fetched.
        shadowOf(denied.mainLooper).idle()
        val settingsDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertFalse(shadowOf(settingsDialog).isCancelable)
        // A full back press, down then up, must leave the non-cancelable dialog open; only its
        // positive button leads on, to the app's details page in settings.
        settingsDialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        settingsDialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(settingsDialog.isShowing)
        settingsDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(denied.mainLooper).idle()
        val settings = shadowOf(denied).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:com.example.mybet"), settings.data)
    }

    @Test
    fun explainsBeforeAskingAgainWhenARationaleIsDue() {
        // With a rationale due, launch must not request at once: the explaining dialog comes
        // first, and its positive button makes the request.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        val activity = launch()
        assertNull(shadowOf(activity).lastRequestedPermission)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(activity.mainLooper).idle()
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
    }

    @Test
    fun backAsksBeforeLeaving() {
        val activity = launch()
        activity.onBackPressed()
        val stay = ShadowAlertDialog.getLatestAlertDialog()
        // The back dialog has its own layout, so its buttons are found by id; No closes it and
        // keeps the activity.
        stay.findViewById<Button>(R.id.btn_no).performClick()
        assertFalse(stay.isShowing)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<Button>(R.id.btn_yes).performClick()
        // Leaving destroys the WebView as well as finishing.
        assertTrue(shadowOf(activity.webView()).wasDestroyCalled())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun routesPagesByTheirUrl() {
        val activity = launch()
        val started = shadowOf(activity)
        val webView = shadowOf(activity.webView())

        // This pay page goes to the peer2pay app's Play Store listing, and the WebView is put back
        // on the start URL.
        activity.visit("https://pay.example/peer2pay")
        assertEquals("https://play.google.com/store/apps/details?id=com.snocko.peer2pay", started.nextStartedActivity.dataString)
        assertEquals(startUrl, webView.lastLoadedUrl)

        activity.visit("$urlDefault/redirect?to=game")
        assertNull(started.nextStartedActivity)
        // An outside game URL opens PlaySubActivity with that URL and the base URL. The main
        // WebView returns to the start URL.
        activity.visit("https://games.example/play/7")
        val play = started.nextStartedActivity
        assertEquals(PlaySubActivity::class.java.name, play.component!!.className)
        assertEquals("https://games.example/play/7", play.getStringExtra("EXTRA_URL"))
        assertEquals(urlDefault, play.getStringExtra("DEFAULT_URL"))
        assertEquals(startUrl, webView.lastLoadedUrl)

        activity.visit("$urlDefault/casino/live")
        activity.visit("https://line.me/ti/p/support")
        val chat = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, chat.action)
        assertEquals("https://line.me/ti/p/support", chat.dataString)
        // A chat link opens elsewhere through ACTION_VIEW, and the WebView stays on the last site
        // page.
        assertEquals("$urlDefault/casino/live", webView.lastLoadedUrl)

        activity.visit("tg:resolve?domain=mybet_support")
        // A tg:resolve link is rewritten to the matching t.me address before opening.
        assertEquals("https://t.me/mybet_support", started.nextStartedActivity.dataString)
        assertEquals("$urlDefault/casino/live", webView.lastLoadedUrl)
    }

    @Test
    fun gamePageFinishesWhenItReturnsToTheSite() {
        val main = launch()
        main.visit("$urlDefault/redirect?to=game")
        main.visit("https://games.example/play/7")
        // Built from the very intent the main screen started, so the extras are those
        // MainSubActivity put in.
        val game = Robolectric.buildActivity(PlaySubActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val webView: WebView = game.findViewById(R.id.myWebView)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertEquals("https://games.example/play/7", shadowOf(webView).lastLoadedUrl)

        val client = shadowOf(webView).webViewClient
        // Another game page keeps the screen; only a URL starting with the base URL finishes it.
        client.onPageStarted(webView, "https://games.example/play/8", null)
        assertFalse(game.isFinishing)
        client.onPageStarted(webView, "$urlDefault/casino", null)
        assertTrue(game.isFinishing)
    }

    @Test
    fun reloadsTheStartUrlOnlyOnA502() {
        val activity = launch()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient
        fun reply(code: Int) = WebResourceResponse("text/html", "utf-8", code, "error $code", null, null)
        webView.loadUrl("$urlDefault/sport")
        // A 404 leaves the current page; only a 502 swaps it for the start URL.
        client.onReceivedHttpError(webView, null, reply(404))
        assertEquals("$urlDefault/sport", shadowOf(webView).lastLoadedUrl)
        client.onReceivedHttpError(webView, null, reply(502))
        assertEquals(startUrl, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun uploadsPickedFilesToThePage() {
        val activity = launch()
        val chrome = shadowOf(activity.webView()).webChromeClient
        // Starts non-null so the later assertNull proves the callback got null on cancel.
        var answer: Array<Uri>? = emptyArray()
        chrome.onShowFileChooser(activity.webView(), { answer = it }, null)
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("*/*", pick.type)
        // Two picked files arrive as ClipData items, as a multiple selection does, and both reach
        // the page in order.
        val files = ClipData.newRawUri("", Uri.parse("content://files/1"))
        files.addItem(ClipData.Item(Uri.parse("content://files/2")))
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().apply { clipData = files })
        assertArrayEquals(arrayOf(Uri.parse("content://files/1"), Uri.parse("content://files/2")), answer)

        chrome.onShowFileChooser(activity.webView(), { answer = it }, null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(answer)
    }

    @Test
    fun closeWindowRestartsTheAppAtTheStartUrl() {
        val activity = launch()
        activity.visit("$urlDefault/slot")
        // The page-side name of the bridge is AndroidInterface; its method is called directly, as
        // page script would.
        val bridge = shadowOf(activity.webView()).getJavascriptInterface("AndroidInterface") as MainSubActivity.WebAppInterfaceInWebView
        bridge.onEventFromWebsite("OPEN_MENU")
        assertNull(shadowOf(activity).nextStartedActivity)
        bridge.onEventFromWebsite("CLOSE_WINDOW")
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(MainSubActivity::class.java.name, restart.component!!.className)
        assertEquals(startUrl, restart.getStringExtra("GET_URL"))
        // NEW_TASK with CLEAR_TASK empties the task, so the restarted screen is the only one left.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
    }
}
