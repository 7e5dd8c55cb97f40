package com.ixdalio.rx

import android.app.Application
import com.ixdalio.face.BaiduFace
import com.ixdalio.mediakit.MediaKit
import com.ixdalio.qx.download.Download
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.UserManager

class RxApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        UserManager.setAppApplication(this)
        UserManager.checkNeedReLogin()
        Network.networkConfig.loginName = { UserManager.getLoginName() }
        BaiduFace.initLicense(this)
        MediaKit.config(this)
        Download.init(this)
    }

    companion object {
        private lateinit var instance: RxApplication

        /** When Back was last pressed on the main screen, in milliseconds; 0 after the splash. */
        var quitTime: Long = 0

        /** The text of the token that sync_config saved, or "" before the first sync. */
        @JvmStatic
        fun getTokenId(): String = PreferenceUtils(instance).token?.token ?: ""
    }
}
