package com.ixdalio.rx.network.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface MessageType {
    String MESSAGE_TYPE_NOTIFICATION = "notification_msg";
    String MESSAGE_TYPE_PLAN = "plan_msg";
}
