/*
 * Shows the face layout and starts the face SDK with the licence id and file from BaiduFace; the
 * SDK answers through a callback that writes the outcome into the status text.
 */
package com.ixdalio.face

import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.baidu.idl.face.platform.FaceSDKManager
import com.baidu.idl.face.platform.listener.IInitCallback
import com.ixdalio.qx.R

/**
 * Face capture: starts the face SDK with the app's licence; a refusal is shown and ends the
 * capture.
 */
class HomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_home)
        val status = findViewById<TextView>(R.id.face_status)
        FaceSDKManager.getInstance().initialize(this, BaiduFace.LICENSE_ID, BaiduFace.LICENSE_FILE, object : IInitCallback {
            override fun initSuccess() {
                status.setText(R.string.face_capturing)
            }

            override fun initFailure(errCode: Int, errMsg: String) {
                // The failure text is built from face_init_failed with the SDK's error code and
                // message, and is shown both in the status line and as a long toast.
                val message = getString(R.string.face_init_failed, errCode, errMsg)
                status.text = message
                Toast.makeText(this@HomeActivity, message, Toast.LENGTH_LONG).show()
            }
        })
    }
}
