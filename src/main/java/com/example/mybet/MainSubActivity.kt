/*
 * Hosts a full-screen WebView that opens the URL passed in the launching intent and sends certain
 * pages elsewhere. Each new page title is checked against URL patterns: some open an external app
 * or store listing, one pattern is counted and hands the next page to PlaySubActivity, and section
 * paths are remembered as the return point. After each hand-off the WebView goes back to the
 * remembered section, or to the start URL. On start it also logs the OneSignal user id and, on
 * Android 13 or later, asks for notification permission, with a dialog leading to the system
 * settings when that permission is refused for good.
 */
package com.example.mybet

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.onesignal.OneSignal

/**
 * Activity whose state lives in the fields below and is changed only from the WebView callbacks
 * set up in webView().
 */
@Suppress("DEPRECATION")
class MainSubActivity : ComponentActivity() {

    private lateinit var myWebViewMain: WebView
    /**
     * Start URL read from the GET_URL extra; every fallback reload returns here when no section
     * has been recorded.
     */
    var url: String = ""
    /**
     * Number of titles seen for "/redirect" URLs since the last hand-off; a non-zero value makes
     * the next non-redirect page open in PlaySubActivity.
     */
    var count = 0
    /**
     * Last visited section page, such as a sport or casino path; stays empty until one is seen and
     * is then preferred over the start URL for reloads.
     */
    private var sectionUrl: String = ""
    /**
     * Start URL cut before "?app", used as the prefix for section matching and passed on as
     * DEFAULT_URL.
     */
    private var urlDefault: String = ""

    companion object {
        private const val REQUEST_CODE_NOTIFICATIONS = 1001
    }

    /**
     * Object exposed to page scripts as "AndroidInterface". Its url, sectionUrl and count are the
     * values passed at construction, so later changes to the activity's fields do not reach it.
     */
    class WebAppInterfaceInWebView(
        private val context: Context,
        private val url: String,
        private val sectionUrl: String,
        private var count: Int
    ) {
        /**
         * When a script sends "CLOSE_WINDOW", starts a fresh MainSubActivity on the same URL in a
         * new, cleared task, which replaces the current one; any other message is ignored.
         */
        @JavascriptInterface
        fun onEventFromWebsite(message: String) {
            count = 0
            val intent = Intent(context, MainSubActivity::class.java).apply {
                putExtra("GET_URL", url)
                this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }

            if (message == "CLOSE_WINDOW") {
                if (count == 0) {
                    Log.w("shouldOpenNewActivity", "Message from JavaScript: $message $count")
                    if (sectionUrl != "") {
                        context.startActivity(intent)
                    } else {
                        context.startActivity(intent)
                    }
                }
            }
        }
    }

    /**
     * Registered as a property initializer so registration happens during construction, before the
     * activity starts, as the Activity Result API requires. A denial with no rationale to show
     * means the user has blocked the request, so only the settings dialog can help.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                Log.d("Permission", "Notification permission granted!")
            } else {
                Log.e("Permission", "Notification permission denied!")
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS
                    )
                ) {
                    showGoToSettingsDialog()
                }
            }
        }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the screen awake for as long as this activity's window is showing.
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main_sub)
        myWebViewMain = findViewById(R.id.myWebView)
        // The WebView must be configured before the permission request opens any dialog over it;
        // webView() also registers the file-picker launcher, which has to happen before the
        // activity starts.
        webView()
        playerId()
        checkAndRequestNotificationPermission()
    }

    /**
     * Replaces the default back action with a yes/no confirmation; only "yes" leaves the screen.
     */
    override fun onBackPressed() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.custom_alert_dialog, null)
        val builder = AlertDialog.Builder(this).setView(dialogView)
        val customDialog = builder.create()
        customDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val btnNo = dialogView.findViewById<Button>(R.id.btn_no)
        val btnYes = dialogView.findViewById<Button>(R.id.btn_yes)
        btnNo.setOnClickListener {
            customDialog.dismiss()
        }
        btnYes.setOnClickListener {
            // The WebView is destroyed before super.onBackPressed() finishes the activity, so it
            // does not outlive the screen.
            myWebViewMain.destroy()
            customDialog.dismiss()

            super.onBackPressed()
        }
        customDialog.show()

    }

    /**
     * Handles only results tagged with REQUEST_CODE_NOTIFICATIONS and just logs them; results from
     * requestPermissionLauncher arrive in its own callback instead.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_CODE_NOTIFICATIONS) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("Permission", "Notification permission granted!")
            } else {
                Log.e("Permission", "Notification permission denied!")
            }
        }
    }

    /**
     * Prints the OneSignal user id when the device state and id are both available, and prints
     * nothing otherwise.
     */
    fun playerId() {
        val playerID = OneSignal.getDeviceState()?.userId
        playerID?.let { println("OneSignal Player ID: $it") }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip this. If
     * permission is missing, an explanation dialog is shown first when the system says a rationale
     * is due; otherwise the system prompt opens directly.
     */
    private fun checkAndRequestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.POST_NOTIFICATIONS
                    )
                ) {
                    showPermissionExplanationDialog()
                } else {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }

    /**
     * Explanation shown before the system prompt; cancelling it leaves the permission unrequested
     * until the next onCreate.
     */
    private fun showPermissionExplanationDialog() {
        AlertDialog.Builder(this).setTitle("ต้องการสิทธิ์แจ้งเตือน")
            .setMessage("แอปต้องใช้สิทธิ์แจ้งเตือนเพื่อให้คุณได้รับข้อมูลสำคัญ")
            .setPositiveButton("ขออนุญาต") { _, _ ->
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }.setNegativeButton("ยกเลิก", null).show()
    }

    /**
     * Held in a field so the show listener can reach the same dialog instance to change it.
     */
    private var alertDialogPermission: AlertDialog? = null
    /**
     * Builds a settings dialog that cannot be cancelled. Outside touches are disabled and the key
     * listener returns true for BACK, consuming it, so only one of the two buttons can close the
     * dialog.
     */
    private fun showGoToSettingsDialog() {
        alertDialogPermission = AlertDialog.Builder(this).setTitle("เปิดการแจ้งเตือน")
            .setMessage("คุณได้ปิดสิทธิ์แจ้งเตือน กรุณาเปิดที่ Settings")
            .setPositiveButton("ไปที่ Settings") { _, _ ->
                openAppSettings()
            }.setNegativeButton("ยกเลิก", null).setCancelable(false).create()

        // โชว์
        alertDialogPermission?.setOnShowListener {
            alertDialogPermission?.setCanceledOnTouchOutside(false)
            alertDialogPermission?.setOnKeyListener { _, keyCode, _ ->
                keyCode == KeyEvent.KEYCODE_BACK // ไม่ให้ปุ่มย้อนกลับปิด Dialog
            }
        }
        alertDialogPermission?.show()
    }

    /**
     * A "package" URI with this app's package name opens the system details page for this app,
     * where notifications can be turned on.
     */
    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", packageName, null)
        }
        startActivity(intent)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun webView() {
        // If the extra is missing, toString() on null produces the text "null", and that becomes
        // the URL.
        url = intent.extras?.get("GET_URL").toString()
        // Progress dialog that onProgressChanged shows and hides; setting it not cancelable means
        // back and outside taps do not close it.
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.custom_progress_dialog)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent) // ทำพื้นหลังโปร่งใส
        dialog.setCancelable(false) // ห้ามปิด Dialog โดยกดนอกพื้นที่
        val mWebSettings = myWebViewMain.settings
        mWebSettings.javaScriptEnabled = true
        mWebSettings.loadWithOverviewMode = true
        mWebSettings.useWideViewPort = true
        mWebSettings.domStorageEnabled = true
        mWebSettings.allowFileAccess = true
        // Pages loaded in this WebView can call onEventFromWebsite through
        // window.AndroidInterface; sectionUrl is still empty at this point.
        myWebViewMain.addJavascriptInterface(
            WebAppInterfaceInWebView(this, url, sectionUrl, count), "AndroidInterface"
        )
        mWebSettings.setSupportZoom(true)
        mWebSettings.userAgentString += " Mobile"
        urlDefault = url.substringBefore("?app")


        myWebViewMain.webViewClient = object : WebViewClient() {
            override fun onReceivedHttpError(
                view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                // Only an HTTP 502 reply reloads the starting URL. Any other error leaves the error
                // page showing.
                if (errorResponse?.statusCode == 502) {
                    myWebViewMain.loadUrl(url)
                }
            }
        }

        val activity = this
        // Shared by onShowFileChooser, which stores the WebView's callback here, and the picker
        // result, which answers and clears it.
        var filePickerCallback: ValueCallback<Array<Uri>>? = null
        val getContent =
            registerForActivityResult(ActivityResultContracts.GetMultipleContents(),
                ActivityResultCallback { uris: List<Uri?>? ->
                    val uriArray = uris!!.filterNotNull().toTypedArray()
                    // An empty selection is reported as null, which tells the WebView the chooser
                    // ended with no files. Clearing the callback afterwards stops a later result
                    // from answering a request that is already finished.
                    filePickerCallback?.onReceiveValue(if (uriArray.isNotEmpty()) uriArray else null)
                    filePickerCallback = null
                })

        myWebViewMain.webChromeClient = object : WebChromeClient() {
            // Runs for each title the page reports and uses the current URL as the routing key.
            // The checks below run in order and can each trigger a reload back to the section or
            // start URL.
            override fun onReceivedTitle(view: WebView, title: String?) {
                super.onReceivedTitle(view, title)
                Log.w("shouldOpenNewActivity", "onReceivedTitle11111 ${view.url}")
                if (view.url!!.contains("peer2pay")) {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.snocko.peer2pay")
                    )
                    activity.startActivity(intent)
                    if (sectionUrl != "") {
                        myWebViewMain.loadUrl(sectionUrl)
                    } else {
                        myWebViewMain.loadUrl(url)
                    }
                }
                // Example: a title for ".../redirect" raises count to 1; the next title from a URL
                // without "/redirect" launches PlaySubActivity with that URL, resets count and
                // reloads this WebView.
                if (view.url?.contains("/redirect") == true) {
                    count++
                } else if (count != 0 && view.url != null) {
                    Log.w(
                        "shouldOpenNewActivity",
                        "view?.url != null ${view.url.toString()} $count"
                    )
                    val intent = Intent(activity, PlaySubActivity::class.java)
                    intent.putExtra("EXTRA_URL", view.url.toString())
                    intent.putExtra("DEFAULT_URL", urlDefault)
                    activity.startActivity(intent)
                    count = 0
                    if (count == 0) {
                        myWebViewMain.loadUrl("about:blank")
                        if (sectionUrl != "") {
                            myWebViewMain.loadUrl(sectionUrl)
                        } else {
                            myWebViewMain.loadUrl(url)
                        }
                    }

                }
                Log.w("shouldOpenNewActivity", "urlDefault $urlDefault")
                when {
                    view.url!!.contains("$urlDefault/sport") ||
                            view.url!!.contains("$urlDefault/casino") ||
                            view.url!!.contains("$urlDefault/slot") ||
                            view.url!!.contains("$urlDefault/card") ||
                            view.url!!.contains("$urlDefault/fishing") ||
                            view.url!!.contains("$urlDefault/lotto") ||
                            view.url!!.contains("$urlDefault/poker") ||
                            view.url!!.contains("$urlDefault/keno") ||
                            view.url!!.contains("$urlDefault/trading") ||
                            view.url!!.contains("$urlDefault/esport") ||
                            view.url!!.contains("$urlDefault/cockfight") -> {
                        sectionUrl = view.url.toString()
                        Log.w("shouldOpenNewActivity", "sectionUrl $sectionUrl")
                    }

                    else -> {
                        // Do nothing for other cases
                    }
                }

                when {
                    // Only the first matching branch runs. Pages on these hosts are handed to
                    // whatever app handles the URL, and this WebView goes back to the section or
                    // start URL.
                    view.url!!.contains("https://line.me")
                            || view.url!!.contains("https://www.google.com")
                            || view.url!!.contains("https://www.whatsapp.com")
                            || view.url!!.contains("https://zalo.com")
                            || view.url!!.contains("https://m.facebook.com")
                            || view.url!!.contains("https://telegram.org")
                            || view.url!!.contains("https://t.me")
                            || view.url!!.contains("https://livechats.goochat.net")
                            || view.url!!.contains("https://www.m.me") -> {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(view.url!!))
                        activity.startActivity(intent)
                        if (sectionUrl != "") {
                            myWebViewMain.loadUrl(sectionUrl)
                        } else {
                            myWebViewMain.loadUrl(url)
                        }
                    }

                    // The tg: link is rewritten to an https t.me address built from the text after
                    // the first '=' in that link.
                    view.url != null && view.url!!.contains("tg:resolve?domain=") -> {
                        val webpage: Uri =
                            Uri.parse("https://t.me/" + view.url!!.substringAfter('='))
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            data = webpage
                        }
                        activity.startActivity(intent)
                        if (sectionUrl != "") {
                            myWebViewMain.loadUrl(sectionUrl)
                        } else {
                            myWebViewMain.loadUrl(url)
                        }
                    }
                }
            }

            // Returning true tells the WebView the app handles the chooser; the result later comes
            // back through getContent with any MIME type allowed.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                filePickerCallback = filePathCallback
                getContent.launch("*/*")
                return true
            }

            // The dialog is shown once for any progress below 100 and dismissed at 100, so it
            // covers each page load.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                Log.w("WebChromeClient", "newProgress $newProgress")
                super.onProgressChanged(view, newProgress)
                if (newProgress < 100 && !dialog.isShowing) {
                    dialog.show() // แสดง ProgressBar
                }
                if (newProgress == 100) {
                    dialog.dismiss() // ซ่อน ProgressBar
                }
            }
        }
        // First load of the start URL; every later navigation goes through the two clients above.
        myWebViewMain.loadUrl(url)
    }
}
