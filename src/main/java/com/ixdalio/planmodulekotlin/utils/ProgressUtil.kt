package com.ixdalio.planmodulekotlin.utils

import android.app.Activity
import android.view.View

object ProgressUtil {

    /**
     * Shows the tip view while the device is not on Wi-Fi (videos then use mobile data); a tap
     * closes it.
     */
    @JvmStatic
    fun dealwifi(view: View, activity: Activity, loginName: String) {
        view.visibility = if (NetUtil.isWifi(activity)) View.GONE else View.VISIBLE
        view.setOnClickListener { it.visibility = View.GONE }
    }
}
