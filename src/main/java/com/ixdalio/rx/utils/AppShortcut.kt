/*
 * Adds or removes dynamic launcher shortcuts through the system ShortcutManager. Both methods
 * return without effect below Android 7.1, where that service is absent.
 */
package com.ixdalio.rx.utils

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.MainActivity

/**
 * The app's launcher shortcuts; each opens MainActivity with its id as the action.
 */
object AppShortcut {

    fun addShortcut(context: Context, id: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return
        // Every shortcut gets the same scan label and launcher icon. Only the id differs, and it
        // doubles as the intent action.
        val shortcut = ShortcutInfo.Builder(context, id)
            .setShortLabel(context.getString(R.string.shortcut_scan))
            .setIcon(Icon.createWithResource(context, R.drawable.ic_launcher))
            .setIntent(Intent(context, MainActivity::class.java).setAction(id))
            .build()
        context.getSystemService(ShortcutManager::class.java)?.addDynamicShortcuts(listOf(shortcut))
    }

    fun removeShortcut(context: Context, id: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return
        context.getSystemService(ShortcutManager::class.java)?.removeDynamicShortcuts(listOf(id))
    }
}
