/*
 * Extends the video player with an optional keynote panel, a WebView placed in the player's frame
 * layout that shows HTML built by a KeynoteLoader from the current playback progress. Setting
 * keynoteLoader creates the WebView and wires a toolbar button that switches between keynote and
 * video. Only one of the two is shown at a time. The WebView pauses and resumes together with the
 * player.
 */
package com.ixdalio.mediakit.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.view.isVisible
import com.ixdalio.mediakit.R
import com.ixdalio.mediakit.play.video.view.SuperVideoPlayer

class PlanVideoView: SuperVideoPlayer {
    /**
     * onShowKeynote receives the current progress, converted to a string, and returns HTML;
     * baseUrl is the base URL that HTML is loaded against.
     */
    interface KeynoteLoader {
        val baseUrl: String
        fun onShowKeynote(time: String): String
    }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle){
        init()
    }

    var keynoteLoader: KeynoteLoader? = null
        set(value){
            field = value
            if(value != null) {
               createKeynote()
                binding.playerToolbar.openKeynote.isVisible = true
                binding.playerToolbar.openKeynote.setOnClickListener {
                    // The frame's visibility decides the direction: GONE means the keynote is
                    // closed, so this click opens it.
                    val isHidden = binding.playerFrameLayout.visibility == View.GONE
                    if(isHidden){
                        val content = value.onShowKeynote(binding.playerController.progressView.getProgress().toString())
                        webView?.loadDataWithBaseURL(value.baseUrl, content,"text/html", "utf-8", null)
                        // The controller is kept showing while the keynote is open. Closing the
                        // keynote hands control back to showOrHideController.
                        alwaysShowController()
                        binding.playerToolbar.openKeynote.setText(R.string.media_label_back_video)
                    }else{
                        showOrHideController(context)
                        binding.playerToolbar.openKeynote.setText(R.string.media_label_open_keynote)
                    }
                    // This runs after both branches, so each click flips the frame's visibility.
                    binding.playerFrameLayout.isVisible = isHidden
                }
            }
        }
    private var webView: WebView? = null

    private fun init(){
        forceLandscapeMode()
        // The frame starts GONE, so the first toggle click opens the keynote.
        binding.playerFrameLayout.isVisible = false
    }

    fun showPlayAudio(onClick: () -> Unit){
        binding.playerToolbar.openAudio.isVisible = true
        binding.playerToolbar.openAudio.setOnClickListener { onClick() }
    }

    /**
     * The URL, start position and optional headers are set before loadVideo so that the load uses
     * them.
     */
    fun playPlanVideo(title: String, url: String, position: Int, header: Map<String, String>? = null){
        setPlayUrl(url, position, header)
        loadVideo()
        updateTitle(title)
    }

    fun firstPlay(){
        binding.playerController.setFastForwardLimit(true)
    }

    private fun createKeynote(){
        webView = WebView(context)
        webView?.apply {
            settings.apply {
                allowContentAccess = true
                allowFileAccess = true
                allowFileAccessFromFileURLs = true
                javaScriptCanOpenWindowsAutomatically = true
                javaScriptEnabled = true
                loadsImagesAutomatically = true
            }
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            overScrollMode = OVER_SCROLL_NEVER
            webChromeClient = WebChromeClient()
            webViewClient = WebViewClient()
        }
        // Clearing the frame first leaves only the newest WebView in it when the loader is set
        // again.
        binding.playerFrameLayout.removeAllViews()
        binding.playerFrameLayout.addView(webView,
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
    }

    override fun onResume() {
        super.onResume()
        // The WebView follows the host's lifecycle calls through the player.
        webView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        webView?.onPause()
    }

    override fun checkPlayer() {
    }
}
