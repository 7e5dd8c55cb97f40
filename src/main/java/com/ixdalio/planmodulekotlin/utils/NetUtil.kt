/*
 * Answers two connectivity questions from the platform ConnectivityManager: whether the active
 * network is Wi-Fi, and whether any known network is connected. Both sit on the companion with
 * @JvmStatic, so callers need no instance.
 */
package com.ixdalio.planmodulekotlin.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

class NetUtil {

    companion object {

        /**
         * 判断是否为wifi条件下
         *
         * @return true wifi
         */
        @JvmStatic
        fun isWifi(mContext: Context): Boolean {
            val connectivityManager = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetInfo = connectivityManager.activeNetworkInfo
            // No active network gives null info, which yields false instead of throwing.
            return activeNetInfo != null && activeNetInfo.type == ConnectivityManager.TYPE_WIFI
        }

        /**
         * 判断是否有已连接的网络
         *
         * @param context 上下文
         * @return true 至少有一个网络处于已连接状态
         */
        @JvmStatic
        fun isNetworkAvalibleService(context: Context): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // any { true } is true for any non-empty filtered list, so one CONNECTED entry is
            // enough; a null array skips let and falls through to false.
            manager.allNetworkInfo?.filter {
                it.state == NetworkInfo.State.CONNECTED
            }?.any {
                true
            }?.let {
                return it
            }
            return false
        }
    }

}
