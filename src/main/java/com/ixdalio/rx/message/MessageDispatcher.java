package com.ixdalio.rx.message;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ixdalio.rx.activity.MainActivity;
import com.ixdalio.rx.activity.WebActivity;
import com.ixdalio.rx.network.annotation.MessageType;
import com.ixdalio.rx.network.annotation.SourceType;
import com.ixdalio.rx.network.message.MessageModel;
import com.ixdalio.rx.network.message.NotificationModel;
import com.ixdalio.rx.payment.Payment;
import com.ixdalio.rx.utils.UserManager;
import com.google.gson.Gson;

public class MessageDispatcher {

    static void messageListItemClick(Context context, @MessageType String messageType, MessageModel message) {
        switch (messageType) {
            case "tip_msg":
            case MessageType.MESSAGE_TYPE_NOTIFICATION:
                openSource(context, message.getSourceType(), message.getBusinessId(), message);
                break;
            case MessageType.MESSAGE_TYPE_PLAN:
                openMessageDetail(context, message);
                break;
        }
    }

    public static void notificationMessage(Context context, String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // 解析消息,通知消息对象
        final Gson gson = new Gson();
        NotificationModel notification = gson.fromJson(message, NotificationModel.class);
        if (notification != null) {
            // 打开消息
            if (TextUtils.isEmpty(notification.getType())) {
                return;
            }
            if (!openSource(context, notification.getType(), notification.getId(), "square")) {
                // 打开首页
                final Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(intent);
            }
        }
    }

    private static boolean openSource(Context context, @SourceType String type, String businessId, Object model) {
        switch (type) {
            case SourceType.EXTERNAL_URL:
                if (!TextUtils.isEmpty(businessId)) {
                    final Uri uri = Uri.parse(businessId);
                    final Uri.Builder builder = uri.buildUpon();
                    if (uri.getQuery() == null || !uri.getQuery().contains("login_name")) {
                        builder.appendQueryParameter("login_name", UserManager.INSTANCE.getLoginName());
                    }
                    if (uri.getScheme() == null) {
                        builder.scheme("http");
                    }
                    final Uri targetUri = builder.build();
                    context.startActivity(new Intent(Intent.ACTION_VIEW).setData(targetUri));
                    return true;
                }
                break;
            case SourceType.INTERNAL_URL:
                if (!TextUtils.isEmpty(businessId)) {
                    final Uri uri = Uri.parse(businessId);
                    final Uri.Builder builder = uri.buildUpon();
                    if (uri.getQuery() == null || !uri.getQuery().contains("login_name")) {
                        builder.appendQueryParameter("login_name", UserManager.INSTANCE.getLoginName());
                    }
                    if (uri.getScheme() == null) {
                        builder.scheme("http");
                    }
                    final Uri targetUri = builder.build();
                    context.startActivity(new Intent(context, WebActivity.class).putExtra(WebActivity.URL, targetUri.toString()));
                    return true;
                }
                break;
            case SourceType.SOURCE_TYPE_TEXT:
                if (model instanceof MessageModel) {
                    openMessageDetail(context, (MessageModel) model);
                    return true;
                }
                break;
            case SourceType.SOURCE_TYPE_ORDER:
                if (UserManager.INSTANCE.isLogin(context)) {
                    Payment.userOrder(context, UserManager.INSTANCE.getLoginName());
                }
                return true;
        }
        return false;
    }

    private static void openMessageDetail(Context context, MessageModel message) {
        context.startActivity(new Intent(context, MessageDetailActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(MessageDetailActivity.KEY_TITLE, message.getTitle())
                .putExtra(MessageDetailActivity.KEY_TIME, message.getCreateTime())
                .putExtra(MessageDetailActivity.KEY_CONTENT, message.getContent()));
    }

}
