/*
 * Opens the camera in onResume and releases it in onPause, and binds the preview to the
 * SurfaceView when its surface is created. Each preview frame is decoded for QR codes only. A miss
 * returns and waits for the next frame, while a hit finishes the activity and passes the text to
 * ScanKit. The camera field is the state shared by the lifecycle and surface callbacks.
 */
package com.ixdalio.scankit

import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.ixdalio.qx.R

/**
 * The scanner screen: the camera's preview, each frame decoded for a QR code. The first text found
 * goes to ScanKit's ScanResult and the screen closes.
 */
@Suppress("DEPRECATION")
class ScanActivity : AppCompatActivity(), Camera.PreviewCallback, SurfaceHolder.Callback {
    private var camera: Camera? = null
    /**
     * The hints limit decoding to QR codes. The reset after each frame clears any state
     * decodeWithState kept.
     */
    private val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        findViewById<SurfaceView>(R.id.scan_preview).holder.addCallback(this)
    }

    override fun onResume() {
        super.onResume()
        camera = try {
            Camera.open()
        } catch (e: RuntimeException) {
            null
        }
        val opened = camera
        if (opened == null) {
            Toast.makeText(this, R.string.scan_camera_unavailable, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        opened.setPreviewCallback(this)
        opened.startPreview()
    }

    override fun onPause() {
        camera?.apply {
            // The preview callback is cleared first so that no frame arrives for a released
            // camera.
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
        super.onPause()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.setPreviewDisplay(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {}

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        // Frames already queued after finish are ignored, so only the first decoded code is
        // delivered.
        if (isFinishing) return
        val size = camera.parameters.previewSize
        // The first width * height bytes of an NV21 frame are its luminance.
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        val text = try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: NotFoundException) {
            return
        } finally {
            reader.reset()
        }
        finish()
        ScanKit.onScanned(text)
    }
}
