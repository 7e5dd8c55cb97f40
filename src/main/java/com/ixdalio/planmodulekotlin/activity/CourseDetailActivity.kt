package com.ixdalio.planmodulekotlin.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.adapter.ChapterAdapter
import com.ixdalio.planmodulekotlin.adapter.ChapterItemClickListener
import com.ixdalio.planmodulekotlin.base.BaseActivity
import com.ixdalio.planmodulekotlin.base.OnRecylerViewItemClickLister
import com.ixdalio.planmodulekotlin.entities.Chapter
import com.ixdalio.planmodulekotlin.entities.StudyProgress
import com.ixdalio.planmodulekotlin.network.ApiPlan
import com.ixdalio.qx.download.Download
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.utils.ToastUtils

/**
 * A course's chapters with their study and download status; a tap plays the chapter.
 */
class CourseDetailActivity : BaseActivity() {

    /** What the chapter rows need to know of their course. */
    class AdapterParams(val planId: String, val planName: String, val courseId: String, val courseName: String)

    private val chapters = ArrayList<Chapter>()
    private lateinit var params: AdapterParams
    lateinit var adapter: ChapterAdapter
    /**
     * The video prefix and seconds that the player gave back last: the player sends them to the
     * server only when it stops, after this screen has reloaded.
     */
    private var played: Pair<String, Int>? = null

    /** The download rows follow the engine's progress. */
    private val downloads = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            adapter.downloadItems = ChapterItemClickListener.downloadsOf(params)
        }
    }

    override fun getLayoutResId() = R.layout.activity_course_detail

    override fun init() {
        params = AdapterParams(
            intent.getStringExtra(PLAN_ID).orEmpty(), intent.getStringExtra(PLAN_NAME).orEmpty(),
            intent.getStringExtra(COURSE_ID).orEmpty(), intent.getStringExtra(COURSE_NAME).orEmpty()
        )
        supportActionBar?.title = params.courseName
        adapter = ChapterAdapter(this, params, chapters, object : OnRecylerViewItemClickLister {
            override fun onItemClick(position: Int) = play(chapters[position])
        })
        findViewById<RecyclerView>(R.id.chapter_list).apply {
            layoutManager = LinearLayoutManager(this@CourseDetailActivity)
            addItemDecoration(DividerItemDecoration(this@CourseDetailActivity, DividerItemDecoration.VERTICAL))
            adapter = this@CourseDetailActivity.adapter
        }
        registerReceiver(downloads, IntentFilter().apply {
            addAction(Download.DOWNLOAD_IN_PROGRESS_ACTION)
            addAction(Download.DOWNLOAD_FINISHED_ACTION)
        })
        load()
    }

    override fun onDestroy() {
        unregisterReceiver(downloads)
        super.onDestroy()
    }

    private fun load() {
        ApiPlan().chapters(loginName, params.planId, params.courseId, object : Network.OnResponseListListener<Chapter> {
            override fun onSuccess(list: List<Chapter>?) {
                chapters.clear()
                list?.let { chapters.addAll(it.map(::withPlayed)) }
                adapter.downloadItems = ChapterItemClickListener.downloadsOf(params)
            }

            override fun onFailure(status: Int, message: String) = onError(message)

            override fun onError(message: String) = ToastUtils.showToast(this@CourseDetailActivity, message)
        })
    }

    /** The chapter with the progress that the player gave back, where that is further than the server's. */
    private fun withPlayed(chapter: Chapter): Chapter {
        val (prefix, seconds) = played ?: return chapter
        if (prefix != params.planId + params.courseId + chapter.id) return chapter
        if (seconds <= chapter.study_progress.progress) return chapter
        // The duration reads "mm:ss" (or "hh:mm:ss").
        val duration = chapter.duration.split(":").fold(0) { total, part -> total * 60 + (part.toIntOrNull() ?: 0) }
        return chapter.copy(study_progress = StudyProgress(if (seconds >= duration) "completed" else "incomplete", seconds))
    }

    /** A chapter not yet completed plays as a first play, from where the user left it. */
    private fun play(chapter: Chapter) {
        PlanPlayerActivity.openPlanPlayer(this, PlanVideo(
            chapter.video, chapter.title, params.planId, params.courseId, chapter.id, chapter.keynote,
            chapter.study_progress.progress, chapter.study_progress.status != "completed"
        ))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        data?.getStringExtra(PlanPlayerActivity.ARG_VIDEO_PREFIX)?.let {
            played = it to data.getIntExtra(PlanPlayerActivity.ARG_PLAY_PROCESS, 0)
        }
        load()
    }

    companion object {
        const val PLAN_ID = "plan_id"
        const val PLAN_NAME = "plan_name"
        const val COURSE_ID = "course_id"
        const val COURSE_NAME = "course_name"
    }
}
