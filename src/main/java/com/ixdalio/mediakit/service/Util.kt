package com.ixdalio.mediakit.service

import android.content.Context
import android.os.Build
import android.provider.Settings

object Util {
    /** Whether the app may draw windows over other apps; always so before Android 6. */
    @JvmStatic
    fun hasPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
}
