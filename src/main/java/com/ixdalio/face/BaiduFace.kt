/*
 * Starts a face-verification flow from a host activity, makes sure the camera permission and
 * whichever storage permissions the Android version still uses are held, and configures and
 * initializes the face SDK. startFace stores the calling activity as a weak reference, along with
 * the result callback, in shared singleton state that the later steps read. The host activity must
 * forward its permission results to onRequestPermissionsResult, which either re-runs the
 * permission check or offers a dialog that leads to the app's settings page. Once HomeActivity is
 * open, a call to onFaceComplete delivers the image string to the stored callback.
 */
package com.ixdalio.face

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.app.ComponentActivity
import androidx.core.content.ContextCompat

import com.baidu.idl.face.platform.FaceConfig
import com.baidu.idl.face.platform.FaceSDKManager
import com.baidu.idl.face.platform.LivenessTypeEnum
import com.baidu.idl.face.platform.listener.IInitCallback
import com.ixdalio.face.utils.IntentUtils

import java.lang.ref.WeakReference

object BaiduFace {
    private const val TAG = "BaiduFace"
    private const val REQUEST_PERMISSION = 518
    const val LICENSE_ID = "YOUR_LICENSE_ID"
    const val LICENSE_FILE = "idl-license.face-android"
    /**
     * Held weakly so this singleton does not keep a finished activity alive; if it has been
     * collected, openFaceActivity and the denial dialog silently do nothing.
     */
    private var weakActivity: WeakReference<ComponentActivity>? = null
    /**
     * Not cleared after use, so a later onFaceComplete call invokes the same callback again until
     * startFace replaces it.
     */
    private var onFaceComplete: ((faceImage: String) -> Unit)? = null
    fun startFace(
        activity: ComponentActivity,
        onComplete: (faceImage: String) -> Unit
    ) {
        weakActivity = WeakReference(activity)
        onFaceComplete = onComplete

        // Runtime permissions only exist from Android M, so older versions go straight to
        // HomeActivity without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            openFaceActivity()
        } else {
            val intent = Intent(activity, HomeActivity::class.java)
            activity.startActivity(intent)
        }
    }

    private fun openFaceActivity() {
        weakActivity?.get()?.apply {
            val permissions = mutableListOf<String>()
            // Collects only the permissions not yet granted, so the request below asks for nothing
            // the app already holds.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // 没有权限就添加权限
                permissions.add(Manifest.permission.CAMERA)
            }
            // the legacy storage permissions are asked for only where the platform still grants them
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // 没有权限就添加权限
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            // Write access is asked for only below Android R, so on API 30–32 just CAMERA and
            // READ_EXTERNAL_STORAGE can be requested.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // 没有权限就添加权限
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }

            // Empty means the camera and the storage permissions that apply are already held.
            if (permissions.isEmpty()) {
                Log.d(TAG, "已经拥有权限，可以打开人脸验证")
                val intent = Intent(this, HomeActivity::class.java)
                startActivity(intent)
            } else {
                Log.d(TAG, "没有权限，显示授权请求")
                ActivityCompat.requestPermissions(
                    this,
                    permissions.toTypedArray(),
                    REQUEST_PERMISSION
                )
            }

        }
    }

    @JvmStatic
    fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String?>, grantResults: IntArray
    ) {
        when (requestCode) {
            REQUEST_PERMISSION -> {
                // allow turns true as soon as any one result is granted. An empty array, as when
                // the request is interrupted, leaves it false and leads to the settings dialog.
                var allow = false
                for (grantResult in grantResults) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        allow = true
                        break
                    }
                }
                if (allow) {
                    Log.d(TAG, "已授权，打开人脸验证")
                    // Re-checks the permissions, so any still missing are requested again
                    // before HomeActivity opens.
                    openFaceActivity()
                } else {
                    Log.d(TAG, "已拒绝，需要再次请求权限，弹出对话框提示用户开启")
                    weakActivity?.get()?.apply {
                        AlertDialog.Builder(this)
                            .setMessage("请在设置-应用-权限中开启相机权限，以正常使用人脸验证功能")
                            .setPositiveButton("去设置") { _, _ ->
                                Log.d(TAG, "打开设置页面")
                                val intent = Intent()
                                // The flag lets this intent start even though it is launched from
                                // a dialog callback rather than through a normal activity result.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                // The package URI points the settings screen at this app's own
                                // details page.
                                intent.data = Uri.fromParts("package", packageName, null)
                                startActivity(intent)
                            }
                            .setNegativeButton("不用了") { dialog, _ ->
                                Log.d(TAG, "用户仍然放弃了授权")
                                dialog.dismiss()
                            }
                            .show()
                    }
                }
            }
            else -> {}
        }
    }

    @JvmStatic
    fun onFaceComplete(faceImage: String) {
        onFaceComplete?.invoke(faceImage)
        // Runs after the callback, so the callback can still use IntentUtils before its singleton
        // is released.
        IntentUtils.getInstance().release()
    }

    /**
     * 初始化人脸识别
     * @param context 上下文
     */
    @JvmStatic
    fun initLicense(context: Context) {
        // The config is applied before initialize, so the SDK starts with these thresholds rather
        // than its defaults.
        setFaceConfig()
        FaceSDKManager.getInstance().initialize(
            context,
            LICENSE_ID,
            LICENSE_FILE,
            object :
                IInitCallback {
                override fun initSuccess() {
                    // Both outcomes are only logged with an empty tag, so the caller gets no
                    // signal about whether licensing succeeded.
                    Log.e("", "初始化成功")
                }

                override fun initFailure(errCode: Int, errMsg: String) {
                    Log.e("", "初始化失败 = $errCode $errMsg")
                }
            })
    }

    private fun setFaceConfig() {
        // Reads the SDK's current config object, changes it field by field, and writes it back at
        // the end.
        val config: FaceConfig = FaceSDKManager.getInstance().faceConfig
        // 人脸大小范围 （70-500）推荐大于100
        config.minFaceSize = 200
        // 人脸置信度（0~1）
        config.notFaceValue = 0.6f
        // 模糊度范围 (0-1) 推荐小于0.7
        config.blurnessValue = 0.3f
        // 光照范围 (0-255) 推荐大于40
        config.brightnessValue = 82.0f
        // 人脸遮挡范围 （0-1）推荐小于0.5
        config.occlusionValue = 0.5f
        // 上下角度范围 （0-45）
        config.headPitchValue = 8
        // 左右角度范围 （0-45）
        config.headYawValue = 8
        // 设置眨眼功能成功阈值
        config.eyeClosedValue = 0.7f
        // 缓存图片数量
        config.cacheImageNum = 3
        // 开启口罩检测
        config.isOpenMask = true
        // 设置口罩检测阈值
        config.maskValue = 0.7f
        // 单目活体动作配置
        config.livenessTypeList = arrayListOf(LivenessTypeEnum.Eye)
        // 是否随机排序
        config.livenessRandom = false
        // 声音设置
        config.sound = true
        config.scale = 1.0f
        // 裁剪人脸大小
        config.cropHeight = 640
        // 设置放大倍数
        config.enlargeRatio = 1.5f
        // 设置加密方式
        config.secType = 0
        // Writes the changed object back so the SDK uses these values even if the getter handed
        // out a copy.
        FaceSDKManager.getInstance().faceConfig = config
    }
}
