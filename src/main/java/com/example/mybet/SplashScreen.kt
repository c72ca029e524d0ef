/*
 * Shows the launcher icon for one second, then starts MainSubActivity with the start_url string as
 * GET_URL and finishes, so Back from the main screen does not return here.
 */
package com.example.mybet

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import androidx.activity.ComponentActivity

class SplashScreen : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ImageView(this).apply { setImageResource(R.mipmap.ic_launcher) })
        // The icon shows briefly, then the web page opens at the start URL.
        Handler(Looper.getMainLooper()).postDelayed({
            val intent = Intent(this, MainSubActivity::class.java)
            intent.putExtra("GET_URL", getString(R.string.start_url))
            startActivity(intent)
            finish()
        }, 1000)
    }
}
