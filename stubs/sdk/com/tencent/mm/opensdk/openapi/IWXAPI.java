// Stand-in for the WeChat open SDK (its pay is a billing service that no registry serves): just
// what the app calls.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    /** Hands the request to WeChat, which answers by starting the app's wxapi entry activity. */
    boolean sendReq(BaseReq req);

    /** Reads WeChat's answer from the entry activity's intent; false if it holds none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
