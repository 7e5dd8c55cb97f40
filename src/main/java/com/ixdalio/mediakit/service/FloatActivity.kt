package com.ixdalio.mediakit.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

/**
 * An invisible screen that opens the system's overlay permission page and tells the waiting
 * listeners whether the permission was given when the user comes back.
 */
class FloatActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Util.hasPermission(this)) {
            finishWith(true)
            return
        }
        startActivityForResult(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")),
            REQUEST_OVERLAY_PERMISSION
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            // The settings page gives no result of its own: the permission is read again.
            finishWith(Util.hasPermission(this))
        }
    }

    private fun finishWith(granted: Boolean) {
        val waiting = listeners.toList()
        listeners.clear()
        waiting.forEach { if (granted) it.onSuccess() else it.onFail() }
        finish()
    }

    companion object {
        private const val REQUEST_OVERLAY_PERMISSION = 7401
        private val listeners = mutableListOf<PermissionListener>()

        /** Asks for the overlay permission; the listener hears at once when it is already given. */
        @JvmStatic
        fun request(context: Context, listener: PermissionListener) {
            if (Util.hasPermission(context)) {
                listener.onSuccess()
                return
            }
            listeners.add(listener)
            val intent = Intent(context, FloatActivity::class.java)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
