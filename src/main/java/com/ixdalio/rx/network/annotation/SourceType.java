package com.ixdalio.rx.network.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface SourceType {
    String SOURCE_TYPE_TEXT = "text";
    String SOURCE_TYPE_ORDER = "order";
    String EXTERNAL_URL = "external_url";
    String INTERNAL_URL = "internal_url";
}
