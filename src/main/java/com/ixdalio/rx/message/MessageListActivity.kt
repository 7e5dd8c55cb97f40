/*
 * Lists the messages of the type passed in KEY_TYPE, using KEY_TITLE as the screen title. Two
 * queued handler messages do the work. LOAD_LIST fetches the list and installs a new adapter.
 * MARK_READ sends a read request for a tapped message, then on success sets RESULT_OK and queues
 * another LOAD_LIST. Tapping a row first hands the message to MessageDispatcher, and only unread
 * messages are then marked. The RESULT_OK is what makes MessageCenterActivity reload its
 * categories.
 */
package com.ixdalio.rx.message

import android.app.Activity
import android.os.Handler
import android.os.Message
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.CommonAdapter
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.message.ApiMessage
import com.ixdalio.rx.network.message.MessageModel
import com.ixdalio.rx.utils.TimeUtils
import com.ixdalio.rx.utils.ViewHolder
import kotlinx.android.synthetic.main.activity_message_list.*

/**
 * Description:消息列表
 */
class MessageListActivity : BaseActivity() {

    companion object {
        private const val TAG = "MessageListActivity"

        const val KEY_TITLE = "TITLE"
        const val KEY_TYPE = "TYPE"

        private const val LOAD_LIST = 0x247

        private const val MARK_READ = 0x354
    }

    private val handler = Handler(object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            when(msg.what) {
                LOAD_LIST -> {
                    // A missing KEY_TYPE extra is sent as "".
                    ApiMessage.list(intent.getStringExtra(KEY_TYPE) ?: "",
                            { list ->
                                hideLoading()
                                // Each successful load builds a new adapter over a fresh mutable
                                // copy of the result. A failed load keeps whatever adapter and
                                // rows were already shown.
                                message_list_lv.adapter = MessageListAdapter(list.toMutableList())
                            },
                            { _, _ ->
                                hideLoading()
                            })
                    return true
                }
                MARK_READ -> {
                    // obj is the MessageModel attached by obtainMessage(MARK_READ, item) in the
                    // click listener.
                    val messageModel: MessageModel = msg.obj as MessageModel
                    // 标记已读后刷新列表
                    ApiMessage.read(messageModel.messageId, intent.getStringExtra(KEY_TYPE) ?: "",
                            {
                                // The result is set only after a successful read request, so
                                // returning without marking anything read leaves the result unset.
                                setResult(Activity.RESULT_OK)
                                // The reload redraws the row with its read colors.
                                loadListData()
                            },
                            { _, _ -> })
                    return true
                }
            }
            return false
        }
    })

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv)?.run {
            text = intent.getStringExtra(KEY_TITLE)
        }
        message_list_lv.setOnItemClickListener { adapterView, view, position, id ->
            val item = adapterView.getItemAtPosition(position) as MessageModel
            // The dispatcher is called for every tap, whether or not the message is read, and
            // before any read request is queued.
            MessageDispatcher.messageListItemClick(this, intent.getStringExtra(KEY_TYPE), item)
            if(!item.isRead) {
                // Already-read messages skip the read request and therefore cause no reload or
                // result.
                handler.sendMessage(handler.obtainMessage(MARK_READ, item))
            }
        }
        showLoading()
        loadListData()
    }

    private fun loadListData() {
        handler.sendEmptyMessage(LOAD_LIST)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * 获取layout id
     *
     * Get the layout id
     *
     * @return layout id
     */
    override fun getLayoutId() = R.layout.activity_message_list

    private inner class MessageListAdapter(dataList: MutableList<MessageModel>)
        : CommonAdapter<MessageModel>(dataList, R.layout.message_list_item_layout) {
        /**
         * 填充数据
         *
         * Fill the data
         *
         * @param holder [ViewHolder] to be filled
         * @param messageModel data Bean
         */
        override fun convert(holder: ViewHolder, messageModel: MessageModel) {
            holder
                    .setText(R.id.message_list_item_content_tv, messageModel.content)
                    .setText(R.id.message_list_item_time_tv, TimeUtils.getDateTimeDescription(messageModel.createTime))
                    .setText(R.id.message_list_item_title_tv, messageModel.title)
            // Read messages draw all three texts in darker_gray. Unread ones use
            // tab_indicator_text for content and time and black for the title.
            holder.setTextColor(R.id.message_list_item_content_tv,
                    ContextCompat.getColor(this@MessageListActivity,
                            if(messageModel.isRead) android.R.color.darker_gray else android.R.color.tab_indicator_text))
            holder.setTextColor(R.id.message_list_item_time_tv,
                    ContextCompat.getColor(this@MessageListActivity,
                            if(messageModel.isRead) android.R.color.darker_gray else android.R.color.tab_indicator_text))
            holder.setTextColor(R.id.message_list_item_title_tv,
                    ContextCompat.getColor(this@MessageListActivity,
                            if(messageModel.isRead) android.R.color.darker_gray else android.R.color.black))
        }
    }
}
