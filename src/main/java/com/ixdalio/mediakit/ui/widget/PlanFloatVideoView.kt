/*
 * Plays a URL through a MediaPlayer that this frame layout owns, and reports to its listeners from
 * the main looper. startPlay builds a new player and prepares it asynchronously. Once it is
 * prepared, the player seeks, starts, posts the notification and starts a ticker that reports the
 * whole second whenever it changes. Completion, an error, a failure to open, leaving the window or
 * a new startPlay all end in stopPlay, which drops the player, the ticker and the notification
 * together.
 */
package com.ixdalio.mediakit.ui.widget

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.ixdalio.mediakit.MediaLog
import com.ixdalio.mediakit.R
import com.ixdalio.mediakit.play.video.view.untilNextSecond

/**
 * Plays the sound of a video in the background while it sits in a float window. Start, every
 * played second (whole seconds: current, total) and stop go to the listeners; while it plays a
 * notification names the video.
 */
class PlanFloatVideoView(context: Context) : FrameLayout(context) {
    var onPlayListener: ((current: Int, total: Int) -> Unit)? = null
    var onPlayStopListener: (() -> Unit)? = null
    var onPlayStartListener: (() -> Unit)? = null
    var videoName: String? = null

    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var prepared = false
    /**
     * Holds the last second reported. It is -1 until the first report, so second 0 is also sent.
     */
    private var lastSecond = -1

    private val ticker = object : Runnable {
        override fun run() {
            reportProgress()
            // Reschedules itself. The delay comes from untilNextSecond, which is given the player
            // only once it is prepared and null before that.
            handler.postDelayed(this, untilNextSecond(player?.takeIf { prepared }))
        }
    }

    /** Plays url from the second progress, in place of what played before. */
    fun startPlay(url: String, progress: Int) {
        // Replacing a running play ends it without telling onPlayStopListener.
        stopPlay(false)
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        lastSecond = -1
        mediaPlayer.setOnPreparedListener {
            prepared = true
            // Seeks only inside the video. For 125000 ms, which is 125 s, a progress of 30 seeks
            // to 30000 ms, while 0 or anything from 125 up starts at the beginning.
            if (progress in 1 until it.duration / 1000) {
                it.seekTo(progress * 1000)
            }
            it.start()
            showNotification()
            onPlayStartListener?.invoke()
            handler.post(ticker)
        }
        mediaPlayer.setOnCompletionListener {
            // The final second, such as 125 of 125, is reported before the stop.
            reportProgress()
            stopPlay(true)
        }
        mediaPlayer.setOnErrorListener { _, what, extra ->
            MediaLog.d("audio error what=$what extra=$extra url=$url")
            stopPlay(true)
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        try {
            mediaPlayer.setDataSource(url)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            MediaLog.d("cannot open $url: $e")
            stopPlay(true)
        }
    }

    /** Stops and releases the player; notify tells onPlayStopListener. Does nothing when stopped. */
    fun stopPlay(notify: Boolean) {
        val mediaPlayer = player ?: return
        // Cleared first, so a second call returns at once, such as onDetachedFromWindow after
        // completion.
        player = null
        prepared = false
        // Removes the pending ticker, so no report follows the release.
        handler.removeCallbacksAndMessages(null)
        mediaPlayer.release()
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        if (notify) {
            onPlayStopListener?.invoke()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Its window is gone, so nothing would hold the sound any more.
        stopPlay(true)
    }

    private fun reportProgress() {
        val mediaPlayer = player ?: return
        if (!prepared) {
            return
        }
        val total = mediaPlayer.duration / 1000
        // Clamped so the report never passes the total. A report goes out only when the second
        // changes: 4900 ms then 5000 ms give 4 then 5, and a repeat of 4 is skipped.
        val current = Math.min(mediaPlayer.currentPosition / 1000, total)
        if (current != lastSecond) {
            lastSecond = current
            onPlayListener?.invoke(current, total)
        }
    }

    private fun showNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.media_channel_audio), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(videoName ?: context.getString(R.string.media_label_audio_playing))
            .setContentText(context.getString(R.string.media_label_audio_playing))
            .setOngoing(true)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val CHANNEL_ID = "media_audio"
        private const val NOTIFICATION_ID = 1312
    }
}
