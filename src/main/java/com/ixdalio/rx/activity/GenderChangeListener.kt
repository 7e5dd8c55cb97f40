package com.ixdalio.rx.activity

/**
 * Sends the gender picked in SelectGenderView ("男" or "女"); the label shows it once the server
 * has taken it.
 */
class GenderChangeListener(private val activity: UserInfoSettingActivity) {
    fun onGenderChange(sex: String) {
        activity.requestGenderChange(sex)
    }
}
