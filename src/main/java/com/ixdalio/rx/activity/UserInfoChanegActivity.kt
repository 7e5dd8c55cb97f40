/*
 * Edits either the user's signature or their nickname in a single text field, chosen by the
 * changeType intent extra. initData reads the extra, fills the title and then the text or hint
 * from UserManager, and wires the button. onChangeClick checks the input and sends it through
 * ApiUser. Both requests share one response listener, which hides the loading indicator and, on
 * success, stores the returned user and closes the screen.
 */
package com.ixdalio.rx.activity

import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.planmodulekotlin.utils.NetUtil
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.Tool
import com.ixdalio.rx.utils.UserManager

/**
 * 更改用户信息
 */
class UserInfoChanegActivity : BaseActivity() {

    /**
     * 9992 selects the signature and 9995 the nickname, matching the branches in initData and
     * onChangeClick; any other value, including the default 0, only gets a generic title and never
     * submits.
     */
    private var changeType = 0

    private var titleText = ""

    private var initEditString = ""

    private var hintString = ""


    /**
     * On success the screen closes even when userInfo is null, and the stored user is then left
     * unchanged. On failure or error it stays open with the message shown, so the user can retry.
     */
    private val userInfoModelOnResponseModelListener = object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
        override fun onSuccess(userInfo: UserModel.UserInfoModel?) {
            hideLoading()
            userInfo?.run {
                UserManager.setUser(userInfo)
            }
            finish()
        }

        override fun onFailure(code: Int, msg: String) {
            Log.d(TAG, "onFailure: $code $msg")
            hideLoading()
            ToastUtils.showToast( this@UserInfoChanegActivity, msg)
        }

        override fun onError(error: String) {
            Log.d(TAG, "onError: $error")
            hideLoading()
            ToastUtils.showToast(this@UserInfoChanegActivity, error)
        }
    }

    override fun initData() {
        intent.getIntExtra("changeType", 0).run {
            changeType = this
            when {
                // 修改签名
                this == 9992 -> {
                    titleText = getString(R.string.user_change_sign)
                    this@UserInfoChanegActivity.initEditString = UserManager.getSignature()
                    // The hint is set only when there is no saved value, so hintString stays empty
                    // for a user who already has a signature.
                    if(this@UserInfoChanegActivity.initEditString.isBlank()){
                        this@UserInfoChanegActivity.hintString = getString(R.string.descript_hint)
                    }
                }

                // 修改昵称
                this == 9995 -> {
                    titleText = getString(R.string.user_change_nickname)
                    this@UserInfoChanegActivity.initEditString = UserManager.getNickName()
                    if(this@UserInfoChanegActivity.initEditString.isBlank()){
                        this@UserInfoChanegActivity.hintString = getString(R.string.login_nickname_null_tip)
                    }
                }
                else -> titleText = getString(R.string.user_change_selfinfo)
            }



        }


        // A saved value is shown as text after passing through Tool.getStringButNum; without one,
        // the type-specific hint is shown instead.
        if(initEditString.isNotBlank()){
            findViewById<EditText>(R.id.user_change_et).setText(Tool.getStringButNum(initEditString))
        }else{
            findViewById<EditText>(R.id.user_change_et).setHint(this.hintString)
        }


        // Moves the cursor to the end of the prefilled text. The offset comes from initEditString,
        // not from the processed text in the field, and setSelection throws when the offset is
        // past the end; the catch absorbs that.
        if(initEditString.isNotEmpty()){
            try {
                findViewById<EditText>(R.id.user_change_et).setSelection(initEditString.length)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        findViewById<TextView>(R.id.common_title_tv)?.run {   setText(titleText) }

        findViewById<Button>(R.id.user_change_btn).setOnClickListener {
            onChangeClick()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    private fun onChangeClick() {

        val changeString = findViewById<EditText>(R.id.user_change_et).text.toString()

        // Whitespace-only input counts as blank and is rejected before the network check.
        if(changeString.isBlank()){
            ToastUtils.showToast(this, "更改信息不能为空")
            findViewById<EditText>(R.id.user_change_et).requestFocus()
            return
        }

        if (NetUtil.isNetworkAvalibleService(this)) {

            //提交服务器
            when (changeType) {
                // 修改签名
                9992 -> {
                    // A 29-character signature is refused with a toast and the field is focused
                    // again; 28 or fewer characters start the request.
                    if(changeString.length > 28){
                        ToastUtils.showToast(this, R.string.login_sign_less_than_28)
                        findViewById<EditText>(R.id.user_change_et).requestFocus()
                    }else{
                        // Loading is shown only once a request really starts, and each listener
                        // callback hides it again.
                        showLoading()
                        ApiUser.updateSignature(UserManager.getLoginName(), changeString, userInfoModelOnResponseModelListener)
                    }
                }

                // 修改昵称
                9995  -> {
                    // Same pattern with a 10-character limit, e.g. an 11-character nickname is
                    // refused.
                    if(changeString.length > 10){
                        ToastUtils.showToast(this, R.string.login_nickname_less_than_10)
                        findViewById<EditText>(R.id.user_change_et).requestFocus()
                    }else{
                        showLoading()
                        ApiUser.updateNickName(UserManager.getLoginName(), changeString, userInfoModelOnResponseModelListener)
                    }
                }

                else -> titleText = getString(R.string.user_change_selfinfo)
            }

        } else {
            // When offline, nothing is sent and no loading is shown.
            ToastUtils.showToast(this, R.string.net_unavailable)
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_user_setting_change
    }

    companion object {
        private const val TAG = "UserInfoChanegActivity"
    }
}
