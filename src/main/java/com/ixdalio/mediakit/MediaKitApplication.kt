package com.ixdalio.mediakit

import android.app.Application
import android.content.Context
import android.util.Log

/**
 * The application context for the media kit's stores; set by MediaKit.config through
 * setAppApplication, which must run before the progress store is used.
 */
internal lateinit var appContext: Context
    private set

/**
 * Keeps the application context and applies the stored media settings to MediaKit.
 */
fun setAppApplication(application: Application) {
    appContext = application.applicationContext
    MediaSettings.restore(appContext)
}

/**
 * The media kit's debug log, written only while MediaKit.showMediaLog is on.
 */
object MediaLog {
    private const val TAG = "MediaKit"

    @JvmStatic
    fun d(msg: String) {
        if (MediaKit.showMediaLog) {
            Log.d(TAG, msg)
        }
    }
}

/**
 * The settings MediaKit holds, kept in preferences so they outlast the process.
 */
internal object MediaSettings {
    private const val NAME = "media_settings"
    private const val KEY_PICTURE_IN_PICTURE = "enable_picture_in_picture"
    private const val KEY_SHOW_MEDIA_LOG = "show_media_log"

    private fun preferences(context: Context) = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun restore(context: Context) {
        val preferences = preferences(context)
        MediaKit.enablePictureInPicture = preferences.getBoolean(KEY_PICTURE_IN_PICTURE, MediaKit.enablePictureInPicture)
        MediaKit.showMediaLog = preferences.getBoolean(KEY_SHOW_MEDIA_LOG, MediaKit.showMediaLog)
    }

    fun setPictureInPicture(context: Context, enabled: Boolean) {
        MediaKit.enablePictureInPicture = enabled
        preferences(context).edit().putBoolean(KEY_PICTURE_IN_PICTURE, enabled).apply()
    }

    fun setShowMediaLog(context: Context, shown: Boolean) {
        MediaKit.showMediaLog = shown
        preferences(context).edit().putBoolean(KEY_SHOW_MEDIA_LOG, shown).apply()
    }
}
