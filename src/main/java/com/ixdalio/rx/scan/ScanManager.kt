/*
 * Starts a QR scan from an activity, gets the camera permission first on Android 6 and later, and
 * routes whatever text the scanner returns. openScan stores the activity in a weak reference that
 * every later step reads, and each step quietly stops if the activity is gone. The permission path
 * runs openScanActivity, then requestCameraPermission, then the system dialog, then
 * onRequestPermissionsResult, which calls openScanActivity again once access is granted. The
 * scanResult callback is registered with ScanKit just before each scan opens, and parseScanResult
 * sends each decoded string to face verification, web login, the browser, an in-app page or a
 * plain text screen.
 */
package com.ixdalio.rx.scan

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.webkit.URLUtil
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.app.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.ixdalio.face.BaiduFace
import com.ixdalio.rx.activity.WebActivity
import com.ixdalio.rx.network.face.ApiFace
import com.ixdalio.rx.utils.AppShortcut
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.scankit.ScanKit
import com.ixdalio.scankit.ScanResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

object ScanManager {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only when the
     * same code comes back.
     */
    private const val REQUEST_CAMERA = 1913
    private const val TAG = "ScanManager"

    private const val KEY_ACTION = "action"
    private const val KEY_TARGET = "target"
    private const val QP_LOGIN_NAME = "login_name"

    /**
     * Callback handed to ScanKit before each scan opens; ScanKit delivers the decoded text through
     * onScanResult.
     */
    private val scanResult = object : ScanResult {
        override fun onScanResult(result: String) {
            parseScanResult(result)
        }

        /**
         * 网络链接可能包含的参数：
         * action = ["external_url","web_login","faceCompare"]
         * target
         * login_name
         * token
         */
        private fun parseScanResult(result: String) {
            Log.d(TAG, "parseScanResult: $result")
            if (URLUtil.isNetworkUrl(result)) {
                val uri = Uri.parse(result.replace("/#/", "/"))
                // The action comes from "action", or from "target" if "action" is absent, or is ""
                // if both are absent. A URL with only target=external_url therefore takes the
                // external_url branch.
                val action = uri.getQueryParameter(KEY_ACTION) ?: uri.getQueryParameter(KEY_TARGET)
                ?: ""
                when (action) {
                    "faceCompare" -> {
                        val token = uri.getQueryParameter("token") ?: ""
                        val activity = weakActivity?.get() ?: return
                        // If updateScanStatus throws, the error only shows a toast, and the face
                        // step below still runs with the same token.
                        activity.lifecycleScope.launch {
                            try {
                                ApiFace.updateScanStatus(token)
                            } catch (e: Exception) {
                                Toast.makeText(
                                    activity, "服务器错误\n${e.localizedMessage}",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            // Switches to the main thread before BaiduFace.startFace is called.
                            withContext(Dispatchers.Main) {
                                openFace(activity, token)
                            }
                        }
                    }
                    "web_login" -> {
                        val activity = weakActivity?.get() ?: return
                        // Opens the confirmation screen only for a logged-in user; otherwise the
                        // scan does nothing.
                        if (UserManager.isLogin(activity)) {
                            activity.startActivity(
                                Intent(activity, ScanLoginActivity::class.java).putExtra(
                                    ScanLoginActivity.ACTION_URL,
                                    uri.toString()
                                )
                            )
                        }
                    }
                    "external_url" -> {
                        val activity = weakActivity?.get() ?: return
                        // the login name goes only to the app's own host
                        val url = if (!WebActivity.isOwnPage(uri)) uri else uri.buildUpon().appendQueryParameter(
                            QP_LOGIN_NAME,
                            UserManager.getLoginName()
                        ).build()
                        // The URI goes to whatever app handles ACTION_VIEW, usually the browser.
                        activity.startActivity(Intent(Intent.ACTION_VIEW).setData(url))
                    }
                    else -> {
                        // An http(s) link with no known action is checked first for WeChat QR code
                        // patterns, which are only explained to the user and never opened.
                        when {
                            result.contains("weixin.qq.com/r/") -> {
                                // 公众号二维码
                                showScanResult(tipsWeChat("公众号"))
                            }
                            result.contains("weixin.qq.com/g/") -> {
                                // 微信群二维码
                                showScanResult(tipsWeChat("群"))
                            }
                            result.contains("u.wechat.com/") -> {
                                // 微信联系人二维码
                                showScanResult(tipsWeChat("用户名片"))
                            }
                            else -> {
                                val activity = weakActivity?.get() ?: return
                                // Unlike external_url, an own-host page here opens inside
                                // WebActivity instead of through ACTION_VIEW.
                                if (!WebActivity.isOwnPage(Uri.parse(result))) {
                                    // other hosts open in the browser, without the login name
                                    activity.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(result)))
                                    // Returns so that a foreign link never has the login name
                                    // appended below.
                                    return
                                }
                                val url = Uri.parse(result).buildUpon().appendQueryParameter(
                                    QP_LOGIN_NAME,
                                    UserManager.getLoginName()
                                ).build()
                                activity.startActivity(
                                    Intent(activity, WebActivity::class.java).putExtra(
                                        WebActivity.URL,
                                        url.toString()
                                    )
                                )
                            }
                        }
                    }
                }
            } else {
                showScanResult(result)
            }
        }

        // Runs the face capture, then sends its result together with the scan token to
        // ApiFace.faceForScan. The server message is shown only when a response comes back, and
        // errors are shown as a toast.
        fun openFace(activity: ComponentActivity, token: String) {
            BaiduFace.startFace(activity) {
                activity.lifecycleScope.launch {
                    try {
                        val resp = ApiFace.faceForScan(token, it)
                        if (resp != null) {
                            Toast.makeText(activity, resp.message, Toast.LENGTH_SHORT)
                                .show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(
                            activity,
                            "服务器错误\n${e.localizedMessage}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }

        // Shows plain text on ScanResultActivity. Non-URL scans and the WeChat hints both end up
        // here.
        private fun showScanResult(result: String) {
            val activity = weakActivity?.get() ?: return
            activity.startActivity(
                Intent(
                    activity,
                    ScanResultActivity::class.java
                ).putExtra(
                    ScanResultActivity.ARG_SHOW_TEXT,
                    result
                )
            )
        }

        private fun tipsWeChat(source: String) = "这好像是一个微信${source}二维码，\n请使用微信扫一扫"
    }

    /**
     * Weak, so the singleton does not keep a finished activity alive. Every step reads it again
     * and returns if it has been cleared.
     */
    private var weakActivity: WeakReference<ComponentActivity>? = null

    fun openScan(activity: ComponentActivity) {
        weakActivity = WeakReference(activity)
        // Below Android 6 the camera permission is granted at install, so the scanner opens
        // directly with no check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            openScanActivity()
        } else {
            ScanKit.setScanResult(scanResult)
            ScanKit.openScanActivity(activity)
        }
    }

    private fun openScanActivity() {
        val activity = weakActivity?.get() ?: return
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            Log.d(TAG, "已经拥有权限，可以打开扫一扫")
            // The scan shortcut is added once the camera is allowed and removed while it is not.
            AppShortcut.addShortcut(activity, "SHORTCUT_SCAN")
            ScanKit.setScanResult(scanResult)
            ScanKit.openScanActivity(activity)
        } else {
            Log.d(TAG, "没有权限，显示授权请求")
            AppShortcut.removeShortcut(activity, "SHORTCUT_SCAN")
            requestCameraPermission()
        }
    }

    private fun requestCameraPermission() {
        val activity = weakActivity?.get() ?: return
        // True only after an earlier refusal without "don't ask again". In that case a rationale
        // dialog runs before the system prompt.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.CAMERA
            )
        ) {
            Log.d(TAG, "之前请求过权限但被拒绝了")
            AlertDialog.Builder(activity)
                .setMessage("扫一扫需要使用相机")
                .setPositiveButton("授权") { _, _ ->
                    Log.d(TAG, "点击授权按钮开始调用系统授权对话框")
                    ActivityCompat.requestPermissions(
                        activity, arrayOf(Manifest.permission.CAMERA),
                        REQUEST_CAMERA
                    )
                }
                .setNegativeButton("不用了") { _, _ -> }
                .show()
        } else {
            Log.d(TAG, "点击授权按钮开始调用系统授权对话框")
            // On a first request, or after "don't ask again", the system prompt is requested
            // directly. In the second case the system may answer with a denial at once, and the
            // settings dialog in onRequestPermissionsResult then appears.
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.CAMERA),
                REQUEST_CAMERA
            )
        }
    }

    @JvmStatic
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only REQUEST_CAMERA is handled; any other request code is ignored.
        when (requestCode) {
            REQUEST_CAMERA -> {
                // Only the camera permission is ever requested, so any grant means the camera is
                // allowed. An empty result, which is possible when the request is interrupted,
                // counts as a denial.
                if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
                    Log.d(TAG, "已授权，打开扫一扫")
                    // Checks the permission again through openScanActivity, which also re-adds the
                    // shortcut and opens the scanner.
                    openScanActivity()
                } else {
                    Log.d(TAG, "已拒绝，需要再次请求权限，弹出对话框提示用户开启")
                    val activity = weakActivity?.get() ?: return
                    AlertDialog.Builder(activity)
                        .setMessage("请在设置-应用-权限中开启相机权限，以正常使用扫一扫功能")
                        .setPositiveButton("去设置") { _, _ ->
                            Log.d(TAG, "打开设置页面")
                            val intent = Intent()
                            // Starts the settings screen in a new task, apart from the app's back
                            // stack.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            // Builds a "package:" URI so the settings screen opens on this app's
                            // own details page.
                            intent.data = Uri.fromParts("package", activity.packageName, null)
                            activity.startActivity(intent)
                        }
                        .setNegativeButton("不用了") { _, _ -> }
                        .show()
                }
            }
        }
    }
}
