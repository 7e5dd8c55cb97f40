/*
 * Shows short toasts on the application context, so a toast keeps no reference to the calling
 * activity.
 */
package com.ixdalio.rx.utils;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.StringRes;

public class ToastUtils {

    /**
     * Does nothing without a context or text.
     */
    public static void showToast(Context context, String text) {
        if (context == null || text == null || text.isEmpty()) {
            return;
        }
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, @StringRes int textId) {
        if (context != null) {
            // The text is resolved here, so an empty resource string shows nothing.
            showToast(context, context.getString(textId));
        }
    }
}
