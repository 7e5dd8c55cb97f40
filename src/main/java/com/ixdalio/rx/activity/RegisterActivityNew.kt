/*
 * Runs a two-stage account registration screen. The register button's handler checks the form one
 * field at a time, then posts the details through ApiUser.signUpNew. Only after that succeeds is
 * the user sent into face capture and server face verification under the new user name. The
 * organization is picked in OrganizationSelectActivity, which reports back through a static
 * callback. This screen sets that callback in initData and clears it in onDestroy. While the
 * sign-up call runs, a progress bar is shown and the button is made unclickable, and all three
 * response callbacks undo both. Permission results are passed on to BaiduFace as well.
 */
package com.ixdalio.rx.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope

import com.ixdalio.face.BaiduFace
import com.ixdalio.qx.R
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.Util
import com.ixdalio.rx.network.face.ApiFace
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.Tool
import com.leaf.library.StatusBarUtil

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class RegisterActivityNew : AppCompatActivity() {
    /**
     * Set only by the organization selection callback and sent as the organization argument of the
     * sign-up request. It stays empty until a choice arrives.
     */
    var organizationId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_new)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        StatusBarUtil.setGradientColor(this, findViewById<Toolbar>(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        supportActionBar?.setDisplayShowTitleEnabled(false)
        initData()
    }

    fun initData() {
        val checkbox = findViewById<CheckBox>(R.id.checkbox)
        // The agreement box starts ticked, so the agreement counts as accepted unless the user
        // unticks it.
        checkbox.isChecked = true
        findViewById<Button>(R.id.register_button).setOnClickListener {
            // Each value drops leading and trailing characters up to and including the space,
            // which covers control characters. A field holding only spaces therefore becomes empty
            // and is caught by the isBlank checks. The realName and mobile values are never
            // validated.
            val userName = findViewById<EditText>(R.id.user_name).text.toString().trim { it <= ' ' }
            val idString = findViewById<EditText>(R.id.id_tv).text.toString().trim { it <= ' ' }
            val realName = findViewById<EditText>(R.id.real_name).text.toString().trim { it <= ' ' }
            val mobile = findViewById<EditText>(R.id.phone_num).text.toString().trim { it <= ' ' }
            val password = findViewById<EditText>(R.id.password).text.toString().trim { it <= ' ' }
            val organization = findViewById<TextView>(R.id.organization).text.toString().trim { it <= ' ' }


            // The checks run in this order and stop at the first failure, which sets the error
            // text, focuses the field and leaves the handler. For example, "abc" passes the blank
            // and legality checks and the 20 limit, then fails the 6 minimum.
            if (userName.isBlank()) {
                findViewById<EditText>(R.id.user_name).apply {
                    error = getString(R.string.forgot_nick_name_null_tip)
                    requestFocus()
                }
                return@setOnClickListener
            }
            if (Tool.isStringIllegal(userName)) {
                findViewById<EditText>(R.id.user_name).apply {
                    error = getString(R.string.forgot_username_ilegel_tip)
                    requestFocus()
                }
                return@setOnClickListener
            }
            // Together with the next check, a user name is accepted only at 6 to 20 characters
            // inclusive.
            if (userName.length > 20) {
                findViewById<EditText>(R.id.user_name).apply {
                    error = getString(R.string.login_nickname_less_than_10)
                    requestFocus()
                }
                return@setOnClickListener
            }
            if (userName.length < 6) {
                findViewById<EditText>(R.id.user_name).apply {
                    error = getString(R.string.login_nickname_more_than_6)
                    requestFocus()
                }
                return@setOnClickListener
            }
            if (idString.isBlank()) {
                findViewById<EditText>(R.id.id_tv).apply {
                    error = getString(R.string.forgot_id_null_tip)
                    requestFocus()
                }
                return@setOnClickListener
            }
            // The ID length is enforced only when the identify radio button is selected, and then
            // it must be 15 or 18 characters. Otherwise any non-blank value passes.
            if (findViewById<RadioButton>(R.id.identify).isChecked && idString.length != 18 && idString.length != 15) {
                findViewById<EditText>(R.id.id_tv).apply {
                    error = getString(R.string.id_error_tip)
                    requestFocus()
                }
                return@setOnClickListener
            }
            if (password.isBlank()) {
                findViewById<EditText>(R.id.password).apply {
                    error = getString(R.string.forgot_password_null_tip)
                    requestFocus()
                }
                return@setOnClickListener
            }
            // The length is measured after trimming, so "  abc  " counts as 3 and is rejected.
            if (password.length < 6) {
                findViewById<EditText>(R.id.password).apply {
                    error = getString(R.string.forgot_password_too_short)
                    requestFocus()
                }
                return@setOnClickListener
            }
            if (organization.isBlank()) {
                findViewById<TextView>(R.id.organization).apply {
                    error = getString(R.string.forgot_organization_null_tip)
                    requestFocus()
                }
                return@setOnClickListener
            }

            // The keyboard is hidden before the agreement check, so it closes even when
            // registration is refused.
            hideSoftInput()
            if (checkbox.isChecked) {
                // The stored organizationId is sent here, not the organization text that was
                // validated above.
                requestRegister(userName, idString, password, realName, mobile, organizationId)
            } else {
                ToastUtils.showToast(this, "请阅读注册协议")
            }
        }
        findViewById<TextView>(R.id.organization).setOnClickListener {
            val intent = Intent(this,OrganizationSelectActivity::class.java)
            intent.putExtra("organization_city","请选择组织机构")
            startActivity(intent)
        }
        // The callback replaces any earlier one and holds a reference to this activity until
        // onDestroy resets it.
        OrganizationSelectActivity.onOrganizationSelected = { id, title ->
            findViewById<TextView>(R.id.organization).apply {
                text = title
            }
            organizationId = id
        }
        findViewById<TextView>(R.id.protocol_text).setOnClickListener {
            ProtocolActivity.openRegisterProtocol(this)
        }
    }

    /**
     * The organization parameter receives the organization id, not its display title.
     */
    private fun requestRegister(userName: String, idString: String, password: String, realName: String, mobile: String, organization: String) {
        val jsonObj = JSONObject()
        jsonObj.put("name", userName)
        jsonObj.put("idcard", idString)
        // Only the Util.md5 digest of the password goes into the JSON. It is uppercased with a
        // fixed English locale so the result does not vary with the device language.
        jsonObj.put("password", Util.md5(password).uppercase(Locale.ENGLISH))
        jsonObj.put("realName", realName)
        jsonObj.put("mobile", mobile)
        val json = jsonObj.toString()
        findViewById<View>(R.id.progressbar).visibility = View.VISIBLE
        // Blocks repeat taps while the request is pending, and every callback below sets it back.
        findViewById<Button>(R.id.register_button).apply {
            isClickable = false
        }
        ApiUser.signUpNew(json, organization, object : Network.OnResponseBaseListener {
            override fun onSuccess() {
                findViewById<View>(R.id.progressbar).visibility = View.GONE
                findViewById<Button>(R.id.register_button).apply {
                    isClickable = true
                }
                // Only a successful sign-up leads to face verification, with the registered user
                // name as the login name.
                faceVerify(userName)
            }

            override fun onFailure(status: Int, message: String) {
                findViewById<View>(R.id.progressbar).visibility = View.GONE
                findViewById<Button>(R.id.register_button).apply {
                    isClickable = true
                }
                ToastUtils.showToast(this@RegisterActivityNew, message)
            }

            override fun onError(message: String) {
                findViewById<View>(R.id.progressbar).visibility = View.GONE
                findViewById<Button>(R.id.register_button).apply {
                    isClickable = true
                }
                ToastUtils.showToast(this@RegisterActivityNew, message)
            }
        })
    }

    /**
     * Starts face capture, and the captured image is sent with the login name through ApiFace
     * inside lifecycleScope, so the work is cancelled when the activity is destroyed. Status 0
     * shows a toast and closes the screen. Any other status shows the server message and a
     * non-cancelable dialog whose button calls this method again, repeating capture until it
     * succeeds. A null response shows nothing.
     */
    internal fun faceVerify(loginName: String) {
        //1.采集人脸图像
        BaiduFace.startFace(activity = this@RegisterActivityNew) { faceImage ->
            //2.通过loginName和人脸图像进行验证

            lifecycleScope.launch {
                try {
                    val resp = ApiFace.faceForLoginOrRegister(loginName, faceImage)
                    if (resp != null) {
                        // Moves the toast, dialog and finish call onto the main thread, whatever
                        // thread the API call returned on.
                        withContext(Dispatchers.Main) {
                            //是否登陆或注册成功
                            if (resp.status == 0) {
                                ToastUtils.showToast(this@RegisterActivityNew, "注册成功")
                                finish()
                            } else {
                                Toast.makeText(this@RegisterActivityNew, resp.message, Toast.LENGTH_SHORT).show()
                                AlertDialog.Builder(this@RegisterActivityNew)
                                    .setTitle("提示")
                                    .setMessage("验证失败，请重新进行人脸验证")
                                    .setCancelable(false)
                                    .setPositiveButton("重新验证") { dialog, which ->
                                        faceVerify(loginName)
                                    }.show()
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception from the face request ends in a short toast with its message,
                    // and no retry dialog is offered.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@RegisterActivityNew, "服务器出错\n${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }


    private fun hideSoftInput() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // If no view has focus, nothing is hidden.
        currentFocus?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passed on after the default handling so the face capture library sees the grant results
        // too.
        BaiduFace.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        // Swaps in a no-op so a later selection can no longer touch this destroyed activity's
        // views or keep it referenced.
        OrganizationSelectActivity.onOrganizationSelected = { _, _ -> }
        super.onDestroy()
    }

}
