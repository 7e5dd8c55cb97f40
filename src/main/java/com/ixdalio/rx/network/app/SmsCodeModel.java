package com.ixdalio.rx.network.app;

import com.ixdalio.rx.network.BaseModel;

/**
 * Reply carrying an SMS code besides BaseModel's status and message.
 */
public class SmsCodeModel extends BaseModel {
    private String code;

    public String getCode() {
        return code;
    }
}
