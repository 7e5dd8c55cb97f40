package com.ixdalio.rx.payment.ui;

/**
 * What the order fragments ask of the activity that hosts them.
 */
public interface OnCreateOrderListener {

    /** Shows a message to the user. */
    void showTips(String message);

    /** The order is paid, or needs no payment. */
    void onPaySuccess();
}
