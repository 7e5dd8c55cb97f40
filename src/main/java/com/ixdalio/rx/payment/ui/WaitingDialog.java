package com.ixdalio.rx.payment.ui;

import android.app.Dialog;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.ixdalio.rx.payment.R;

/**
 * The one "paying" dialog of the payment screens; it cannot be cancelled by the user.
 */
public class WaitingDialog {

    private static Dialog dialog;

    public static void showWaitingPay(Context context) {
        hideWaiting();
        dialog = new AlertDialog.Builder(context)
                .setMessage(R.string.payment_label_waiting_pay)
                .setCancelable(false)
                .show();
    }

    /** Does nothing when no dialog shows. */
    public static void hideWaiting() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
