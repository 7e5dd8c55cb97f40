/*
 * Shows one agreement. The title text and a section name arrive as extras from the three open
 * helpers, and the WebView loads the bundled page with the section as its fragment, so it jumps to
 * that anchor. Closing the screen sets the shared protocolBack flag.
 */
package com.ixdalio.rx.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.ixdalio.qx.R

/**
 * Shows one of the agreements from the page that ships with the app.
 */
class ProtocolActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_protocol)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = intent.getStringExtra(EXTRA_TITLE)
        toolbar.setNavigationOnClickListener { finish() }
        findViewById<WebView>(R.id.protocol_web)
            .loadUrl("file:///android_asset/protocol.html#" + intent.getStringExtra(EXTRA_SECTION))
    }

    override fun onDestroy() {
        // The splash sees this on its next resume and does not sync and ask again.
        protocolBack = true
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_SECTION = "section"

        var protocolBack = false

        fun openServiceProtocol(context: Context) = open(context, R.string.service_protocol, "service")

        fun openPrivateProtocol(context: Context) = open(context, R.string.private_protocol, "private")

        fun openRegisterProtocol(context: Context) = open(context, R.string.register_protocol, "register")

        /**
         * The title is a string resource id that is resolved here, so the extra carries the text
         * itself.
         */
        private fun open(context: Context, title: Int, section: String) {
            context.startActivity(Intent(context, ProtocolActivity::class.java)
                .putExtra(EXTRA_TITLE, context.getString(title))
                .putExtra(EXTRA_SECTION, section))
        }
    }
}
