/*
 * Binds a mutable list of download records to rows that show a cover image, title, megabyte
 * progress and a status label, and lets each row's button pause, resume or retry its download. The
 * status code of each DownloadItem picks the label and button background when the row is bound.
 * After that, taps move the row's state through the button's tag rather than through the item, and
 * start work through Download on a shared thread pool. Edit mode comes from the listener's
 * editStatus(), which is read when rows are created and when edit() is called. It shows the delete
 * buttons, which remove a record both from Download and from the list shared with the caller.
 */
package com.ixdalio.rx.download

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.qx.R
import com.ixdalio.qx.download.Download
import com.ixdalio.qx.download.entity.DownloadItem
import com.ixdalio.rx.utils.HttpUtil
import com.ixdalio.planmodulekotlin.utils.NetUtil
import com.ixdalio.rx.utils.PreferenceUtils
import com.longsichao.app.rx.base.image.BaseImage

/**
 * [RecyclerView.Adapter] that can display a [DownloadItem] and makes a call to the
 * specified [DownloadFragment.OnListFragmentInteractionListener].
 */
class MyDownloadRecyclerViewAdapter(
    val items: MutableList<DownloadItem>,
    private val mListener: DownloadFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<MyDownloadRecyclerViewAdapter.ViewHolder>() {

    /**
     * Decides whether delete buttons are shown; it is only ever set from the listener, so it stays
     * false when there is no listener.
     */
    private var isEdit = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_download, parent, false)
        // Edit mode is read here too, so rows created after the mode changes match it even before
        // edit() is called.
        mListener?.apply {
            isEdit = editStatus()
        }
        return ViewHolder(view)
    }

    /**
     * Re-reads edit mode from the listener and rebinds every row, which shows or hides each delete
     * button.
     */
    fun edit() {
        mListener?.apply {
            isEdit = editStatus()
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context
        val downloadItem = items[position]

        BaseImage.showImage(downloadItem.img, holder.mImageView)
        holder.mTitle.text = downloadItem.title
        // Sizes are divided by 1000 twice with integer division, so 12,345,678 of 50,000,000 shows
        // "12M/50M", and anything under 1,000,000 shows 0M.
        holder.mProgressTv.text =
            "${downloadItem.download_size / 1000 / 1000}M/${downloadItem.total_size / 1000 / 1000}M"
        // Above 1000 MB the raw byte count could pass Int's range once converted, so the bar
        // switches to whole megabytes: a total of 2,500,000,000 gives max 2500. Below that limit
        // raw values are used, for example max 50,000,000, which fits in an Int.
        if (downloadItem.total_size / 1000 / 1000 > 1000) {
            holder.mBar.max = (downloadItem.total_size / 1000 / 1000).toInt()
            holder.mBar.progress = (downloadItem.download_size / 1000 / 1000).toInt()
        } else {
            holder.mBar.max = downloadItem.total_size.toInt()
            holder.mBar.progress = downloadItem.download_size.toInt()
        }
        //下载记录按钮设置
        holder.downloadTv.setTextColor(ContextCompat.getColor(context, R.color.color_999999))
        // Codes 3 and 2 show the pause drawable and 1 shows the waiting one. Codes 0 and -1 keep
        // the default undownload drawable, and -1 also turns the label red. Any other code leaves
        // the label empty.
        var status = downloadItem.status
        var drawResid = R.drawable.undownload
        var text = ""

        when (status) {
            3 -> {
                text = "已下载"
                drawResid = R.drawable.pausedown
            }
            2 -> {
                text = "下载中"
                drawResid = R.drawable.pausedown
            }
            -1 -> {
                text = "下载失败"
                holder.downloadTv.setTextColor(Color.RED)
            }
            1 -> {
                text = "已暂停"
                drawResid = R.drawable.waitingdown
            }
            0 -> {
                text = "未开始"
            }
            else -> {
                // Zero means no background is set below, so the button keeps whatever background
                // the recycled view last had.
                drawResid = 0
            }
        }
        holder.downloadTv.text = text
        if (drawResid != 0) {
            holder.downloadButton.setBackgroundResource(drawResid)
        }
        // Branches on the status in the button's tag: set here at bind time, and by each tap below,
        // so a second tap before the row is rebound acts on the new state.
        holder.downloadButton.tag = status
        holder.downloadButton.setOnClickListener {
            // Taps with tag 0, 3 or any other code not listed do nothing.
            when (holder.downloadButton.tag) {
                0 -> {
                }
                // Downloading to paused: the row is updated locally, Download.stop() is called,
                // and the item below this one is started if there is one. adapterPosition is read
                // at tap time, so it reflects any moves since binding.
                2 -> {
                    holder.downloadButton.visibility = View.VISIBLE
                    holder.downloadButton.setBackgroundResource(R.drawable.waitingdown)
                    holder.downloadButton.tag = 1
                    holder.downloadTv.setText(R.string.chapter_list_wait_download)
                    Download.stop()
                    if (holder.adapterPosition + 1 < items.size) {
                        Download.start(items[holder.adapterPosition + 1])
                    }
                }
                // Paused to downloading, but only when there is a network and either Wi-Fi or the
                // saved permission to use mobile data. Otherwise a toast explains why and the tag
                // stays 1.
                1 -> {
                    val preferenceUtils = PreferenceUtils(context)
                    if (!NetUtil.isNetworkAvalibleService(context)) {
                        Toast.makeText(context, R.string.label_no_network, Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    if (!NetUtil.isWifi(context) && !preferenceUtils.getCanUse3gDownload()) {
                        Toast.makeText(
                            context, R.string.label_no_mobile_network_download,
                            Toast.LENGTH_SHORT
                        ).show()
                        return@setOnClickListener
                    }
                    holder.downloadButton.visibility = View.VISIBLE
                    holder.downloadButton.tag = 2
                    holder.downloadButton.setBackgroundResource(R.drawable.pausedown)
                    holder.downloadTv.setText(R.string.chapter_list_downloading)
                    // Download.start runs on the pool so the click handler returns at once. An
                    // exception there is only printed, and the row keeps showing the downloading
                    // state.
                    HttpUtil.getThreadPoolExecutor().execute(object : Runnable {
                        override fun run() {
                            try {
                                Download.start(downloadItem)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    })
                }
                -1 -> {
                    // Failed to downloading, with the same network checks as resuming. It also
                    // restores the grey label colour that the failed state set to red.
                    val preferenceUtils = PreferenceUtils(context)
                    if (!NetUtil.isNetworkAvalibleService(context)) {
                        Toast.makeText(context, R.string.label_no_network, Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    if (!NetUtil.isWifi(context) && !preferenceUtils.getCanUse3gDownload()) {
                        Toast.makeText(
                            context, R.string.label_no_mobile_network_download,
                            Toast.LENGTH_SHORT
                        ).show()
                        return@setOnClickListener
                    }
                    //开始下载
                    holder.downloadButton.visibility = View.VISIBLE
                    holder.downloadButton.tag = 2
                    holder.downloadButton.setBackgroundResource(R.drawable.pausedown)
                    holder.downloadTv.setText(R.string.chapter_list_downloading)
                    holder.downloadTv.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.color_999999
                        )
                    )
                    //开始下载
                    HttpUtil.getThreadPoolExecutor().execute(object : Runnable {
                        override fun run() {
                            try {
                                Download.start(downloadItem)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    })
                }
            }
        }
        // Taps elsewhere on the row pass the item to the listener, if there is one.
        holder.mView.setOnClickListener {
            mListener?.onListFragmentInteraction(downloadItem)
        }

        holder.mDeleteButton.visibility = if (isEdit) View.VISIBLE else View.GONE
        // Deletes through Download, removes the first equal element from the list shared with the
        // caller, then rebinds every row.
        holder.mDeleteButton.setOnClickListener {
            Download.delete(downloadItem)
            items.remove(downloadItem)
            notifyDataSetChanged()
        }

    }

    override fun getItemCount(): Int = items.size

    /**
     * Looks up each child view once per row, so binding doesn't search the layout again.
     */
    class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mDeleteButton: ImageButton = mView.findViewById(R.id.download_delete_ib)
        val mImageView: ImageView = mView.findViewById(R.id.download_iv)
        val mTitle: TextView = mView.findViewById(R.id.download_title_tv)
        val mBar: ProgressBar = mView.findViewById(R.id.download_progress_pb)
        val mProgressTv: TextView = mView.findViewById(R.id.download_progress_tv)
        val downloadButton: Button = mView.findViewById(R.id.download_button)
        val downloadTv: TextView = mView.findViewById(R.id.download_tv)
    }
}
