/*
 * Screen for changing the logged-in user's mobile number in three steps. A valid number, either
 * stored or typed, triggers a fetch of an image code, which is decoded from Base64 and shown as a
 * bitmap. The image-code answer is sent with the number to request an SMS code. The number and SMS
 * code are then submitted to update the account. The `type` tag is shared by both code requests,
 * while `time`, `handler` and `runnable` together drive the SMS button's countdown.
 */
package com.ixdalio.rx.activity

import android.graphics.BitmapFactory
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Base64
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.network.app.ImageCodeModel
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.Tool
import com.ixdalio.rx.utils.UserManager
import kotlinx.android.synthetic.main.fragment_mobile_bind.*

class MobileChangeActivity : BaseActivity(), View.OnClickListener{


    // Sent unchanged as the operation tag with both the SMS-code and image-code requests.
    private val type = "update_mobile"
    // The layout is shared with a binding screen, so this hides the thank-you tip and relabels the
    // submit button before anything else happens.
    override fun initData() {

        thank_tip.visibility = View.GONE
        bind_mobile.setText("确定")
        var titleTv = findViewById<TextView>(R.id.common_title_tv)
        // findViewById returns null when the inflated layout has no view with this id, so the
        // title is set only if one exists.
        if(titleTv != null){
            titleTv.setText("更改手机号")
        }

        // Prefills the stored number; if it already passes Tool.isMobileNumber, the image-code row
        // is shown and its image fetched at once without waiting for input.
        val mobile = UserManager.getMobile()
        if (!TextUtils.isEmpty(mobile)){
            phone_num.text = Editable.Factory.getInstance().newEditable(mobile)
        }
        if (Tool.isMobileNumber(mobile)) {
            image_code_layout.visibility = View.VISIBLE
            line.visibility = View.VISIBLE
            requestImageCode(phone_num.text.toString().trim(), RxApplication.getTokenId())
            image_code_layout.requestFocus()
        }


        // beforeTextChanged hides the image-code row on every edit, and onTextChanged shows it
        // again only if the whole new text is a valid number, so each edit that leaves a valid
        // number starts a fresh image request.
        phone_num.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
                image_code_layout.visibility = View.GONE
                line.visibility = View.GONE
            }

            override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
                if (Tool.isMobileNumber(s.toString())) {
                    image_code_layout.visibility = View.VISIBLE
                    line.visibility = View.VISIBLE
                    requestImageCode(phone_num.text.toString().trim(), RxApplication.getTokenId())
                    image_code_layout.requestFocus()
                } else {
                    image_code_layout.visibility = View.GONE
                    line.visibility = View.GONE
                }
            }
        })
        get_sns_code.setOnClickListener(this)
        refresh_image_code.setOnClickListener(this)
        bind_mobile.setOnClickListener(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_mobile_bind
    }

    // Countdown state for the SMS button; time is the number of seconds left and is reset to 60
    // whenever the countdown ends or the SMS request fails.
    internal var time = 60
    internal var handler = Handler()
    // Each run while time > 0 decrements it, disables the button, shows the seconds and reposts
    // itself 1000 ms later. From 60 the runs show 59 down to 0, and the 61st run, about 60 seconds
    // after the click, restores the label, re-enables the button and resets time.
    internal var runnable : Runnable = object : Runnable {

        override fun run() {
            if (time > 0) {
                time -= 1
                get_sns_code.isEnabled = false
                get_sns_code.text = "${time}秒"
                handler.postDelayed(this, 1000)
            } else {
                get_sns_code.text = "获取验证码"
                get_sns_code.isEnabled = true
                time = 60
            }
        }
    }

    // Drops any pending tick so the runnable does not touch this activity's views after it is
    // destroyed.
    override fun onDestroy() {
        handler.removeCallbacks(runnable)
        super.onDestroy()
    }

    // Dispatches on which view was clicked, comparing the view against the three registered
    // buttons.
    override fun onClick(v: View) {
        if (v == get_sns_code) {
            var mobile = phone_num.getText().toString().trim()
            if (mobile.isNullOrBlank()) {
                phone_num.error = getString(R.string.forgot_username_null_tip)
                phone_num.requestFocus()
                return
            }else if (!Tool.isMobileNumber(mobile)) {
                phone_num.error = getString(R.string.user_change_right_mobile)
                phone_num.requestFocus()
                return
            }
            var identityCode = image_code.text.toString().trim()
            if (identityCode.isNullOrBlank()) {
                image_code.error = getString(R.string.identityCode)
                image_code.requestFocus()
                return
            }

            // The countdown starts as soon as the request is sent, not on success; the failure and
            // error callbacks of requestSnsCode stop it again.
            requestSnsCode(mobile, identityCode)
            handler.post(runnable)
            sns_code.requestFocus()
        } else if (v == refresh_image_code) {
            // Refresh fetches a new image for whatever text is in the field, without checking that
            // it is a valid number.
            var account = phone_num.getText().toString().trim()
            requestImageCode(account, RxApplication.getTokenId())
        } else if (v == bind_mobile) {
                // Submit checks number, image code and SMS code in that order, and stops at the
                // first problem with an error on that field.
                var mobile = phone_num.getText().toString().trim()
                var snsCode = sns_code.getText().toString().trim()
                var identityCode = image_code.text.toString().trim()
                if (mobile.isNullOrBlank()) {
                    phone_num.error = getString(R.string.forgot_username_null_tip)
                    phone_num.requestFocus()
                    return
                }else if (!Tool.isMobileNumber(mobile)) {
                    phone_num.error = getString(R.string.user_change_right_mobile)
                    phone_num.requestFocus()
                    return
                }else if (identityCode.isNullOrBlank()) {
                    image_code.error = "输入右侧计算结果"
                    image_code.requestFocus()
                    return
                }else if (snsCode.isNullOrBlank()) {
                    sns_code.error = getString(R.string.forgot_sns_code_null_tip)
                    sns_code.requestFocus()
                    return
                }

                // The keyboard is hidden before the update request starts.
                hideInputkeybord()
                changeMobile(mobile, snsCode)

        }
    }

    // On success a new image code is fetched for the same number. On failure or error the pending
    // tick is removed and the button, label and time are put back to the same state the runnable's
    // final branch leaves them in.
    private fun requestSnsCode(mobile: String, identityCode: String) {
        progressbar.visibility = View.VISIBLE
        ApiApp.smsCode(mobile, identityCode, type, object : Network.OnResponseStringListener {
            override fun onSuccess(text: String) {
                progressbar.visibility = View.GONE
                ToastUtils.showToast(this@MobileChangeActivity, "获取验证成功$text")
                requestImageCode(mobile, RxApplication.getTokenId())
            }

            override fun onFailure(status: Int, message: String) {
                progressbar.visibility = View.GONE
                handler.removeCallbacks(runnable)
                get_sns_code.text = "获取验证码"
                get_sns_code.isEnabled = true
                time = 60
                ToastUtils.showToast(this@MobileChangeActivity, message)
            }

            override fun onError(message: String) {
                progressbar.visibility = View.GONE
                handler.removeCallbacks(runnable)
                get_sns_code.text = "获取验证码"
                get_sns_code.isEnabled = true
                time = 60
                ToastUtils.showToast(this@MobileChangeActivity, message)
            }
        })
    }

    // The token argument is not sent with the request; it is only removed from the returned code
    // string before decoding. A null model just hides the progress bar and leaves the current
    // image in place.
    fun requestImageCode(mobile: String, token: String) {
        progressbar.visibility = View.VISIBLE
        ApiApp.imageCode(mobile, type, object : Network.OnResponseModelListener<ImageCodeModel.VCode> {
            override fun onSuccess(model: ImageCodeModel.VCode?) {
                progressbar.visibility = View.GONE
                if (model == null) {
                    return
                }
                // The token is stripped from the payload before Base64 decoding
                val buffer = Base64.decode(model.code?.replace(token, ""), Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.size)
                image.setImageBitmap(bitmap)
            }

            override fun onFailure(status: Int, message: String) {
                progressbar.visibility = View.GONE
                ToastUtils.showToast(this@MobileChangeActivity, message)
            }

            override fun onError(message: String) {
                progressbar.visibility = View.GONE
                ToastUtils.showToast(this@MobileChangeActivity, message)
            }

        })
    }

    // Requires a stored login name before calling ApiUser.updateMobile. Success finishes the
    // activity even when the model is null, and it stores the returned user only when one is
    // present.
    private fun changeMobile(mobile: String, smsCode: String) {

        if (TextUtils.isEmpty(UserManager.getLoginName())) {
            ToastUtils.showToast(this@MobileChangeActivity, "用户名不能为空")
            return
        }

        progressbar.visibility = View.VISIBLE
        ApiUser.updateMobile(mobile, smsCode, object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
            override fun onSuccess(model: UserModel.UserInfoModel?) {
                progressbar.visibility = View.GONE
                if (model != null) {
                    UserManager.setUser(model)
                }
                ToastUtils.showToast(this@MobileChangeActivity, "手机号码更新成功！")
                finish()
            }

            override fun onFailure(status: Int, message: String) {
                progressbar.visibility = View.GONE
                ToastUtils.showToast(this@MobileChangeActivity, message)
            }

            override fun onError(message: String) {
                progressbar.visibility = View.GONE
                ToastUtils.showToast(this@MobileChangeActivity, message)
            }
        })
    }

    // If no view has focus, currentFocus is null and a null window token is passed to
    // hideSoftInputFromWindow.
    private fun hideInputkeybord(){
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

}
