/*
 * Screen that finishes a scan-to-login flow for a URL passed in the ACTION_URL extra. onCreate
 * rejects a blank URL, shows the current user's avatar and nickname, hides them behind a progress
 * bar and posts a scan notice. The handler sends the URL with step=scan; on success it reveals the
 * confirm controls, and on failure it shows the message and closes. The login button posts a
 * second notice that sends step=login with the user's login name and closes once that succeeds.
 */
package com.ixdalio.rx.scan

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ixdalio.qx.R
import com.ixdalio.rx.network.scan.ApiScan
import com.ixdalio.rx.utils.UserManager
import com.longsichao.app.rx.base.image.BaseImage

class ScanLoginActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "ScanLoginActivity"
        const val ACTION_URL = "ACTION_URL"

        private const val QP_STEP = "step"
        private const val QP_LOGIN_NAME = "login_name"

        private const val QV_SCAN = "scan"
        private const val QV_LOGIN = "login"

        private const val MSG_NOTICE_SCAN = 0
        private const val MSG_NOTICE_LOGIN = 1
    }

    /**
     * Empty until onCreate reads the extra, and the handler builds both request URLs from it, so
     * notices must only be posted after it is set.
     */
    private var actionUri: String = ""

    /**
     * The handler is created while the activity is constructed, so messages run on that thread's
     * looper.
     */
    private val handler = Handler(object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            when (msg.what) {
                MSG_NOTICE_SCAN -> {
                    // Existing query parameters of actionUri are kept, and step=scan is appended
                    // after them.
                    val scanUri = Uri.parse(actionUri)
                            .buildUpon()
                            .appendQueryParameter(QP_STEP, QV_SCAN)
                            .build()
                            .toString()
                    Log.d(TAG, "扫描结果通知 $scanUri")
                    ApiScan.scanLogin(
                            scanUri,
                            { showConfirm() },
                            { _, message ->
                                Toast.makeText(this@ScanLoginActivity, message, Toast.LENGTH_SHORT).show()
                                finish()
                            })

                    return true
                }
                MSG_NOTICE_LOGIN -> {
                    val scanUri = Uri.parse(actionUri)
                            .buildUpon()
                            .appendQueryParameter(QP_STEP, QV_LOGIN)
                            .appendQueryParameter(QP_LOGIN_NAME, UserManager.getLoginName())
                            .build()
                            .toString()
                    Log.d(TAG, "扫描登陆 $scanUri")
                    ApiScan.scanLogin(
                            scanUri,
                            { finish() },
                            { _, message ->
                                Toast.makeText(this@ScanLoginActivity, message, Toast.LENGTH_SHORT).show()
                            })

                    return true
                }
            }

            // Any other message code is reported as unhandled.
            return false
        }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_login)

        actionUri = intent.getStringExtra(ACTION_URL) ?: ""
        // A missing extra became an empty string above, so both missing and whitespace-only values
        // end here; returning skips binding the views.
        if (actionUri.isBlank()) {
            Toast.makeText(this, R.string.label_scan_url_empty, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        findViewById<ImageView>(R.id.scan_close).setOnClickListener { finish() }

        BaseImage.setAvatar(UserManager.getAvatarUrl(), findViewById<ImageView>(R.id.scan_user_avatar))
        findViewById<TextView>(R.id.scan_user_nick_name).text = UserManager.getNickName()

        findViewById<Button>(R.id.scan_login).setOnClickListener {
            handler.sendEmptyMessage(MSG_NOTICE_LOGIN)
        }

        findViewById<Button>(R.id.scan_cancel_login).setOnClickListener { finish() }

        // The loading state is set before the scan notice, so the confirm controls stay hidden
        // until the scan request succeeds.
        showLoading()
        handler.sendEmptyMessage(MSG_NOTICE_SCAN)
    }

    private fun showLoading() {
        findViewById<ProgressBar>(R.id.scan_loading).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.scan_user_avatar).visibility = View.GONE
        findViewById<TextView>(R.id.scan_user_nick_name).visibility = View.GONE
        findViewById<TextView>(R.id.scan_tip).visibility = View.GONE
        findViewById<Button>(R.id.scan_login).visibility = View.GONE
        findViewById<Button>(R.id.scan_cancel_login).visibility = View.GONE
    }

    private fun showConfirm() {
        findViewById<ProgressBar>(R.id.scan_loading).visibility = View.GONE
        findViewById<ImageView>(R.id.scan_user_avatar).visibility = View.VISIBLE
        findViewById<TextView>(R.id.scan_user_nick_name).visibility = View.VISIBLE
        findViewById<TextView>(R.id.scan_tip).visibility = View.VISIBLE
        findViewById<Button>(R.id.scan_login).visibility = View.VISIBLE
        findViewById<Button>(R.id.scan_cancel_login).visibility = View.VISIBLE
    }
}
