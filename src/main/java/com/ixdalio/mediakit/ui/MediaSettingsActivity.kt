/*
 * Shows two switches for the player's settings. Each switch starts from the value MediaKit holds
 * now, and every change goes to MediaSettings together with this activity.
 */
package com.ixdalio.mediakit.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ixdalio.mediakit.MediaKit
import com.ixdalio.mediakit.MediaSettings
import com.ixdalio.mediakit.R
import kotlinx.android.synthetic.main.activity_media_settings.*

/**
 * The player's settings: picture-in-picture and the player log. Each switch takes effect at once
 * and is stored for the next start.
 */
class MediaSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_settings)
        setSupportActionBar(media_settings_toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.media_settings_title)

        // The checked state is set before the listener is attached, so showing the stored value
        // does not write it back through MediaSettings.
        media_settings_picture_in_picture.isChecked = MediaKit.enablePictureInPicture
        media_settings_picture_in_picture.setOnCheckedChangeListener { _, isChecked ->
            MediaSettings.setPictureInPicture(this, isChecked)
        }
        media_settings_show_media_log.isChecked = MediaKit.showMediaLog
        media_settings_show_media_log.setOnCheckedChangeListener { _, isChecked ->
            MediaSettings.setShowMediaLog(this, isChecked)
        }
    }

    // Up closes the screen instead of navigating to a parent.
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
