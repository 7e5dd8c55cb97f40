/*
 * Runs a phone-number sign-up screen. When the user types a valid mobile number, the screen
 * fetches an image code. The SMS button sends the number with the user's answer to that image code
 * and starts a 60-second countdown. The register button checks every field before calling the
 * sign-up API. After a successful sign-up a face capture follows, and its image goes to the face
 * API. The user is stored and the screen closed only when that call reports status 0. The
 * countdown state in time, handler and runnable is shared by the SMS click, the SMS failure
 * callbacks and onDestroy, and each of them either starts, stops or resets it.
 */
package com.ixdalio.rx.activity

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.ixdalio.face.BaiduFace
import com.ixdalio.qx.R
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.network.app.ImageCodeModel
import com.ixdalio.rx.network.face.ApiFace
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.Tool
import com.ixdalio.rx.utils.UserManager

import kotlinx.android.synthetic.main.activity_register.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RegisterActivity : BaseActivity() {

    /**
     * Seconds left on the SMS countdown, where 60 means idle. The runnable and both SMS failure
     * callbacks set it back to 60, so each new countdown starts from 60 again.
     */
    internal var time = 60
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, the
     * main thread, so the posted runnable may touch views directly.
     */
    internal val handler = Handler()
    /**
     * Countdown for the SMS button: each run decrements time before showing it, so the first label
     * reads 59 when time is 60. It posts itself again every 1000 ms until time hits 0, then
     * restores the label, re-enables the button and sets time back to 60.
     */
    internal var runnable: Runnable = object : Runnable {
        override fun run() {
            time--
            this@RegisterActivity.get_sns_code?.text = "重新发送($time)"
            get_sns_code.isEnabled = false
            if (time == 0) {
                get_sns_code?.text = "获取验证码"
                this@RegisterActivity.get_sns_code?.isEnabled = true
                time = 60
            } else {
                handler.postDelayed(this, 1000)
            }
        }
    }

    override fun onDestroy() {
        // Dropping any pending countdown post stops the runnable from firing again after the
        // activity is gone.
        handler.removeCallbacks(runnable)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "RegisterActivity"
        /**
         * Sent as the type argument of both the SMS request and the image code request.
         */
        private const val TYPE = "register"
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_register
    }

    override fun initData() {
        common_title_tv?.text = "注册"
        // The agreement box starts checked, so registering only stops on it if the user unchecks
        // it.
        checkbox.isChecked = true

        progressbar.visibility = View.GONE

        phone_num.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int,
            ) {
                // The image code row is hidden on every edit. onTextChanged then shows it again
                // only when the new text is a valid number, so editing away from a valid number
                // leaves the row hidden.
                image_code_layout.visibility = View.GONE
                line.visibility = View.GONE
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Every change that leaves a valid number fires a new image code request. For
                // example, deleting and retyping the last digit fetches a fresh image.
                if (Tool.isMobileNumber(s.toString())) {
                    image_code_layout.visibility = View.VISIBLE
                    line.visibility = View.VISIBLE
                    val number = phone_num.text.toString().trim()
                    // The token is not sent with the request; requestImageCode only uses it to
                    // strip the returned code.
                    val tokenId = RxApplication.getTokenId()
                    requestImageCode(number, tokenId)
                    image_code.requestFocus()
                } else {
                    image_code_layout.visibility = View.GONE
                    line.visibility = View.GONE
                }
            }

        })

        setupClick()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The default back handling runs first, then LoginActivity is opened.
        val loginIntent = Intent(this@RegisterActivity, LoginActivity::class.java)
        startActivity(loginIntent)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    private fun setupClick() {
        register.setOnClickListener {
            val phone = phone_num.text.toString().trim()
            val snsCode = sns_code.text.toString().trim()
            val password = password.text.toString().trim()
            val nickName = nick_name.text.toString().trim()
            val imageCode = image_code.text.toString().trim()

            // Checks run in a fixed order: phone, image code, password, SMS code, nickname. Each
            // check returns at the first failure, so only one field gets an error and focus per
            // click.
            if (phone.isBlank()) {
                phone_num.error = getString(R.string.forgot_username_null_tip)
                phone_num.requestFocus()
                return@setOnClickListener
            }
            if (!Tool.isMobileNumber(phone)) {
                phone_num.error = getString(R.string.user_change_right_mobile)
                phone_num.requestFocus()
                return@setOnClickListener
            }
            if (imageCode.isBlank()) {
                image_code.error = "输入右侧计算结果"
                image_code.requestFocus()
                return@setOnClickListener
            }
            if (password.isBlank()) {
                this@RegisterActivity.password.error =
                    getString(R.string.forgot_password_null_tip)
                this@RegisterActivity.password.requestFocus()
                return@setOnClickListener
            }
            // The length is taken after trimming, so "  abc12  " counts as 5 characters and is
            // rejected.
            if (password.length < 6) {
                this@RegisterActivity.password.error =
                    getString(R.string.forgot_password_too_short)
                this@RegisterActivity.password.requestFocus()
                return@setOnClickListener
            }

            if (snsCode.isBlank()) {
                sns_code.error = getString(R.string.forgot_sns_code_null_tip)
                sns_code.requestFocus()
                return@setOnClickListener
            }

            if (nickName.isBlank()) {
                nick_name.error = getString(R.string.forgot_nick_name_null_tip)
                nick_name.requestFocus()
                return@setOnClickListener
            }
            // A true result from Tool.isStringIllegal rejects the nickname.
            if (Tool.isStringIllegal(nickName)) {
                nick_name.error = getString(R.string.forgot_username_ilegel_tip)
                nick_name.requestFocus()
                return@setOnClickListener
            }
            // A nickname of up to 12 characters passes; 13 is rejected.
            if (nickName.length > 12) {
                nick_name.error = getString(R.string.login_nickname_less_than_10)
                nick_name.requestFocus()
                return@setOnClickListener
            }

            // The keyboard is hidden whether or not the agreement box is checked.
            hideSoftInput()
            if (checkbox.isChecked) {
                requestRegister(phone, password, snsCode, nickName)
            } else {
                ToastUtils.showToast(this@RegisterActivity, "请阅读注册协议")
            }
        }
        get_sns_code.setOnClickListener {
            val phone = phone_num.text.toString().trim()
            if (phone.isBlank()) {
                phone_num.error = getString(R.string.forgot_username_null_tip)
                phone_num.requestFocus()
                return@setOnClickListener
            }
            // The SMS button checks only the phone and image code fields; the other fields are not
            // needed here.
            if (!Tool.isMobileNumber(phone)) {
                phone_num.error = getString(R.string.user_change_right_mobile)
                phone_num.requestFocus()
                return@setOnClickListener
            }
            val imageCode = image_code.text.toString().trim()
            if (imageCode.isBlank()) {
                image_code.error = getString(R.string.identityCode)
                image_code.requestFocus()
                return@setOnClickListener
            }
            requestSnsCode(phone, imageCode)
            // The countdown starts as soon as the request is sent, not when it succeeds. The
            // failure and error callbacks in requestSnsCode stop it and restore the button.
            handler.post(runnable)
            sns_code.requestFocus()
        }
        refresh_image_code.setOnClickListener {
            // Refreshing uses the current phone text without checking it first.
            val phone = phone_num.text.toString().trim()
            val tokenId = RxApplication.getTokenId()
            requestImageCode(phone, tokenId)
        }

        procotol_text1.setOnClickListener {
            ProtocolActivity.openRegisterProtocol(this)
        }
    }

    override fun hideSoftInput() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = currentFocus
        // With no focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (view != null) {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    private fun requestRegister(loginName: String, password: String, smsCode: String, nickName: String) {
        progressbar.visibility = View.VISIBLE
        // The button stays unclickable until one of the three callbacks below makes it clickable
        // again.
        register.isClickable = false
        ApiUser.signUp(
            loginName,
            nickName,
            password,
            smsCode,
            object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
                override fun onSuccess(model: UserModel.UserInfoModel?) {
                    progressbar.visibility = View.GONE
                    register.isClickable = true
                    // A null model only restores the progress bar and the button; no message is
                    // shown.
                    if (model != null) {
                        ToastUtils.showToast(this@RegisterActivity, "注册成功")
                        // The callback receives the captured face image and registers it under the
                        // login name returned by sign-up.
                        BaiduFace.startFace(this@RegisterActivity) { faceImage ->
                            lifecycleScope.launch {
                                try {
                                    val resp =
                                        ApiFace.faceForLoginOrRegister(model.loginName, faceImage)
                                    // A null response ends the flow silently, and the screen stays
                                    // open.
                                    if (resp != null) {
                                        withContext(Dispatchers.Main) {
                                            // Status 0 is the only path that stores the user and
                                            // closes the screen. Any other status shows the server
                                            // message and leaves the screen open.
                                            if (resp.status == 0) {
                                                UserManager.setUser(model)
                                                finish()
                                            } else {
                                                Toast.makeText(
                                                    this@RegisterActivity,
                                                    resp.message,
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    // A thrown exception is shown on the main thread together with
                                    // its localized message.
                                    withContext(Dispatchers.Main) {
                                        Toast.makeText(
                                            this@RegisterActivity,
                                            "服务器出错\n${e.localizedMessage}",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }
                        }

                    }
                }

                override fun onFailure(status: Int, message: String) {
                    Log.d(TAG, "onFailure: $status $message")
                    progressbar.visibility = View.GONE
                    register.isClickable = true
                    ToastUtils.showToast(this@RegisterActivity, message)
                }

                override fun onError(message: String) {
                    Log.d(TAG, "onError: $message")
                    progressbar.visibility = View.GONE
                    register.isClickable = true
                    ToastUtils.showToast(this@RegisterActivity, message)
                }

            })
    }

    private fun requestSnsCode(mobile: String, identityCode: String) {
        progressbar.visibility = View.VISIBLE
        ApiApp.smsCode(mobile, identityCode, TYPE, object : Network.OnResponseStringListener {
            override fun onSuccess(text: String) {
                progressbar.visibility = View.GONE
                // The returned text is appended to the success toast.
                ToastUtils.showToast(this@RegisterActivity, "获取验证码成功$text")

                val tokenId = RxApplication.getTokenId()
                // A successful send fetches a new image code, so the image changes after each SMS
                // request.
                requestImageCode(mobile, tokenId)
            }

            override fun onFailure(status: Int, message: String) {
                Log.d(TAG, "onFailure: $status $message")
                progressbar.visibility = View.GONE
                // This resets the button the same way the runnable does when it reaches zero, so
                // the user can request again at once.
                handler.removeCallbacks(runnable)
                get_sns_code.text = "获取验证码"
                get_sns_code.isEnabled = true
                time = 60
                ToastUtils.showToast(this@RegisterActivity, message)
            }

            override fun onError(message: String) {
                Log.d(TAG, "onError: $message")
                progressbar.visibility = View.GONE
                handler.removeCallbacks(runnable)
                get_sns_code.text = "获取验证码"
                get_sns_code.isEnabled = true
                time = 60
                ToastUtils.showToast(this@RegisterActivity, message)
            }

        })
    }

    /**
     * Both the typing listener and the refresh button call this with the current phone text and
     * the application token.
     */
    fun requestImageCode(mobile: String, token: String) {
        progressbar.visibility = View.VISIBLE
        // Only the mobile number and TYPE go to the API; the token is used locally below.
        ApiApp.imageCode(
            mobile,
            TYPE,
            object : Network.OnResponseModelListener<ImageCodeModel.VCode> {
                override fun onSuccess(model: ImageCodeModel.VCode?) {
                    progressbar.visibility = View.GONE
                    // A null model keeps whatever image is already shown.
                    if (model != null) {
                        val code = model.code
                        // Every occurrence of the token is removed from the returned code before
                        // Base64 decoding. The resulting bytes are then decoded into a bitmap for
                        // the image view.
                        val decodedString = Base64.decode(code.replace(token, ""), Base64.DEFAULT)
                        val decodedByte =
                            BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
                        image.setImageBitmap(decodedByte)
                    }

                }

                override fun onFailure(status: Int, message: String) {
                    progressbar.visibility = View.GONE
                    ToastUtils.showToast(this@RegisterActivity, message)
                }

                override fun onError(message: String) {
                    progressbar.visibility = View.GONE
                    ToastUtils.showToast(this@RegisterActivity, message)
                }

            })

    }

    /**人脸识别请求*/
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results are passed on to BaiduFace after the default handling, so the face
        // capture started in requestRegister can use them.
        BaiduFace.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

}
