/*
 * Keeps the signed-in user in a process-wide singleton, caching the model in memory and persisting
 * it through PreferenceUtils. setAppApplication has to run first, because clearUser, setUser,
 * checkNeedReLogin and an uncached getUser all read appContext. Every field getter goes through
 * getUser and turns null into an empty value.
 */
package com.ixdalio.rx.utils

import android.content.Context
import android.text.TextUtils

import androidx.appcompat.app.AppCompatActivity

import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.view.LoginPopMenuNew
import com.google.gson.Gson

object UserManager {

    private lateinit var appContext: Context

    private var userInfoModel: UserModel.UserInfoModel? = null

    fun setAppApplication(application: RxApplication) {
        appContext = application.applicationContext
    }

    fun clearUser() {
        userInfoModel = null
        PreferenceUtils(appContext).saveUserInfo("")
    }

    fun setUser(model: UserModel.UserInfoModel) {
        userInfoModel = model
        PreferenceUtils(appContext).saveUserInfo(model.toString())
    }

    fun getUser(): UserModel.UserInfoModel {
        // Falls back from the memory cache to the stored string parsed by Gson. An empty stored
        // string, such as the one clearUser writes, yields a fresh default model that is not
        // cached, so the next call reads preferences again.
        return (userInfoModel ?: (PreferenceUtils(appContext).getUserInfo().run {
            if (TextUtils.isEmpty(this)) {
                UserModel.UserInfoModel()
            } else {
                Gson().fromJson(this, UserModel.UserInfoModel::class.java).also { model ->
                    userInfoModel = model
                }
            }
        })) ?: UserModel.UserInfoModel()
    }

    fun getLoginName(): String = getUser().loginName

    fun getUserId(): String = getUser().id ?: ""

    fun getNickName(): String = getUser().nickName ?: ""

    fun getSex(): String = getUser().sex ?: ""

    fun getAvatarUrl(): String = getUser().avatarUrl ?: ""

    fun getSignature(): String = getUser().signature ?: ""

    fun getMobile(): String = getUser().mobile ?: ""

    fun isInternal(): Boolean = getUser().isInternal

    fun getActivePlatform(): String = getUser().activePlatform ?: ""

    fun getPlatform(): List<UserModel.PlatformIdsModel> = getUser().platform
            ?: arrayListOf()

    fun isLogin(context: Context): Boolean {
        if (TextUtils.isEmpty(getLoginName())) {
            LoginPopMenuNew.newInstance().apply {
                (context as AppCompatActivity).run {
                    show(supportFragmentManager, "dialog")
                }
            }

            return false
        } else {
            return true
        }
    }

    fun checkNeedReLogin() {
        PreferenceUtils(appContext).apply {
            // Users saved under a record version below 1 are cleared once, and then the version is
            // raised so later checks keep them.
            if (userInfoRecordVersion < 1) {
                clearUser()
                saveUserInfoRecordVersion(1)
            }
        }
    }

}
