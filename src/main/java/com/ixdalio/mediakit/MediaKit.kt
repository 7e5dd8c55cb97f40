/*
 * Plays a URL in the background through a floating video view that is wrapped in a tiny overlay
 * window, and also exposes global switches for the media library. Before playback it goes through
 * a set chain of steps: close any previous player, check the overlay permission, check that
 * notifications are enabled, and only then build the window. When the user is sent to a settings
 * screen, playback does not start, so the caller has to call openShadowFloatAudioPlayer again
 * afterwards. The view is held only weakly, and the FloatWindow singleton owns the window, so both
 * are torn down together in closeShadowFloatAudioPlayer.
 */
package com.ixdalio.mediakit

import android.app.Application
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.view.animation.BounceInterpolator

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat

import com.ixdalio.mediakit.service.FloatActivity
import com.ixdalio.mediakit.service.FloatWindow
import com.ixdalio.mediakit.service.PermissionListener
import com.ixdalio.mediakit.service.Util
import com.ixdalio.mediakit.storage.clearProgress
import com.ixdalio.mediakit.ui.widget.PlanFloatVideoView
import com.tencent.rtmp.TXLiveBase

import java.lang.ref.WeakReference

class MediaKit {
    companion object {
        @JvmStatic
        var enablePictureInPicture: Boolean = false

        @JvmStatic
        val REQUEST_PLAN_PLAYER_ACTIVITY = 1311

        /**
         * 初始化配置
         */
        @JvmStatic
        fun config(application: Application) {
            // Console logging is forced off here, so it stays off until showMediaLog is set to
            // true after this call.
            setAppApplication(application)
            TXLiveBase.setConsoleEnabled(false)
        }

        @JvmStatic
        var showMediaLog = false
            set(value) {
                field = value
                // Reads the backing field that was just assigned, so the console state always
                // matches the new value.
                TXLiveBase.setConsoleEnabled(showMediaLog)
            }

        @JvmStatic
        fun clearProgressRecord() {
            clearProgress()
        }

        private var weakPlanFloatVideoView: WeakReference<PlanFloatVideoView>? = null

        @JvmStatic
        fun openShadowFloatAudioPlayer(
            compatActivity: AppCompatActivity,
            url: String,
            progress: Int,
            videoName: String? = null,
            onPlayStart: (() -> Unit)? = null,
            onPlay: ((current: Int, total: Int) -> Unit)? = null,
            onPlayStop: (() -> Unit)? = null
        ) {
            // Only one floating player exists at a time: any previous view is stopped and its
            // window destroyed before the new permission checks begin.
            closeShadowFloatAudioPlayer()
            // Below Android M no runtime overlay permission exists, so the check is skipped there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Util.hasPermission(compatActivity)) {
                checkNotification(compatActivity, url, progress, videoName, onPlayStart, onPlay, onPlayStop)
            } else {
                AlertDialog.Builder(compatActivity)
                    .setTitle("提示")
                    .setMessage("使用此功能需要您的授权\n\n继续使用请点击“去设置”，前往设置页面开启授权。\n放弃使用请点击“取消”。")
                    .setPositiveButton("去设置") { _, _ ->
                        FloatActivity.request(compatActivity, object : PermissionListener {
                            override fun onSuccess() {
                                // When permission is granted, the flow continues to the
                                // notification check instead of opening the window directly.
                                checkNotification(compatActivity, url, progress, videoName, onPlayStart, onPlay, onPlayStop)
                            }

                            // A refusal is ignored, so the player simply never starts and the
                            // caller is not notified.
                            override fun onFail() {
                            }
                        })
                    }.setNegativeButton("取消") { _, _ -> }
                    .show()
            }
        }

        @JvmStatic
        fun closeShadowFloatAudioPlayer() {
            // The safe calls mean the view step does nothing when no player is open, but
            // FloatWindow.destroy still runs.
            weakPlanFloatVideoView?.get()?.stopPlay(true)
            weakPlanFloatVideoView?.clear()
            weakPlanFloatVideoView = null
            FloatWindow.destroy()
        }
        private fun checkNotification(
            compatActivity: AppCompatActivity,
            url: String,
            progress: Int,
            videoName: String? = null,
            onPlayStart: (() -> Unit)? = null,
            onPlay: ((current: Int, total: Int) -> Unit)? = null,
            onPlayStop: (() -> Unit)? = null
        ) {
            // Playback starts only when notifications are enabled; otherwise the user is pointed
            // at settings and the request ends there.
            if (NotificationManagerCompat.from(compatActivity).areNotificationsEnabled()) {
                openFloatWindow(compatActivity, url, progress, videoName, onPlayStart, onPlay, onPlayStop)
            } else {
                AlertDialog.Builder(compatActivity)
                    .setTitle("提示")
                    .setMessage("使用此功能需要您打开通知\n\n继续使用请点击“去设置”，前往设置页面开启授权。\n放弃使用请点击“取消”。")
                    .setPositiveButton("去设置") { _, _ ->
                        compatActivity.startActivity(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, compatActivity.packageName)
                        else Intent(Settings.ACTION_APPLICATION_SETTINGS))
                    }.setNegativeButton("取消") { _, _ -> }
                    .show()
            }

        }

        private fun openFloatWindow(
            compatActivity: AppCompatActivity,
            url: String,
            progress: Int,
            videoName: String? = null,
            onPlayStart: (() -> Unit)? = null,
            onPlay: ((current: Int, total: Int) -> Unit)? = null,
            onPlayStop: (() -> Unit)? = null
        ) {
            // Removes any window still held by the FloatWindow singleton, even one created outside
            // this class, so that build starts fresh.
            if (FloatWindow.get() != null) {
                FloatWindow.destroy()
            }
            val planFloatVideoView = PlanFloatVideoView(compatActivity)
            planFloatVideoView.onPlayListener = onPlay
            planFloatVideoView.onPlayStopListener = onPlayStop
            planFloatVideoView.onPlayStartListener = onPlayStart
            planFloatVideoView.videoName = videoName
            MediaLog.d("url=$url progress=$progress")
            // Playback starts before the window is built, resuming at the given progress value.
            planFloatVideoView.startPlay(url, progress)
            weakPlanFloatVideoView = WeakReference(planFloatVideoView)
            // Built on the application context with a width and height of 1 at position 0,0, so
            // the window does not depend on the activity that launched it.
            FloatWindow
                .with(compatActivity.applicationContext)
                .setView(planFloatVideoView)
                .setWidth(1)
                .setHeight(1)
                .setX(0)
                .setY(0)
                .setMoveType(FloatWindow.MOVE_SLIDE)
                .setFilter(false)
                .setMoveStyle(500, BounceInterpolator())
                .build()
            FloatWindow.get().show()
        }
    }

}
