package com.ixdalio.rx.payment;

import android.content.Context;
import android.content.Intent;

import com.ixdalio.rx.payment.ui.OrderListActivity;

/**
 * The payment module's entry points.
 */
public class Payment {

    /** Opens the orders of the user. */
    public static void userOrder(Context context, String loginName) {
        context.startActivity(new Intent(context, OrderListActivity.class)
                .putExtra(OrderListActivity.LOGIN_NAME, loginName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
