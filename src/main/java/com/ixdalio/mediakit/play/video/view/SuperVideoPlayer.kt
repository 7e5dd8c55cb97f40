package com.ixdalio.mediakit.play.video.view

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import androidx.core.view.isVisible
import com.ixdalio.mediakit.MediaKit
import com.ixdalio.mediakit.MediaLog

/**
 * A video player view: the platform MediaPlayer draws into a SurfaceView, with a top bar (back,
 * title, keynote, audio, picture-in-picture) and a controller (play/pause, progress, time) over
 * it. Progress goes to the VideoPlayCallback in whole seconds, once for every second played.
 */
open class SuperVideoPlayer : FrameLayout {
    interface VideoPlayCallback {
        fun onPlayBegin()
        fun onSwitchPip()
        /** Whole seconds: the length of the video and the second now played. */
        fun onProgress(duration: Int, progress: Int)
        fun onNetDisconnect()
        fun onFileNotFound()
        fun onBack()
        fun onPlayFinish()
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    protected val binding = SuperVideoPlayerBinding.inflate(this)

    private val handler = Handler(Looper.getMainLooper())
    private var callback: VideoPlayCallback? = null
    private var player: MediaPlayer? = null
    private var surfaceHolder: SurfaceHolder? = null

    private var url = ""
    private var headers: Map<String, String>? = null
    /** The second to start from when the video is loaded. */
    private var position = 0
    private var cacheFolderPath: String? = null

    private var prepared = false
    /** Whether the video is meant to play: it starts as soon as it is prepared. */
    private var playWhenReady = false
    private var resumeOnResume = false
    private var begun = false
    private var lastSecond = -1
    private var controllerAlwaysShown = false
    private var inPictureInPicture = false

    private val ticker = object : Runnable {
        override fun run() {
            reportProgress()
            handler.postDelayed(this, untilNextSecond(player?.takeIf { prepared }))
        }
    }

    private val autoHide = Runnable { hideController(context) }

    init {
        binding.playerSurface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                surfaceHolder = holder
                player?.setDisplay(holder)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                surfaceHolder = null
                player?.setDisplay(null)
            }
        })
        binding.playerSurface.setOnClickListener { showOrHideController(context) }
        binding.playerToolbar.back.setOnClickListener { callback?.onBack() }
        binding.playerToolbar.pip.isVisible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && MediaKit.enablePictureInPicture
        binding.playerToolbar.pip.setOnClickListener { callback?.onSwitchPip() }
        binding.playerController.playPause.setOnClickListener {
            if (playWhenReady) pausePlayer() else startPlayer()
        }
        binding.playerController.onSeek = { second ->
            if (prepared) {
                player?.seekTo(second * 1000)
            } else {
                position = second
            }
        }
    }

    /** Turns the screen of the hosting activity to landscape, following the sensor. */
    fun forceLandscapeMode() {
        findActivity(context)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    /** Shows the bars and keeps them shown until showOrHideController is called. */
    fun alwaysShowController() {
        handler.removeCallbacks(autoHide)
        binding.playerToolbar.view.isVisible = true
        binding.playerController.view.isVisible = true
        controllerAlwaysShown = true
    }

    /** Hides the bars when shown, else shows them until they hide by themselves while playing. */
    fun showOrHideController(context: Context) {
        controllerAlwaysShown = false
        if (binding.playerController.view.isVisible) {
            hideController(context)
        } else {
            showController(context)
        }
    }

    fun setPlayUrl(url: String, position: Int, headers: Map<String, String>?) {
        this.url = url
        this.position = position
        this.headers = headers
        begun = false
        lastSecond = -1
        binding.playerController.furthest = position
    }

    /** Loads the URL set by setPlayUrl and plays it from its position once prepared. */
    fun loadVideo() {
        releasePlayer()
        playWhenReady = true
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        mediaPlayer.setOnPreparedListener { onPrepared(it) }
        mediaPlayer.setOnCompletionListener { onCompletion() }
        mediaPlayer.setOnErrorListener { _, what, extra ->
            MediaLog.d("play error what=$what extra=$extra url=$url")
            onError()
            true
        }
        mediaPlayer.setOnVideoSizeChangedListener { _, width, height -> fitSurface(width, height) }
        surfaceHolder?.let { mediaPlayer.setDisplay(it) }
        try {
            mediaPlayer.setDataSource(context, Uri.parse(url), headers)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            MediaLog.d("cannot open $url: $e")
            onError()
        }
    }

    fun updateTitle(title: String) {
        binding.playerToolbar.title.text = title
    }

    fun setVideoPlayCallback(callback: VideoPlayCallback) {
        this.callback = callback
    }

    /**
     * Where a renderer may keep what it caches. The platform player streams without a cache of
     * its own, so the folder is only kept here.
     */
    fun setCacheFolderPath(path: String) {
        cacheFolderPath = path
        MediaLog.d("cache folder $path")
    }

    /** Plays on after a pause. */
    fun goOnPlay() {
        startPlayer()
    }

    /** The host resumed: the player plays on when it was playing at the host's pause. */
    open fun onResume() {
        checkPlayer()
        if (resumeOnResume) {
            resumeOnResume = false
            startPlayer()
        }
    }

    /** Pauses; onResume plays on only when the video was playing here. */
    open fun onPause() {
        resumeOnResume = playWhenReady
        pausePlayer()
    }

    /** After an error has released the player, loads the video again from the last second. */
    open fun checkPlayer() {
        if (player == null && url.isNotEmpty()) {
            loadVideo()
        }
    }

    fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        releasePlayer()
    }

    /** In picture-in-picture only the video shows; the bars come back after it. */
    fun handleOnPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        inPictureInPicture = isInPictureInPictureMode
        if (isInPictureInPictureMode) {
            handler.removeCallbacks(autoHide)
            binding.playerToolbar.view.isVisible = false
            binding.playerController.view.isVisible = false
        } else {
            showController(context)
        }
    }

    private fun onPrepared(mediaPlayer: MediaPlayer) {
        prepared = true
        val duration = mediaPlayer.duration / 1000
        if (position in 1 until duration) {
            mediaPlayer.seekTo(position * 1000)
        }
        binding.playerController.update(if (position in 1 until duration) position else 0, duration)
        if (playWhenReady) {
            startPlayer()
        }
    }

    private fun startPlayer() {
        playWhenReady = true
        val mediaPlayer = player ?: return
        if (!prepared) {
            return
        }
        mediaPlayer.start()
        keepScreenOn = true
        binding.playerController.showPlaying(true)
        if (!begun) {
            begun = true
            callback?.onPlayBegin()
        }
        handler.removeCallbacks(ticker)
        handler.post(ticker)
        scheduleHide()
    }

    private fun pausePlayer() {
        playWhenReady = false
        handler.removeCallbacks(ticker)
        keepScreenOn = false
        binding.playerController.showPlaying(false)
        val mediaPlayer = player ?: return
        if (prepared && mediaPlayer.isPlaying) {
            mediaPlayer.pause()
            reportProgress()
        }
    }

    private fun reportProgress() {
        val mediaPlayer = player ?: return
        if (!prepared) {
            return
        }
        val duration = mediaPlayer.duration / 1000
        val second = Math.min(mediaPlayer.currentPosition / 1000, duration)
        position = second
        binding.playerController.update(second, duration)
        if (second != lastSecond) {
            lastSecond = second
            callback?.onProgress(duration, second)
        }
    }

    private fun onCompletion() {
        handler.removeCallbacks(ticker)
        reportProgress()
        playWhenReady = false
        keepScreenOn = false
        binding.playerController.showPlaying(false)
        callback?.onPlayFinish()
    }

    /** Without a network the error is the lost connection, else the file cannot be played. */
    private fun onError() {
        releasePlayer()
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivity.activeNetworkInfo?.isConnected != true) {
            callback?.onNetDisconnect()
        } else {
            callback?.onFileNotFound()
        }
    }

    private fun releasePlayer() {
        handler.removeCallbacks(ticker)
        player?.release()
        player = null
        prepared = false
        keepScreenOn = false
        binding.playerController.showPlaying(false)
    }

    private fun showController(context: Context) {
        if (inPictureInPicture) {
            return
        }
        listOf(binding.playerToolbar.view, binding.playerController.view).forEach {
            if (!it.isVisible) {
                it.isVisible = true
                it.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in))
            }
        }
        scheduleHide()
    }

    private fun hideController(context: Context) {
        handler.removeCallbacks(autoHide)
        listOf(binding.playerToolbar.view, binding.playerController.view).forEach {
            if (it.isVisible) {
                it.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out))
                it.isVisible = false
            }
        }
    }

    /** While playing, the bars hide after a while unless they are to stay shown. */
    private fun scheduleHide() {
        handler.removeCallbacks(autoHide)
        if (!controllerAlwaysShown && playWhenReady) {
            handler.postDelayed(autoHide, HIDE_CONTROLLER_MILLIS)
        }
    }

    /** Fits the surface inside this view at the video's aspect ratio. */
    private fun fitSurface(videoWidth: Int, videoHeight: Int) {
        if (videoWidth <= 0 || videoHeight <= 0 || width <= 0 || height <= 0) {
            return
        }
        val params = binding.playerSurface.layoutParams
        if (width.toLong() * videoHeight > height.toLong() * videoWidth) {
            params.height = height
            params.width = height * videoWidth / videoHeight
        } else {
            params.width = width
            params.height = width * videoHeight / videoWidth
        }
        binding.playerSurface.layoutParams = params
    }

    private fun findActivity(context: Context): Activity? = when (context) {
        is Activity -> context
        is ContextWrapper -> findActivity(context.baseContext)
        else -> null
    }

    companion object {
        private const val HIDE_CONTROLLER_MILLIS = 5000L
    }
}
