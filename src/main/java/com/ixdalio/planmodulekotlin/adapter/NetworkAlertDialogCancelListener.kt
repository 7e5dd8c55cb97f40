package com.ixdalio.planmodulekotlin.adapter

import android.content.DialogInterface

/** Closes the mobile-data dialog and changes nothing. */
object NetworkAlertDialogCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
