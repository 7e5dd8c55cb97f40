/*
 * Turns the service and privacy agreement names in the message into links that open
 * ProtocolActivity. The dialog closes only through its two buttons, and the listener runs only
 * after the agreement and version are saved.
 */
package com.ixdalio.rx.dialog

import android.app.Activity
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.ProtocolActivity
import com.ixdalio.rx.utils.PreferenceUtils

/**
 * The first-run agreement dialog: agreeing saves the protocol and version 1002 so it is not shown
 * again, then calls the listener; declining closes the activity.
 */
class ProtocolDialog(private val activity: Activity, private val listener: ProtocolClickListener) {
    private var dialog: AlertDialog? = null

    /** Shows the dialog unless it is showing already. */
    fun showDialog() {
        // A second call while the dialog is showing does nothing. After it has closed, a new
        // dialog is built.
        if (dialog?.isShowing == true) return
        val text = activity.getString(R.string.protocol_dialog_message)
        val message = SpannableString(text)
        link(message, text, activity.getString(R.string.service_protocol)) {
            ProtocolActivity.openServiceProtocol(activity)
        }
        link(message, text, activity.getString(R.string.private_protocol)) {
            ProtocolActivity.openPrivateProtocol(activity)
        }
        // Not cancelable, so Back and taps outside it do not close it. One of the buttons must be
        // chosen.
        dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.protocol_dialog_title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.protocol_agree) { _, _ ->
                PreferenceUtils(activity).saveProtocol(true)
                PreferenceUtils(activity).saveLastVersion(1002)
                listener.protocolClick()
            }
            .setNegativeButton(R.string.protocol_disagree) { _, _ -> activity.finish() }
            .show()
        // The links take taps only with LinkMovementMethod on the message view, which exists only
        // after show.
        dialog?.findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun link(message: SpannableString, text: String, name: String, open: () -> Unit) {
        // Only the first occurrence of the name is linked. If the message does not contain the
        // name, no link is added.
        val start = text.indexOf(name)
        if (start < 0) return
        message.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = open()
        }, start, start + name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
