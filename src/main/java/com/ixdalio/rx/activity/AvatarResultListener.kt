package com.ixdalio.rx.activity

/**
 * Takes the image file that BaseImage.openGalleryForAvatar picked and uploads it as the avatar.
 */
class AvatarResultListener(private val activity: UserInfoSettingActivity) {
    fun onAvatarResult(path: String) {
        activity.updateAvatar(path)
    }
}
