package com.ixdalio.mediakit.storage

import android.content.Context
import com.ixdalio.mediakit.appContext

/*
 * Played seconds per video on this device, keyed by the caller's prefix and the video's path.
 */

private const val NAME = "media_progress"

private fun preferences() = appContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

private fun key(prefix: String, path: String) = "$prefix|$path"

/** The stored seconds, or 0 when none are stored. */
fun getProgress(prefix: String, path: String): Int = preferences().getInt(key(prefix, path), 0)

fun saveProgress(prefix: String, path: String, seconds: Int) {
    preferences().edit().putInt(key(prefix, path), seconds).apply()
}

/** Forgets every stored progress. */
fun clearProgress() {
    preferences().edit().clear().apply()
}
