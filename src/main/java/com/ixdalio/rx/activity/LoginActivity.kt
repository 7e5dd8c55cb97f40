/*
 * Runs the sign-in screen: the button handler checks the typed user name and password, hides the
 * keyboard and calls ApiUser.signIn. A non-null user from the server then drives a platform config
 * lookup by login name. If that config turns on face capture, the login finishes only after
 * BaiduFace captures a face and ApiFace accepts it; otherwise it finishes at once. A finished
 * login stores the user, sends the LOGIN_ACTION broadcast and replaces this screen with
 * MainActivity, while every failure path hides the progress bar, re-enables the button and shows a
 * message.
 */
package com.ixdalio.rx.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixdalio.face.BaiduFace
import com.ixdalio.qx.R
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.face.ApiFace
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.ConfigModel
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.Tool
import com.ixdalio.rx.utils.UserManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 登录
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // The progress bar is hidden until requestLogin shows it.
        findViewById<View>(R.id.progressbar_login).visibility = View.GONE

        // The keyboard's done action, or IME_NULL, on the password field runs the same click
        // handler as the sign-in button, so both paths share one validation.
        findViewById<EditText>(R.id.password).setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                findViewById<Button>(R.id.sign_in_button).callOnClick()
                true
            } else {
                false
            }
        }

        setupClick()
    }

    private fun setupClick() {
        findViewById<Button>(R.id.sign_in_button).setOnClickListener {
            // Trimming drops every leading and trailing char up to and including the space, which
            // covers control chars as well as plain spaces.
            val userName = findViewById<EditText>(R.id.user_name).text.toString().trim { it <= ' ' }
            val password = findViewById<EditText>(R.id.password).text.toString().trim { it <= ' ' }
            // Checks run in this order and stop at the first failure, so only one field shows an
            // error and takes focus at a time; a blank user name wins over a blank password.
            if (userName.isBlank()) {
                findViewById<EditText>(R.id.user_name).error =
                    getString(R.string.forgot_username_null_tip)
                findViewById<EditText>(R.id.user_name).requestFocus()
                return@setOnClickListener
            } else if (Tool.isStringIllegal(userName)) {
                findViewById<EditText>(R.id.user_name).error =
                    getString(R.string.forgot_username_ilegel_tip)
                findViewById<EditText>(R.id.user_name).requestFocus()
                return@setOnClickListener
            } else if (password.isBlank()) {
                findViewById<EditText>(R.id.password).error =
                    getString(R.string.forgot_password_null_tip)
                findViewById<EditText>(R.id.password).requestFocus()
                return@setOnClickListener
            }
            // The request starts only after all three checks pass.
            hideSoftInput()
            requestLogin(userName, password)
        }

        findViewById<Button>(R.id.register).setOnClickListener {
            startActivity(Intent(this, RegisterActivityNew::class.java))
        }
    }

    /**
     * With no focused view there is no window token to pass, so the keyboard is left as it is.
     */
    private fun hideSoftInput() {
        val currentFocus = this.currentFocus
        if (currentFocus != null) {
            val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }
    }

    //通过登录名加密码登录返回信息
    private fun requestLogin(loginName: String, password: String) {
        // The progress bar stays visible and the button stays unclickable across both network
        // calls; each callback that ends the flow undoes these two steps.
        findViewById<View>(R.id.progressbar_login).visibility = View.VISIBLE
        findViewById<Button>(R.id.sign_in_button).isClickable = false

        ApiUser.signIn(
            "", loginName, password,
            object : Network.OnResponseModelListener<UserModel.UserInfoModel> {

                // A null model is routed through onError, so it resets the UI and shows a toast
                // like any other error.
                override fun onSuccess(model: UserModel.UserInfoModel?) {
                    model?.let {
                        checkFaceConfig(it)
                    } ?: onError("用户信息为空")
                }

                override fun onFailure(status: Int, message: String) {
                    Log.d(TAG, "onFailure: $status $message")
                    findViewById<View>(R.id.progressbar_login).visibility = View.GONE
                    findViewById<Button>(R.id.sign_in_button).isClickable = true
                    ToastUtils.showToast(this@LoginActivity, message)
                }

                override fun onError(message: String) {
                    Log.d(TAG, "onFailure: $message")
                    findViewById<View>(R.id.progressbar_login).visibility = View.GONE
                    findViewById<Button>(R.id.sign_in_button).isClickable = true
                    ToastUtils.showToast(this@LoginActivity, message)
                }
            }
        )
    }

    /**
     * Called only with a non-null user from signIn. The user is not stored until this lookup
     * decides whether a face check is needed.
     */
    private fun checkFaceConfig(model: UserModel.UserInfoModel) {
        ApiUser.getPlatformConfig(
            model.loginName,
            object : Network.OnResponseListListener<ConfigModel> {
                override fun onSuccess(list: List<ConfigModel>?) {
                    // The UI is restored before the branch, so it is usable again while the face
                    // capture runs or before the next screen opens.
                    findViewById<View>(R.id.progressbar_login).visibility = View.GONE
                    findViewById<Button>(R.id.sign_in_button).isClickable = true
                    // Face login is needed only when some entry has exactly this name and this
                    // value; a null or empty list, or no match, falls through to a direct login.
                    if (list?.find {
                            it.name == "support_take_user_face" && it.configValue == "是"
                        } != null) {
                        // The value that the capture callback hands back is sent with the login
                        // name to ApiFace.faceForLoginOrRegister inside lifecycleScope.
                        BaiduFace.startFace(this@LoginActivity) {
                            lifecycleScope.launch {
                                try {
                                    ApiFace.faceForLoginOrRegister(
                                        model.loginName,
                                        it
                                    )?.let { baseResp ->
                                        withContext(Dispatchers.Main) {
                                            // Status 0 counts as accepted; any other status shows
                                            // the server's message and leaves the user unstored. A
                                            // null response does nothing at all.
                                            if (baseResp.status == 0) {
                                                UserManager.setUser(model = model)
                                                this@LoginActivity.sendBroadcast(Intent("LOGIN_ACTION"))
                                                openMainActivity()
                                            } else {
                                                Toast.makeText(
                                                    this@LoginActivity,
                                                    baseResp.message,
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }
                                        }
                                    }

                                } catch (e: Exception) {
                                    // Any exception from the face request ends in a short toast
                                    // with its localized message, and the user stays on this
                                    // screen.
                                    withContext(Dispatchers.Main) {
                                        Toast.makeText(
                                            this@LoginActivity,
                                            "服务器出错\n${e.localizedMessage}",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }
                        }
                    } else {
                        // The user is stored before the broadcast is sent and before MainActivity
                        // starts.
                        UserManager.setUser(model = model)
                        this@LoginActivity.sendBroadcast(Intent("LOGIN_ACTION"))
                        openMainActivity()
                    }
                }

                override fun onFailure(status: Int, message: String) {
                    findViewById<View>(R.id.progressbar_login).visibility = View.GONE
                    findViewById<Button>(R.id.sign_in_button).isClickable = true
                    ToastUtils.showToast(this@LoginActivity, message)
                }

                override fun onError(message: String) {
                    findViewById<View>(R.id.progressbar_login).visibility = View.GONE
                    findViewById<Button>(R.id.sign_in_button).isClickable = true
                    ToastUtils.showToast(this@LoginActivity, message)
                }
            })
    }

    /**
     * finish() takes this screen off the back stack, so pressing back from MainActivity does not
     * come back to the login form.
     */
    internal fun openMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }


    /**
     * Permission results are passed on to BaiduFace, because the face capture is started with this
     * activity.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        BaiduFace.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {
        /**
         * Tag for the log lines written by the signIn failure callbacks.
         */
        private const val TAG = "LoginActivity"
    }
}
