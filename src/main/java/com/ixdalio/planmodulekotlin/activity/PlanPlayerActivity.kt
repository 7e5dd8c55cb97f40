/*
 * Hosts a course video player that resumes from the larger of the passed-in and locally stored
 * position and records progress as playback advances. On a first play, the server's list of
 * checkpoint positions is fetched before playback starts, and playback pauses at each checkpoint
 * until a face capture is accepted. The server's play-status check is repeated as progress grows.
 * Progress is saved locally every few units, uploaded when the activity stops, and returned to the
 * caller in the result intent when it finishes. Lifecycle and picture-in-picture callbacks decide
 * when the player pauses, resumes or closes.
 */
package com.ixdalio.planmodulekotlin.activity

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.ixdalio.face.BaiduFace
import com.ixdalio.mediakit.MediaKit
import com.ixdalio.mediakit.play.video.view.SuperVideoPlayer
import com.ixdalio.mediakit.storage.getProgress
import com.ixdalio.mediakit.storage.saveProgress
import com.ixdalio.mediakit.ui.widget.PlanVideoView
import com.ixdalio.planmodulekotlin.PlanModuleKotlin
import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.network.ApiPlan
import com.ixdalio.rx.network.BaseResp
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.face.ApiFace

import java.io.BufferedReader
import java.io.InputStreamReader

import kotlinx.android.synthetic.main.activity_plan_player.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException

class PlanPlayerActivity : AppCompatActivity() {
    private var playProgress = 0
    /**
     * Last position written to local storage; onProgress compares against it to throttle writes.
     */
    private var savedProgress = 0
    private var keynoteJson = ""
    var videoPath = ""
    private var videoTitle = ""
    var videoPrefix = ""
    /**
     * Display size recorded when entering picture-in-picture, compared on exit to decide whether
     * to close.
     */
    val normalSize = Point()
    var planId = ""
    var courseId = ""
    var chapterId = ""
    // playback positions at which face verification is required
    val faceTimes = arrayListOf<Int>()

    /**
     * Only first plays load checkpoints, run the periodic status check and apply the
     * local-progress merge.
     */
    private fun isFirstPlay() = intent.getBooleanExtra(ARG_IS_FIRST_PLAY, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_player)

        planId = intent.getStringExtra(ARG_PLAN_ID) ?: ""
        courseId = intent.getStringExtra(ARG_COURSE_ID) ?: ""
        chapterId = intent.getStringExtra(ARG_CHAPTER_ID) ?: ""
        keynoteJson = intent.getStringExtra(ARG_KEYNOTE_JSON) ?: ""
        videoPath = intent.getStringExtra(ARG_VIDEO_PATH) ?: ""
        videoTitle = intent.getStringExtra(ARG_VIDEO_TITLE) ?: ""
        videoPrefix = intent.getStringExtra(ARG_VIDEO_PREFIX) ?: ""
        playProgress = intent.getIntExtra(ARG_PLAY_PROCESS, 0)

        // The start position is the larger of the passed and stored values. For example, 30 passed
        // and 50 stored gives 50, which is written back so later saves count from it.
        if (isFirstPlay()) {
            media_plan_player.firstPlay()
            savedProgress = getProgress(videoPrefix, videoPath)
            playProgress = Math.max(playProgress, savedProgress)
            savedProgress = playProgress
            saveProgress(videoPrefix, videoPath, playProgress)
        }
    }

    /**
     * In picture-in-picture the activity is paused but still visible. Player resume and pause
     * therefore move to onStart/onStop there, and stay in onResume/onPause otherwise.
     */
    override fun onStart() {
        super.onStart()
        if (isInPip()) {
            media_plan_player.onResume()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!isInPip()) {
            media_plan_player.onResume()
        }
    }

    override fun onPause() {
        super.onPause()
        if (!isInPip()) {
            media_plan_player.onPause()
        }
    }

    override fun onStop() {
        super.onStop()
        if (isInPip()) {
            media_plan_player.onPause()
        }
        // Runs on every stop, including a move to the background, so the server gets the latest
        // position.
        uploadPlayProgress()
    }

    /**
     * All three conditions must hold. On devices below API 26, or with the feature disabled, this
     * is always false.
     */
    private fun isInPip(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    MediaKit.enablePictureInPicture &&
                    isInPictureInPictureMode
    }

    override fun onDestroy() {
        super.onDestroy()
        media_plan_player.onDestroy()
    }

    /**
     * On a first play, playback waits for the checkpoint list. A non-zero status or a thrown
     * exception shows the blocking exit dialog instead of starting.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (isFirstPlay()) {
            lifecycleScope.launch {
                try {
                    ApiFace.getCourseFaceTimes(planId, courseId, chapterId)?.also { apiResp ->
                        withContext(Dispatchers.Main) {
                            if (apiResp.status == 0) {
                                faceTimes.clear()
                                apiResp.data.forEach {
                                    faceTimes.add(it.toInt())
                                }
                                Log.d(TAG, "onPostCreate: faceTimes = $faceTimes")
                                playVideo()
                            } else {
                                exitWithErrorDialog(apiResp.message)
                            }
                        }
                    }
                } catch (e: Exception) {
                    exitWithErrorDialog("服务器错误\n${e.localizedMessage}")
                }
            }
        } else {
            playVideo()
        }
    }

    /**
     * The dialog cannot be dismissed, so its button, which finishes the activity, is the only way
     * out.
     */
    fun exitWithErrorDialog(message: String) {
        AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage(message)
            .setPositiveButton("知道了") { _, _ ->
                finish()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Starts from playProgress and resets checkedProgress to it, so the first status check comes
     * only after the position moves on.
     */
    fun playVideo() {
        media_plan_player.setCacheFolderPath(cacheDir.absolutePath)
        checkedProgress = playProgress
        val headers = mutableMapOf<String, String>().apply {
            put("Referer", "http://video.example/")
        }
        media_plan_player.playPlanVideo(videoTitle, videoPath, playProgress, headers)
        media_plan_player.setVideoPlayCallback(object : SuperVideoPlayer.VideoPlayCallback {
            override fun onPlayBegin() {
                Log.d(TAG, "onPlayBegin")
            }

            override fun onSwitchPip() {
                Log.d(TAG, "onSwitchPip")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && MediaKit.enablePictureInPicture) {
                    // Records the current display size before the mode switch so
                    // onPictureInPictureModeChanged can compare against it later.
                    window.windowManager.defaultDisplay.getSize(normalSize)
                    enterPictureInPictureMode(PictureInPictureParams.Builder().build())
                }
            }

            override fun onProgress(duration: Int, progress: Int) {
                playProgress = progress
                // Saves locally only after more than SAVE_PROGRESS_INTERVAL units. With 10 saved,
                // 15 does not trigger a save but 16 does, and savedProgress becomes 16.
                if (playProgress - savedProgress > SAVE_PROGRESS_INTERVAL) {
                    savedProgress = playProgress
                    saveProgress(videoPrefix, videoPath, savedProgress)
                }
                // Throttles the server check to one per more than 25 units of progress.
                if (isFirstPlay() && progress - checkedProgress > 25) {
                    checkedProgress = progress
                    lifecycleScope.launch {
                        // A failed request is replaced by a status-0 response, so network errors
                        // let playback continue. Only an explicit non-zero status pauses the
                        // player and exits.
                        val resp = try {
                            ApiPlan().checkCoursePlayStatus(planId, chapterId)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            BaseResp().apply {
                                status = 0
                            }
                        }
                        if (resp.status != 0) { // 验证未通过
                            withContext(Dispatchers.Main) {
                                media_plan_player.onPause()
                                exitWithErrorDialog(resp.message)
                            }
                        }
                    }
                }
                // The flag stops a checkpoint dialog from opening again while one is already
                // pending.
                if (!checkingFace) {
                    checkingFace(progress)
                }
            }

            override fun onNetDisconnect() {
                Log.d(TAG, "onNetDisconnect")
            }

            override fun onFileNotFound() {
                Log.d(TAG, "onFileNotFound")
            }

            override fun onBack() {
                Log.d(TAG, "onCloseClick")
                finish()
            }

            override fun onPlayFinish() {
                Log.d(TAG, "onPlayFinish")
                finish()
            }
        })

        // The keynote loader is attached only when the keynote JSON is a non-empty array.
        if (isKeynoteValid()) {
            media_plan_player.keynoteLoader = object : PlanVideoView.KeynoteLoader {
                override fun onShowKeynote(time: String): String {
                    val template = getFromAssets()
                    if (template.isEmpty()) {
                        Log.w(TAG, "onLoadKeynoteHtml: Keynote html not found from assets.")
                    }
                    // The escaped dollar makes these literal "${ppts}" and "${position}"
                    // placeholders, replaced with the raw keynote JSON and the requested time.
                    val htmlStr = template.replace("\${ppts}", keynoteJson)
                        .replace("\${position}", time)
                    Log.d(TAG, "onLoadKeynoteHtml: htmlStr=$htmlStr")
                    return htmlStr
                }

                override val baseUrl: String get() {
                    return "file:///android_asset/1/1.html"
                }
            }
        }
    }

    var checkedProgress = 0
    var checkingFace = false
    /**
     * A checkpoint fires only when progress equals a stored value exactly. The player stays paused
     * until the server accepts a captured image. With relaunch=true the same checkpoint is
     * prompted again with retry wording.
     */
    fun checkingFace(progress: Int, relaunch: Boolean = false) {
        if (faceTimes.isEmpty()) {
            return
        }
        if (faceTimes.contains(progress)) {
            checkingFace = true
            Log.d(TAG, "checkingFace: progress = $progress")
            media_plan_player.onPause()
            AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(if (relaunch) "验证失败，请重新进行人脸验证" else "继续播放视频前，请先进行人脸验证")
                .setCancelable(false)
                .setPositiveButton(if (relaunch) "重新验证" else "开始验证") { _, _ ->
                    BaiduFace.startFace(this@PlanPlayerActivity) { imgBase64 ->
                        lifecycleScope.launch {
                            try {
                                ApiFace.faceForCourse(planId, courseId, chapterId, imgBase64)?.also { resp ->
                                    withContext(Dispatchers.Main) {
                                        if (resp.status == 0) {
                                            // Removing the entry stops the same position from
                                            // triggering again if it is reported once more.
                                            faceTimes.remove(progress)
                                            media_plan_player.goOnPlay()
                                            checkingFace = false
                                        } else {
                                            checkingFace(progress, true)
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                withContext(Dispatchers.Main) {
                                    // A thrown error is handled like a rejection: the user is
                                    // asked again, and the error text is shown as a toast.
                                    checkingFace(progress, true)
                                    Toast.makeText(
                                        this@PlanPlayerActivity,
                                        "服务器出错\n${e.localizedMessage}",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }
                    }
                }
                .show()
        }
    }

    /**
     * Returns false for blank text, text that does not parse as a JSON array, or an empty array.
     */
    private fun isKeynoteValid(): Boolean {
        if (keynoteJson.isBlank()) {
            Log.d(TAG, "无讲义数据")
            return false
        }
        try {
            if (JSONArray(keynoteJson).length() == 0) {
                Log.d(TAG, "讲义数据有效，但是没有内容")
                return false
            }
        } catch (e: JSONException) {
            Log.d(TAG, "无效的讲义数据")
            return false
        }
        Log.d(TAG, "讲义数据验证有效")
        return true
    }

    /**
     * Every exit path goes through here, so the caller always gets the last position and the
     * prefix under RESULT_OK.
     */
    override fun finish() {
        val data = Intent().apply {
            putExtra(ARG_PLAY_PROCESS, playProgress)
            putExtra(ARG_VIDEO_PREFIX, videoPrefix)
        }
        Log.d(TAG, "页面关闭，最后播放进度：${playProgress}")
        setResult(Activity.RESULT_OK, data)
        super.finish()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration?) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        media_plan_player.handleOnPictureInPictureModeChanged(isInPictureInPictureMode)
        Log.d(TAG, "isInPictureInPictureMode=${isInPictureInPictureMode}")
        Log.d(TAG, "newConfig=$newConfig")
        // Entering picture-in-picture records the size. On leaving, a size that differs from the
        // recorded one closes the activity, and a matching size keeps it open.
        if (isInPictureInPictureMode) {
            val windowManager = window.windowManager
            windowManager.defaultDisplay.getSize(normalSize)
        } else {
            val curSize = Point()
            val windowManager = window.windowManager
            windowManager.defaultDisplay.getSize(curSize)
            if (normalSize != curSize) {
                finish()
            }
        }
    }

    /**
     * Lines are joined with no separator, so "a" and "b" become "ab". Any read failure returns an
     * empty string, which onShowKeynote logs as missing.
     */
    private fun getFromAssets(): String {
        try {
            val inputStream = resources.assets.open("1/1.html")
            val bufReader = BufferedReader(InputStreamReader(inputStream))
            var line = ""
            var result = ""
            while (bufReader.readLine()?.also {
                    line = it
                } != null) result += line
            bufReader.close()
            return result
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    private fun uploadPlayProgress() {
        // Zero or negative positions are not uploaded.
        if (playProgress <= 0) {
            return
        }
        val planModuleKotlin = PlanModuleKotlin()
        val loginName = planModuleKotlin.loginName
        val api = ApiPlan()
        // The position is sent as its decimal string. The result is only logged, with failures
        // routed through onError.
        api.saveProgress(loginName, planId, courseId, chapterId, "$playProgress", object : Network.OnResponseBaseListener {
            override fun onSuccess() {
                Log.d(TAG, "uploadPlayProgress: success")
            }

            override fun onFailure(status: Int, message: String) = onError(message)

            override fun onError(message: String) {
                Log.d(TAG, "uploadPlayProgress: failure $message")
            }
        })
    }

    companion object {
        private const val TAG = "PlanPlayerActivity"

        /**
         * Unit of progress between local saves; see onProgress.
         */
        private const val SAVE_PROGRESS_INTERVAL = 5

        const val ARG_PLAN_ID = "ARG_PLAN_ID"
        const val ARG_COURSE_ID = "ARG_COURSE_ID"
        const val ARG_CHAPTER_ID = "ARG_CHAPTER_ID"
        const val ARG_VIDEO_TITLE = "ARG_VIDEO_TITLE"
        const val ARG_VIDEO_PATH = "ARG_VIDEO_PATH"
        const val ARG_VIDEO_PREFIX = "ARG_VIDEO_PREFIX"
        const val ARG_KEYNOTE_JSON = "ARG_KEYNOTE_JSON"
        const val ARG_PLAY_PROCESS = "ARG_PLAY_PROCESS"
        const val ARG_IS_FIRST_PLAY = "ARG_IS_FIRST_PLAY"

        /**
         * A blank path shows a toast and opens nothing. The result comes back under
         * MediaKit.REQUEST_PLAN_PLAYER_ACTIVITY.
         */
        @JvmStatic
        fun openPlanPlayer(activity: Activity, planVideo: PlanVideo) {
            if (planVideo.path.isBlank()) {
                Toast.makeText(activity, R.string.media_label_empty_video_url, Toast.LENGTH_SHORT).show()
                return
            }
            Intent(activity, PlanPlayerActivity::class.java).also { intent ->
                intent.putExtra(ARG_VIDEO_TITLE, planVideo.title)
                // The local progress key joins the ids with no separator. For example, planId
                // "12", courseId "3" and chapterId "45" give "12345".
                intent.putExtra(ARG_VIDEO_PREFIX, "${planVideo.planId}${planVideo.courseId}${planVideo.chapterId}")
                intent.putExtra(ARG_PLAN_ID, planVideo.planId)
                intent.putExtra(ARG_COURSE_ID, planVideo.courseId)
                intent.putExtra(ARG_CHAPTER_ID, planVideo.chapterId)
                intent.putExtra(ARG_VIDEO_PATH, planVideo.path)
                intent.putExtra(ARG_KEYNOTE_JSON, planVideo.keynoteJson)
                intent.putExtra(ARG_PLAY_PROCESS, planVideo.progress)
                intent.putExtra(ARG_IS_FIRST_PLAY, planVideo.isFirst)
                activity.startActivityForResult(intent, MediaKit.REQUEST_PLAN_PLAYER_ACTIVITY)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results are forwarded so the face-capture flow can go on after the user
        // answers a permission prompt.
        BaiduFace.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
