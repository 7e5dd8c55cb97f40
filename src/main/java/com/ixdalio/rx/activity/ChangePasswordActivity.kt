/*
 * Changes the user's password. The save button reads the old, new and confirmation fields and
 * checks them locally. Only then does it send the change through ApiUser.updatePassword.
 * showLoading is matched by hideLoading in each of the three callback branches. On success the
 * returned user replaces the one held by UserManager and the screen closes. A failure or error
 * keeps the screen open and shows a toast.
 */
package com.ixdalio.rx.activity

import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.UserManager

class ChangePasswordActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.changepassword
    }
    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv)?.text = "修改密码"

        // No ?. here, so the layout must contain this button or initData throws.
        findViewById<Button>(R.id.setpassword_save_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val oldPassword = findViewById<EditText>(R.id.oldpassword_edit).editableText.toString()
                val newPassword = findViewById<EditText>(R.id.newpassword_edit).editableText.toString()
                val surePassword = findViewById<EditText>(R.id.setpassword_surepassword_edit).editableText.toString()
                // Checks run in order and stop at the first failure, focusing that field; e.g. old
                // "abc", new "abc12" fails the length check before the confirmation is compared.
                if (TextUtils.isEmpty(oldPassword)) {
                    Toast.makeText(this@ChangePasswordActivity, R.string.old_pwd_null_tips, Toast.LENGTH_SHORT).show()
                    findViewById<EditText>(R.id.oldpassword_edit).requestFocus()
                    return
                }
                if (TextUtils.isEmpty(newPassword)) {
                    Toast.makeText(this@ChangePasswordActivity, R.string.new_pwd_null_tips, Toast.LENGTH_SHORT).show()
                    findViewById<EditText>(R.id.newpassword_edit).requestFocus()
                    return
                }
                // Length counts characters, so exactly six passes.
                if (newPassword.length < 6) {
                    Toast.makeText(this@ChangePasswordActivity, "密码不能小于6位", Toast.LENGTH_SHORT).show()
                    findViewById<EditText>(R.id.newpassword_edit).requestFocus()
                    return
                }
                // The comparison is exact, so an empty confirmation with a non-empty new password
                // fails here.
                if (newPassword != surePassword) {
                    Toast.makeText(this@ChangePasswordActivity, R.string.sure_pwd_null_tips, Toast.LENGTH_SHORT).show()
                    findViewById<EditText>(R.id.setpassword_surepassword_edit).requestFocus()
                    return
                }
                changePasswordByNet(oldPassword, newPassword)
            }
        }
        )
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     *
     * 更改密码
     */
    private fun changePasswordByNet(oldPassword: String, newPassword: String) {
        // The indicator stays up until one of the listener callbacks hides it.
        showLoading()
        ApiUser.updatePassword(oldPassword, newPassword, object : Network.OnResponseModelListener<UserModel.UserInfoModel?> {
            override fun onSuccess(userModel: UserModel.UserInfoModel?) {
                hideLoading()
                // The returned user is asserted non-null and stored as the current user before the
                // screen finishes.
                UserManager.setUser(userModel!!)
                // The message string is resolved from the activity, but the toast uses the
                // application context because finish() follows immediately.
                Toast.makeText(applicationContext, this@ChangePasswordActivity.getString(R.string.save_pwd_success), Toast.LENGTH_SHORT).show()
                finish()
            }

            // The server's message is shown as-is and the fields keep their text, so the user can
            // retry.
            override fun onFailure(code: Int, message: String) {
                Log.d(TAG, "onFailure: $code $message")
                hideLoading()
                Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
            }

            // onError carries only a text, which is logged and shown directly.
            override fun onError(err: String) {
                Log.d(TAG, "onError: $err")
                hideLoading()
                Toast.makeText(applicationContext, err, Toast.LENGTH_SHORT).show()
            }
        })
    }

    companion object {
        /**
         * Log tag for the failure and error callbacks.
         */
        private const val TAG = "ChangePasswordActivity"
    }
}
