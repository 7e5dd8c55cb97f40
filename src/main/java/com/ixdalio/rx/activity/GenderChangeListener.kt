package com.ixdalio.rx.activity

import android.widget.TextView
import com.ixdalio.qx.R

/**
 * Shows the gender picked in SelectGenderView ("男" or "女") and sends it.
 */
class GenderChangeListener(private val activity: UserInfoSettingActivity) {
    fun onGenderChange(sex: String) {
        activity.findViewById<TextView>(R.id.sex_label).text = sex
        activity.requestCharge(sex)
    }
}
