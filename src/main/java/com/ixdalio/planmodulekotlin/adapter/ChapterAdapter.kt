/*
 * Binds the chapters of one course into rows that show the title, duration, a study-status badge
 * and a download button with a label. Download state comes from downloadItems, which are matched
 * to chapters by title. Assigning downloadItems replaces its contents and redraws every row.
 * Binding also writes back into each Chapter: it attaches the matched DownloadItem and, for a
 * finished download that has a location, points the chapter's video at the local file. The
 * button's click goes to ChapterItemClickListener. networkAlertDialog asks the user before
 * allowing downloads over mobile data.
 */
package com.ixdalio.planmodulekotlin.adapter

import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.activity.CourseDetailActivity
import com.ixdalio.planmodulekotlin.base.BaseAdapter
import com.ixdalio.planmodulekotlin.base.OnRecylerViewItemClickLister
import com.ixdalio.planmodulekotlin.entities.Chapter
import com.ixdalio.planmodulekotlin.utils.NetUtil
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.qx.download.entity.DownloadItem

class ChapterAdapter(
    private var context: Context,
    internal var params: CourseDetailActivity.AdapterParams, //用来传递数据
    private var list: ArrayList<Chapter>,
    listener: OnRecylerViewItemClickLister
) :
    BaseAdapter<Chapter>(list, listener) {

    override fun getLayoutResId(): Int {
        return R.layout.item_chapter_list
    }

    /**
     * The setter keeps the same backing list, clears it, copies the new items in, and redraws
     * every row.
     */
    var downloadItems = arrayListOf<DownloadItem>()
        set(value) {
            field.clear()
            field.addAll(value)
            notifyDataSetChanged()
        }

    override fun onBindViewHolder(holder: BaseAdapter<Chapter>.ViewHolder, position: Int) {
        val chapter = list[position]
        holder.itemView.findViewById<TextView>(R.id.chapter_name).text = chapter.title
        holder.itemView.findViewById<TextView>(R.id.duration).text = chapter.duration

        // A null status is shown the same way as "not attempted"; the when below covers the three
        // known status strings.
        if (chapter.study_progress.status == null) {
            holder.itemView.findViewById<TextView>(R.id.status)
                .setBackgroundResource(R.drawable.dark_gray_rectangle)
            holder.itemView.findViewById<TextView>(R.id.status).text =
                holder.itemView.context.getString(R.string.not_learn)
        }
        when (chapter.study_progress.status) {
            "incomplete" -> {//学习中
                holder.itemView.findViewById<TextView>(R.id.status)
                    .setBackgroundResource(R.drawable.rectangle_button)
                holder.itemView.findViewById<TextView>(R.id.status).text =
                    holder.itemView.context.getString(R.string.learning)
            }
            "not attempted" -> {//未学习
                holder.itemView.findViewById<TextView>(R.id.status)
                    .setBackgroundResource(R.drawable.dark_gray_rectangle)
                holder.itemView.findViewById<TextView>(R.id.status).text =
                    holder.itemView.context.getString(R.string.not_learn)
            }
            "completed" -> {
                holder.itemView.findViewById<TextView>(R.id.status)
                    .setBackgroundResource(R.drawable.orange_rectangle)
                holder.itemView.findViewById<TextView>(R.id.status).text =
                    holder.itemView.context.getString(R.string.done)
            }
        }

        // This sets the default button visibility; the download status branches below may override
        // it, and without a network it is hidden again after them.
        if (NetUtil.isNetworkAvalibleService(holder.itemView.context)) {
            holder.itemView.findViewById<Button>(R.id.load_button).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<Button>(R.id.load_button).visibility = View.GONE
        }

        // These defaults mean a chapter with no matching download item shows the "not downloaded"
        // state (status 0) with no progress text.
        var status = 0
        var progressText = ""
        for (index in downloadItems.indices) {
            // Chapters are matched by title, and the break keeps only the first match, so chapters
            // with the same title all get the first item.
            if (downloadItems[index].title == chapter.title) {
                // The !! throws if a matched item has a null status.
                status = downloadItems[index].status!!
                // The size is converted to Float before dividing, so the share is not cut to 0 by
                // integer division, e.g. 512 of 2048 gives 0.25 × 100 = "25%"; a total of 0 or
                // less shows "下载中".
                progressText = if (downloadItems[index].total_size > 0) {
                    "${(downloadItems[index].download_size.toFloat() / downloadItems[index].total_size * 100).toInt()}%"
                } else {
                    "下载中"
                }
                chapter.downloadItem = downloadItems[index]
                var downloadItem = chapter.downloadItem
                if (downloadItem != null && downloadItem.status == 3 &&
                    !TextUtils.isEmpty(downloadItem.location)
                ) {
                    chapter.video = "file://" + downloadItem.location
                }
                break
            }
        }
        val loadButton = holder.itemView.findViewById<Button>(R.id.load_button)
        // The tag is rewritten on every bind, so it always holds the status from the latest match,
        // or 0 if nothing matched.
        loadButton.tag = status

        // The label colour is reset on every bind because status -1 turns it red and rows are
        // reused; without the reset, other states would keep the red text.
        holder.itemView.findViewById<TextView>(R.id.load_tv)
            .setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.text_color))
        // A status outside -1 to 3 matches no branch and leaves the button and label as set
        // earlier.
        when (status) {
            -1 -> {
                holder.itemView.findViewById<Button>(R.id.load_button).visibility = View.VISIBLE
                holder.itemView.findViewById<Button>(R.id.load_button)
                    .setBackgroundResource(R.drawable.undownload)
                holder.itemView.findViewById<TextView>(R.id.load_tv).setText(R.string.chapter_list_download_failed)
                holder.itemView.findViewById<TextView>(R.id.load_tv).setTextColor(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        R.color.red
                    )
                )
            }
            0 -> {//未开始
                holder.itemView.findViewById<Button>(R.id.load_button).visibility = View.VISIBLE
                holder.itemView.findViewById<Button>(R.id.load_button)
                    .setBackgroundResource(R.drawable.undownload)
                holder.itemView.findViewById<TextView>(R.id.load_tv).setText(R.string.chapter_list_undownload)
            }
            1 -> {//任务等待（已加入列表）
                holder.itemView.findViewById<Button>(R.id.load_button).visibility = View.VISIBLE
                holder.itemView.findViewById<Button>(R.id.load_button)
                    .setBackgroundResource(R.drawable.waitingdown)
                holder.itemView.findViewById<TextView>(R.id.load_tv).setText(R.string.chapter_list_wait_download)
            }
            2 -> {//下载中
                holder.itemView.findViewById<Button>(R.id.load_button).visibility = View.VISIBLE
                holder.itemView.findViewById<Button>(R.id.load_button)
                    .setBackgroundResource(R.drawable.pausedown)
                holder.itemView.findViewById<TextView>(R.id.load_tv).text = progressText
            }
            3 -> {//下载完成
                // A finished download hides the button but keeps the label visible with the
                // "downloaded" text.
                holder.itemView.findViewById<Button>(R.id.load_button).visibility = View.GONE
                holder.itemView.findViewById<Button>(R.id.load_button)
                    .setBackgroundResource(R.drawable.pausedown)
                holder.itemView.findViewById<TextView>(R.id.load_tv).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.load_tv).setText(R.string.chapter_list_downloaded)
            }
        }
        // This check runs after the status branches and overrides them, e.g. a waiting (1) row
        // with no network still hides its button.
        if (!NetUtil.isNetworkAvalibleService(holder.itemView.context)) loadButton.visibility = View.GONE
        // A new listener is attached on each bind, holding this row's view and its chapter as they
        // are now.
        holder.itemView.findViewById<Button>(R.id.load_button).setOnClickListener(
            ChapterItemClickListener(
                holder.itemView, this, chapter
            )
        )
    }

    /**
     * The positive button saves permission for mobile-data downloads and then calls performClick
     * on the given button, so its click handler runs again with that permission stored; the
     * negative button uses NetworkAlertDialogCancelListener.
     */
    fun networkAlertDialog(button: Button) {
        val dialog = AlertDialog.Builder(context)
        dialog.setMessage("当前网络为2G/3G/4G\n是否确定开启允许下载?")
        dialog.setNegativeButton(R.string.cancel, NetworkAlertDialogCancelListener)
            .setPositiveButton(R.string.commit, object : DialogInterface.OnClickListener {
                override fun onClick(p0: DialogInterface?, p1: Int) {
                    PreferenceUtils(context).saveCanUse3gDownload(true);
                    button.performClick();
                    p0?.dismiss()
                }

            }).show()
    }

}
