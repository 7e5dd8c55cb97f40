package com.ixdalio.rx.activity

import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.network.user.UserModel

/**
 * Shows the platform picked in SelectPlatformView and switches to it; picking the current one
 * does nothing.
 */
class PlatformChangeListener(private val activity: UserInfoSettingActivity) {
    fun onPlatformChange(platform: UserModel.PlatformIdsModel) {
        if (platform.platformId == activity.curPlatformId) return
        activity.curPlatformId = platform.platformId
        activity.findViewById<TextView>(R.id.platform_label).text = platform.platformName
        activity.switchPlatform(platform.platformId)
    }
}
