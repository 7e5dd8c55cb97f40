package com.ixdalio.rx.network.message

import com.ixdalio.qx.R
import com.ixdalio.rx.network.BaseResp
import com.ixdalio.rx.network.annotation.MessageType

/**
 * A message category of the message centre; type is the category sent to list and read.
 */
data class MessageCategoryModel(
    val title: String = "",
    val showTitle: String = "",
    val content: String = "",
    val newCount: Int = 0,
    val createTime: String = "",
    val type: String = ""
) {
    val iconResId: Int
        get() = when (type) {
            MessageType.MESSAGE_TYPE_PLAN -> R.drawable.message_plan
            "tip_msg" -> R.drawable.message_tip
            else -> R.drawable.message_notification
        }
}

/**
 * One message; createTime is "yyyy-MM-dd HH:mm:ss", businessId the URL or id its sourceType needs.
 */
data class MessageModel(
    val messageId: String = "",
    val title: String = "",
    val content: String = "",
    val createTime: String = "",
    val sourceType: String = "",
    val businessId: String? = null,
    val isRead: Boolean = false
)

/** A pushed notification: its source type and the id or URL that goes with it. */
class NotificationModel(val type: String? = null, val id: String? = null)

class MessageCategoryResp(val data: List<MessageCategoryModel> = emptyList()) : BaseResp()

class MessageListResp(val data: List<MessageModel> = emptyList()) : BaseResp()

class MessageInfoResp(val data: MessageModel = MessageModel()) : BaseResp()
