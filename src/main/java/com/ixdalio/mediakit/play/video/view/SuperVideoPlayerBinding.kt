package com.ixdalio.mediakit.play.video.view

import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import com.ixdalio.mediakit.R

/**
 * The views of media_super_video_player, looked up once.
 */
class SuperVideoPlayerBinding private constructor(root: View) {
    val playerSurface: SurfaceView = root.findViewById(R.id.media_player_surface)
    /** Holds what covers the video, such as the keynote page; GONE while the video shows. */
    val playerFrameLayout: FrameLayout = root.findViewById(R.id.media_player_frame_layout)
    val playerToolbar = PlayerToolbar(root.findViewById(R.id.media_player_toolbar))
    val playerController = PlayerController(root.findViewById(R.id.media_player_controller))

    companion object {
        fun inflate(parent: ViewGroup): SuperVideoPlayerBinding {
            LayoutInflater.from(parent.context).inflate(R.layout.media_super_video_player, parent, true)
            return SuperVideoPlayerBinding(parent)
        }
    }
}

/** The top bar: back, title, and the keynote, audio and picture-in-picture buttons. */
class PlayerToolbar(val view: View) {
    val back: TextView = view.findViewById(R.id.media_player_back)
    val title: TextView = view.findViewById(R.id.media_player_title)
    val openKeynote: TextView = view.findViewById(R.id.media_player_open_keynote)
    val openAudio: TextView = view.findViewById(R.id.media_player_open_audio)
    val pip: TextView = view.findViewById(R.id.media_player_pip)
}

/**
 * The bottom bar: play/pause, the progress bar in whole seconds, and the time.
 */
class PlayerController(val view: View) {
    val playPause: TextView = view.findViewById(R.id.media_player_play)
    val progressView: SeekBar = view.findViewById(R.id.media_player_progress)
    val time: TextView = view.findViewById(R.id.media_player_time)

    /** Called with the second the user moved the progress bar to. */
    internal var onSeek: ((Int) -> Unit)? = null

    /** The furthest second played so far, from the starting position on. */
    internal var furthest = 0

    private var fastForwardLimit = false
    private var tracking = false

    init {
        progressView.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    showTime(progress, seekBar.max)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                tracking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                tracking = false
                var target = seekBar.progress
                if (fastForwardLimit && target > furthest) {
                    target = furthest
                    seekBar.progress = target
                    showTime(target, seekBar.max)
                }
                onSeek?.invoke(target)
            }
        })
    }

    /**
     * With the limit on (a first play), the progress bar cannot be moved past the furthest
     * second already played; moving back stays free.
     */
    fun setFastForwardLimit(limit: Boolean) {
        fastForwardLimit = limit
    }

    internal fun update(second: Int, duration: Int) {
        furthest = Math.max(furthest, second)
        if (!tracking) {
            progressView.max = duration
            progressView.progress = second
            showTime(second, duration)
        }
    }

    internal fun showPlaying(playing: Boolean) {
        playPause.setText(if (playing) R.string.media_label_pause else R.string.media_label_play)
    }

    private fun showTime(second: Int, duration: Int) {
        time.text = String.format("%02d:%02d / %02d:%02d", second / 60, second % 60, duration / 60, duration % 60)
    }
}

/**
 * Milliseconds until the playing position reaches its next whole second, so that each second is
 * reported as it arrives; at least a short wait.
 */
internal fun untilNextSecond(player: MediaPlayer?): Long =
    Math.max(1000L - (player?.currentPosition ?: 0) % 1000, 20L)
