/*
 * Hosts a single WebView page whose address arrives in the URL intent extra, with a toolbar whose
 * look that address can set through its theme and title_bar_mode query parameters. onCreate sets
 * up the toolbar and lets subclasses fill the bottom frame. It then calls initData, which
 * configures the WebView, attaches the clients and the JavaScript bridge, and loads the page. The
 * WebViewClient records each started page in pageUrl, and the bridge checks that with isOwnPage
 * before revealing the login name or closing the activity. Link clicks go through goToTarget, and
 * file choosing is split between onShowFileChooser, which stores the callback, and
 * onActivityResult, which answers it for request 10010.
 */
package com.ixdalio.rx.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ComponentActivity
import com.ixdalio.qx.R
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.Util
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager
import com.githang.statusbar.StatusBarCompat
import kotlinx.android.synthetic.main.activity_web.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Open so subclasses can replace initToolsBar and initBottomFrame; onCreate calls both before
 * initData, so initData sees whatever views they set up.
 */
open class WebActivity : AppCompatActivity() {

    /**
     * Set to this activity in onCreate; initData and the Chrome client cast it to Activity, so it
     * must be set before initData runs.
     */
    var context: Context? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        this.context = this

        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        initToolsBar(toolbar)

        val frameLayout = findViewById<FrameLayout>(R.id.web_bottom)
        initBottomFrame(frameLayout)

        initData()
    }

    /**
     * Makes the toolbar the action bar with its own title hidden, because the page title goes into
     * toolbar_title, and routes the navigation icon to onBackPressed.
     */
    open fun initToolsBar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * Empty hook called from onCreate with the web_bottom frame; subclasses may fill it.
     */
    open fun initBottomFrame(frameLayout: FrameLayout) {}

    /**
     * Pending file chooser callback, held from onShowFileChooser until onActivityResult answers
     * request 10010 and clears it.
     */
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    fun initData() {
        val settings = web.settings
        // Plain http content inside an https page is blocked; cached copies are used when present,
        // even stale ones, and the network only when nothing is cached.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.javaScriptEnabled = true

        settings.allowContentAccess = true
        settings.allowFileAccess = true
        settings.setSupportZoom(false)
        // Text zoom is pinned at 100 percent so the system font size setting does not rescale the
        // page.
        settings.textZoom = 100

        // A wide viewport with overview mode lays the page out at its declared viewport width and
        // zooms out to fit the screen.
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        // Exposed to page scripts as window.android; checkLogin and close test pageUrl themselves
        // because any page loaded here can call them.
        web.addJavascriptInterface(JavaScript(), "android")
        web.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Kept for the bridge, whose methods run off the main thread and read it through
                // the volatile field.
                pageUrl = url
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // The toolbar shows the document title once the page has finished loading.
                toolbar_title.text = view.title
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler,
                                            error: SslError) {
                // Any certificate error cancels the load, so a page with an invalid certificate is
                // never shown.
                handler.cancel()
            }

            // Every navigation goes to goToTarget, and returning true stops the WebView from
            // loading it itself; goToTarget reloads http and https links explicitly.
            override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                goToTarget(webView, url)
                return true
            }

            override fun onReceivedError(view: WebView, errorCode: Int,
                                         description: String, failingUrl: String) {
                if (errorCode == 404)
                    System.out.print("404")
                super.onReceivedError(view, errorCode, description, failingUrl)
                // Any load error replaces the page with the bundled error page.
                view.loadUrl("file:///android_asset/error.html")
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                super.onReceivedHttpError(view, request, errorResponse)
                // Only an HTTP error on the main document swaps in the error page; failing
                // subresources such as images leave the page as it is.
                if (request.url.toString() == view.url) {
                    view.loadUrl("file:///android_asset/error.html")
                }
            }
        }
        web.webChromeClient = object : WebChromeClient() {

            // for input file change
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                // Stored so onActivityResult can deliver the picked file; returning true tells the
                // WebView the chooser is handled and the callback will be answered.
                fileChooserCallback = filePathCallback
                val activity = context as Activity
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                val types = fileChooserParams?.acceptTypes.orEmpty().filter { it.isNotBlank() }
                intent.type = types.singleOrNull() ?: "*/*"
                if (types.size > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toTypedArray())
                activity.startActivityForResult(intent, 10010)
                return true
            }
        }

        // A missing extra loads an empty address.
        var url = intent.getStringExtra(URL) ?: ""

        web.loadUrl(url)
        try {
            val queryUri = Uri.parse(url)

            try {
                // The colour may come with or without a leading #, so theme=1a2b3c becomes
                // #1a2b3c; an unparsable value throws and is only logged, leaving the toolbar
                // unchanged.
                var bgColorHexValue = queryUri.getQueryParameter("theme") ?: ""
                if (bgColorHexValue.isNotEmpty()) {
                    if (!bgColorHexValue.startsWith("#"))
                        bgColorHexValue = "#" + bgColorHexValue
                    val color = Color.parseColor(bgColorHexValue)
                    // Light colours are ignored, so the toolbar keeps its default colour for them.
                    if (isColorDark(color)) {
                        StatusBarCompat.setStatusBarColor(context as? Activity
                                ?: throw NullPointerException(), color)
                        tool_bar.setBackgroundColor(color)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Matched ignoring case. "transparent" hides the title over a clear toolbar and "none"
            // hides the toolbar. Anything else, including a missing value, pins the WebView below
            // the toolbar.
            val titleBarMode = (queryUri.getQueryParameter("title_bar_mode")
                    ?: "").toLowerCase(Locale.getDefault())
            when (titleBarMode) {
                "transparent" -> {
                    tool_bar.setBackgroundColor(Color.TRANSPARENT)
                    toolbar_title.visibility = View.GONE
                    // These returns leave the WebView's constraints as the layout file sets them.
                    return
                }
                "none" -> {
                    tool_bar.visibility = View.GONE
                    return
                }
                else -> {
                    // Throws if the WebView is not in a ConstraintLayout; the empty catch below
                    // absorbs that and the page keeps its layout.
                    val layoutParams = web.layoutParams as? ConstraintLayout.LayoutParams
                            ?: throw NullPointerException()

                    // Detaching the top from the parent and attaching it to the toolbar's bottom
                    // keeps the page from drawing under the toolbar.
                    layoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET
                    layoutParams.topToBottom = R.id.tool_bar
                    web.layoutParams = layoutParams
                    toolbar_title.visibility = View.VISIBLE
                }
            }
        } catch (exception: Exception) {
        }
    }

    /**
     * The link's target query parameter picks the path. _blank opens a new WebActivity, and
     * qqgroup builds an external intent from androidkey. Other http or https links load in this
     * WebView, and links with any other scheme are ignored.
     */
    private fun goToTarget(webView: WebView, rawUrl: String) {
        var url = rawUrl
        var uri = Uri.parse(url)
        if (uri.scheme == null) {
            url = "http://" + url
            uri = Uri.parse(url)
        }
        // opaque URIs (tel:, mailto:) have no query parameters
        val target = if (uri.isHierarchical) uri.getQueryParameter("target") else null
        when {
            "_blank".equals(target, true) -> {
                val loginName = UserManager.getLoginName()
                val newUri = uri.buildUpon()
                // The login name is appended only for the app's own host, so other sites opened in
                // a new window never receive it.
                if (isOwnPage(uri)) newUri.appendQueryParameter("login_name", loginName)
                val newUrl = newUri.build().toString()
                startActivity(Intent(context, WebActivity::class.java).putExtra(URL, newUrl))
            }
            "qqgroup".equals(target, true) -> try {
            // mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D
                val key = uri.getQueryParameter("androidkey")!!
                val scheme = "mqqopensdkapi"
                val authority = "bizAgent/qm/qr"
                val url = "http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key
                val intent = Intent()
                // The key is appended to an already percent-encoded value passed as the url
                // parameter of a custom-scheme URI; the intent carries only data, so the system
                // picks the handling app.
                intent.data = Uri.parse("$scheme://$authority?url=$url")
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                ToastUtils.showToast(context, "无法打开")
            }
            "http".equals(uri.scheme!!, ignoreCase = true) || "https".equals(
                    uri.scheme!!, ignoreCase = true) -> webView.loadUrl(url)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        web.onWindowFocusChanged(hasFocus)
    }

    /**
     * onResume and onPause are forwarded so the WebView resumes and pauses with the activity.
     */
    override fun onResume() {
        super.onResume()
        web.onResume()
    }

    override fun onPause() {
        super.onPause()
        web.onPause()
    }

    /** The page in the web view; the bridge answers only pages of the app's own host. */
    @Volatile
    private var pageUrl: String? = null

    /**
     * Methods called from page scripts on a thread other than the main thread.
     */
    inner class JavaScript { //js方法调用的java类

        @Suppress("unused")
        @JavascriptInterface
        fun checkLogin(): String? {   //检测登录且返回参数，否则返回null
            // Gives the login name only to a page on the app's own host while the user is logged
            // in; otherwise null, including before any page has started.
            if (isOwnPage(Uri.parse(pageUrl ?: "")) && UserManager.isLogin(this@WebActivity)) {
                return UserManager.getLoginName()
            } else {
                return null
            }
        }

        @Suppress("unused")
        @JavascriptInterface
        fun callShare(json: String) {
        }

        @Suppress("unused")
        @JavascriptInterface
        fun close() {
            // Only the app's own pages may close the activity; calls from other pages are ignored.
            if (isOwnPage(Uri.parse(pageUrl ?: ""))) finish()
        }
    }

    companion object {

        /**
         * Intent extra key holding the address to load.
         */
        const val URL = "Url"

        /** Whether the address is on the host of the app's own pages, the one trusted with the login name. */
        @JvmStatic
        fun isOwnPage(uri: Uri): Boolean = uri.host != null && uri.host.equals(Uri.parse(Network.h5Url).host, true)

        private fun isColorDark(color: Int): Boolean {
            // Uses the 0.299/0.587/0.114 luma weights: pure red gives 1 - 0.299 = 0.701, dark, and
            // white gives 0, light. Any value of 0.3 or more counts as dark.
            val darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
            if (darkness < 0.3) {
                return false // It's a light color
            } else {
                return true // It's a dark color
            }
        }

        @JvmStatic
        fun openLongYuanDuoTing(activity: ComponentActivity) {
            // The signature is the md5 of the login name (or guest), a fixed salt and the current
            // hour, so one user's signature changes every hour; the signed address opens in a new
            // WebActivity.
            var loginName = UserManager.getLoginName()
            if (loginName.isEmpty()) {
                loginName = "guest"
            }
            val sdtTimeZone = "UTC+0"
            // Formatting in UTC+0 gives every device the same hour string whatever its own time
            // zone.
            val formatDateTime = SimpleDateFormat("yyyyMMddHH", Locale.getDefault())
            formatDateTime.timeZone = TimeZone.getTimeZone(sdtTimeZone)
            val formatTime = formatDateTime.format(Date())
            val signSource = loginName + "YOUR_SIGN_SALT" + formatTime
            val signKey = Util.md5(signSource)
            var url = "http://cljy.dps.qikan.com/api/Authentification/UnityAuth"
            val uri = Uri.parse(url)
            // appendQueryParameter encodes each value, and the empty fields are still sent as
            // empty parameters.
            url = uri.buildUpon()
                    .appendQueryParameter("signkey", signKey)
                    .appendQueryParameter("serviceid", "YOUR_SERVICE_ID")
                    .appendQueryParameter("loginname", loginName)
                    .appendQueryParameter("nickname", "")
                    .appendQueryParameter("realname", "")
                    .appendQueryParameter("email", "")
                    .appendQueryParameter("redirecturl", "")
                    .appendQueryParameter("loginurl", "")
                    .appendQueryParameter("logouturl", "")
                    .build().toString()
            val intent = Intent(activity, WebActivity::class.java)
            intent.putExtra(URL, url)
            activity.startActivity(intent)
        }

    }


    /**
     * Answers the pending chooser once: null on cancel, or a one-item array on success. A success
     * without data also delivers null, and the callback is cleared so a later result cannot reuse
     * it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10010) {
            if (resultCode != Activity.RESULT_OK) {
                this.fileChooserCallback?.onReceiveValue(null)
                this.fileChooserCallback = null
            }
            if (resultCode == Activity.RESULT_OK) {
                val uri = data?.data
                this.fileChooserCallback?.onReceiveValue(if (uri != null) arrayOf(uri) else null)
                this.fileChooserCallback = null
            }
        }
    }

}
