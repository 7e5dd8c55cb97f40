package com.ixdalio.rx.activity

import android.content.Context
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.LatestVersion
import com.ixdalio.rx.network.app.Token
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.ToastUtils

/**
 * Saves the token that sync_config returns, then runs WelcomeActivity.initSyncConfig again, which
 * now finds a valid token and moves the splash on.
 */
class SyncConfigListener(
    private val context: Context,
    private val fromWelcome: Boolean,
    private val build: Int
) : Network.OnResponseModel2Listener<Token, LatestVersion> {

    override fun onSuccess(token: Token?, latestVersion: LatestVersion?) {
        if (token == null) {
            ToastUtils.showToast(context, "同步配置失败")
            return
        }
        PreferenceUtils(context).saveToken(token)
        WelcomeActivity.initSyncConfig(context, fromWelcome)
    }

    override fun onFailure(status: Int, message: String) {
        ToastUtils.showToast(context, message)
    }

    override fun onError(message: String) {
        ToastUtils.showToast(context, message)
    }
}
