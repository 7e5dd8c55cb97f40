/*
 * Lists message categories fetched with ApiMessage.category, supports pull-to-refresh, and opens
 * MessageListActivity for the tapped category. Every load goes through the handler's LOAD_DATA
 * message. It is sent once when the screen starts, again on each swipe refresh, and again when the
 * list screen returns RESULT_OK. A successful load replaces the contents of the shared categories
 * list in place and notifies the adapter. A failed load keeps the old contents. In both cases
 * loading indicators stop and showList picks between the list and the empty layout from whether
 * categories has items.
 */
package com.ixdalio.rx.message

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.CommonAdapter
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.message.ApiMessage
import com.ixdalio.rx.network.message.MessageCategoryModel
import com.ixdalio.rx.utils.ViewHolder
import kotlinx.android.synthetic.main.activity_message_center.*

/**
 * Description: 消息中心,显示消息列表,跳往各个消息地址.
 */
class MessageCenterActivity : BaseActivity() {

    companion object {
        private const val TAG = "MessageCenterActivity"

        private const val REQUEST_LIST = 0xC9

        private const val LOAD_DATA = 0x203
    }

    // The callback handles only LOAD_DATA and returns true for it. Any other what code returns
    // false, so the message counts as unhandled.
    private val handler = Handler(object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            when(msg.what) {
                LOAD_DATA -> {
                    // 加载消息分类
                    ApiMessage.category(
                            { list ->
                                hideLoading()
                                swipe_container.isRefreshing = false
                                // categories is the same list object the adapter was built with.
                                // Its contents are therefore swapped in place rather than
                                // replacing the list.
                                categories.clear()
                                categories.addAll(list)
                                adapter.notifyDataSetChanged()
                                showList(categories.isNotEmpty())
                            },
                            { _, _ ->
                                hideLoading()
                                swipe_container.isRefreshing = false
                                // On failure the previous categories remain. A failed refresh
                                // after a good load still shows the list, while a failed first
                                // load shows the empty layout.
                                showList(categories.isNotEmpty())
                            }
                    )
                    return true
                }
            }
            return false
        }
    })

    // handler is declared above this field but its callback only runs once a message is processed.
    // By then categories and adapter are initialized.
    private val categories = ArrayList<MessageCategoryModel>()
    private val adapter = MessageAdapter(categories)

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv)?.run {
            text = "消息"
        }
        swipe_container.setColorSchemeResources(R.color.colorPrimary)
        swipe_container.setOnRefreshListener {
            handler.sendEmptyMessage(LOAD_DATA)
        }
        // Only the first load shows the loading view. Later refreshes rely on the swipe indicator,
        // which both callbacks turn off.
        showLoading()
        handler.sendEmptyMessage(LOAD_DATA)
        message_lv.adapter = adapter
        message_lv.setOnItemClickListener { adapterView, view, position, l ->
            val item = categories.get(position)
            val intent = Intent(this@MessageCenterActivity, MessageListActivity::class.java)
            intent.putExtra(MessageListActivity.KEY_TITLE, item.title)
            intent.putExtra(MessageListActivity.KEY_TYPE, item.type)
            // REQUEST_LIST lets onActivityResult recognize the return from this list screen.
            startActivityForResult(intent, REQUEST_LIST)
        }
    }

    private fun showList(isShow: Boolean) {
        // Exactly one of the two views is visible. When isShow is true the list is shown and the
        // empty layout is gone, and the reverse when it is false.
        findViewById<View>(R.id.no_data_layout).visibility = if (isShow) View.GONE else View.VISIBLE
        findViewById<View>(R.id.message_lv).visibility = if (isShow) View.VISIBLE else View.GONE
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // MessageListActivity sets RESULT_OK after marking a message read, so categories are
        // reloaded to refresh their new counts.
        if(requestCode == REQUEST_LIST && resultCode == Activity.RESULT_OK) {
            // 重新执行
            handler.sendEmptyMessage(LOAD_DATA)
        }
    }

    /**
     * 获取layout id
     *
     *
     * Get the layout id
     *
     * @return layout id
     */
    override fun getLayoutId() = R.layout.activity_message_center

    private inner class MessageAdapter(datas: MutableList<MessageCategoryModel>)
        : CommonAdapter<MessageCategoryModel>(datas, R.layout.message_item_layout) {

        /**
         * 填充数据
         *
         *
         * Convert the data
         *
         * @param holder [ViewHolder] to be filled
         * @param category data Bean
         */
        override fun convert(holder: ViewHolder, category: MessageCategoryModel) {
            holder
                    .setText(R.id.message_item_title_tv, category.showTitle)
                    .setText(R.id.message_item_content_tv, category.content)
                    .setImage(R.id.message_item_iv, category.iconResId)
            // The badge is hidden first so that each bind decides visibility from this category
            // alone. For example, a newCount of 3 shows "3", while 0 or less stays hidden.
            holder.setVisibility(R.id.message_item_new_count_tv, View.GONE)
            if(category.newCount > 0) {
                holder.setText(R.id.message_item_new_count_tv, category.newCount.toString())
                        .setVisibility(R.id.message_item_new_count_tv, View.VISIBLE)
            }
        }

    }

}
