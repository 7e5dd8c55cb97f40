package com.ixdalio.rx.network.order;

import com.ixdalio.rx.network.BaseModel;

public class PayInfoModel extends BaseModel {
    /** The order string that the pay SDK takes. */
    private String payInfo;

    public String getPayInfo() {
        return payInfo;
    }
}
