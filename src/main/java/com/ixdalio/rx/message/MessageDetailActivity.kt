/*
 * Shows the title, time and content of one message. If the launching intent carries no KEY_ID, the
 * values come straight from the KEY_TITLE, KEY_TIME and KEY_CONTENT extras. Otherwise the message
 * is fetched by id through ApiMessage.info and the views are filled on success. On failure the
 * views are left as laid out.
 */
package com.ixdalio.rx.message

import android.text.TextUtils
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.message.ApiMessage
import com.ixdalio.rx.network.message.MessageModel
import com.ixdalio.rx.utils.TimeUtils
import kotlinx.android.synthetic.main.activity_message_detail.*

/**
 * Description: 消息详情
 */
class MessageDetailActivity: BaseActivity() {

    companion object {
        private const val TAG = "MessageDetailActivity"

        const val KEY_ID = "ID"
        const val KEY_TITLE = "TITLE"
        const val KEY_TIME = "TIME"
        const val KEY_CONTENT = "CONTENT"
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv)?.run {
            text = "消息详情"
        }
        // TextUtils.isEmpty treats a missing extra (null) and "" the same way, so either one takes
        // the extras path.
        if(TextUtils.isEmpty(intent.getStringExtra(KEY_ID))) {
            message_detail_title_tv.text = intent.getStringExtra(KEY_TITLE)
            message_detail_time_tv.text = TimeUtils.getDateTimeDescription(intent.getStringExtra(KEY_TIME))
            message_detail_content_tv.text = intent.getStringExtra(KEY_CONTENT)
        } else {
            // This branch already ensures the id is non-empty. The ?: "" only satisfies the
            // non-null parameter type.
            ApiMessage.info(intent.getStringExtra(KEY_ID) ?: "",
                    {model: MessageModel ->
                        message_detail_title_tv.text = model.title
                        message_detail_time_tv.text = TimeUtils.getDateTimeDescription(model.createTime)
                        message_detail_content_tv.text = model.content
                    },
                    { _, _ -> }
            )
        }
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
     *
     * Get the layout id
     *
     * @return layout id
     */
    override fun getLayoutId() = R.layout.activity_message_detail
}
