package com.ixdalio.planmodulekotlin.adapter

import android.view.View
import android.widget.Button
import com.ixdalio.planmodulekotlin.activity.CourseDetailActivity
import com.ixdalio.planmodulekotlin.entities.Chapter
import com.ixdalio.planmodulekotlin.utils.NetUtil
import com.ixdalio.qx.download.Download
import com.ixdalio.qx.download.entity.DownloadItem
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.ToastUtils

/**
 * A chapter row's download button: the status the row stored in the button's tag decides. A new,
 * failed or paused download starts on Wi-Fi, or on mobile data once it is allowed (else the
 * mobile-data dialog asks); a running one pauses.
 */
class ChapterItemClickListener(
    private val itemView: View,
    private val adapter: ChapterAdapter,
    private val chapter: Chapter
) : View.OnClickListener {

    override fun onClick(view: View) {
        val context = itemView.context
        when (view.tag as? Int ?: 0) {
            2 -> Download.stop()
            3 -> return
            else -> when {
                !NetUtil.isNetworkAvalibleService(context) -> {
                    ToastUtils.showToast(context, "网络不可用")
                    return
                }
                !NetUtil.isWifi(context) && !PreferenceUtils(context).canUse3gDownload -> {
                    adapter.networkAlertDialog(view as Button)
                    return
                }
                else -> Download.start(DownloadItem().apply {
                    url = chapter.video
                    title = chapter.title
                    img = ""
                    group_title = adapter.params.planName
                    type = TYPE
                })
            }
        }
        adapter.downloadItems = downloadsOf(adapter.params)
    }

    companion object {
        /** The type of the downloads of training chapters. */
        const val TYPE = "培训课程"

        /** Every download of the plan's chapters, whatever its status. */
        fun downloadsOf(params: CourseDetailActivity.AdapterParams) =
            ArrayList((-1..3).flatMap { Download.getDownloadItemsByGroupAndType(params.planName, TYPE, it) })
    }
}
