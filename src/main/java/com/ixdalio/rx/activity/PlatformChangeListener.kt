package com.ixdalio.rx.activity

import com.ixdalio.rx.network.user.UserModel

/**
 * Switches to the platform picked in SelectPlatformView; picking the current one does nothing.
 * The label and the current platform follow once the server has switched.
 */
class PlatformChangeListener(private val activity: UserInfoSettingActivity) {
    fun onPlatformChange(platform: UserModel.PlatformIdsModel) {
        if (platform.platformId == activity.curPlatformId) return
        activity.switchPlatform(platform.platformId)
    }
}
