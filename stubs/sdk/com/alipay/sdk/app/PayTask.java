// Stand-in for the Alipay SDK's PayTask (a billing service that no registry serves): just what the
// app calls. No payment can be made here, so every payment answers unpaid; only test code changes
// the answer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** The resultStatus of an order that was not paid. */
    public static final String UNPAID = "4000";

    private static volatile String answer = UNPAID;

    public PayTask(Activity activity) {
    }

    /**
     * Pays an order string; blocks, so it runs off the main thread. Answers with resultStatus
     * ("9000" paid, "8000" processing, "4000" failed, "6001" cancelled), memo and result.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        String status = orderInfo == null || orderInfo.isEmpty() ? UNPAID : answer;
        result.put("resultStatus", status);
        result.put("memo", "9000".equals(status) ? "" : "订单支付失败");
        result.put("result", "9000".equals(status) ? orderInfo : "");
        return result;
    }
}
