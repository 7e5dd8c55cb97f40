package com.ixdalio.rx.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.ixdalio.rx.payment.ui.OrderListActivity;
import com.kefu.sdk.Kefu;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The payment module's entry points.
 */
public class Payment {

    /** The answer of a payment; it arrives on the main thread. */
    public interface PaymentResultCallback {
        void paymentSuccess();

        /** Paid, but the pay service has not confirmed it yet. */
        void paymentWaiting();

        void paymentFail();
    }

    /** Tells customer service what the user looks at, and opens a consultation. */
    public interface CustomerServiceInterface {
        void page(String title, String orderId, String price);

        void click(String title);
    }

    private static final CustomerServiceInterface CUSTOMER_SERVICE = new CustomerServiceInterface() {
        @Override
        public void page(String title, String orderId, String price) {
            Kefu.trackPage(title, orderId, price);
        }

        @Override
        public void click(String title) {
            Kefu.consult(title);
        }
    };

    /** The WeChat app id of the payment under way, and who waits for its answer. */
    private static String weChatAppId;
    private static PaymentResultCallback weChatCallback;

    /** Opens the orders of the user. */
    public static void userOrder(Context context, String loginName) {
        context.startActivity(new Intent(context, OrderListActivity.class)
                .putExtra(OrderListActivity.LOGIN_NAME, loginName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static CustomerServiceInterface getCustomerServeiceInterface() {
        return CUSTOMER_SERVICE;
    }

    /**
     * Pays the order string from get_pay_info with Alipay. The SDK blocks, so it runs on its own
     * thread; "9000" is paid, "8000" (processing) and "6004" (result unknown) are waiting.
     */
    public static void alipay(final Activity activity, final String payInfo, final PaymentResultCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Map<String, String> result = new PayTask(activity).payV2(payInfo, true);
            final String status = result.get("resultStatus");
            main.post(() -> {
                if ("9000".equals(status)) {
                    callback.paymentSuccess();
                } else if ("8000".equals(status) || "6004".equals(status)) {
                    callback.paymentWaiting();
                } else {
                    callback.paymentFail();
                }
            });
        }).start();
    }

    /**
     * Pays with WeChat. payInfo is the JSON from get_pay_info (appid, partnerid, prepayid, package,
     * noncestr, timestamp, sign); WeChat answers through WXPayEntryActivity, which calls
     * {@link #onWeChatPayResp}.
     */
    public static void weChatPay(Activity activity, String payInfo, PaymentResultCallback callback) {
        PayReq req = new PayReq();
        try {
            JSONObject json = new JSONObject(payInfo);
            req.appId = json.getString("appid");
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            req.packageValue = json.getString("package");
            req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getString("timestamp");
            req.sign = json.getString("sign");
        } catch (JSONException e) {
            callback.paymentFail();
            return;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(activity, req.appId);
        api.registerApp(req.appId);
        weChatAppId = req.appId;
        weChatCallback = callback;
        if (!api.sendReq(req)) {
            weChatCallback = null;
            callback.paymentFail();
        }
    }

    public static String getWeChatAppId() {
        return weChatAppId;
    }

    /** WeChat's answer to the payment under way; a second answer finds no one waiting. */
    public static void onWeChatPayResp(BaseResp resp) {
        PaymentResultCallback callback = weChatCallback;
        weChatCallback = null;
        if (callback == null) {
            return;
        }
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            callback.paymentSuccess();
        } else {
            callback.paymentFail();
        }
    }
}
