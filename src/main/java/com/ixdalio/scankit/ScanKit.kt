package com.ixdalio.scankit

import android.content.Intent
import androidx.core.app.ComponentActivity

/**
 * The QR scanner: openScanActivity shows the camera, and the text of the first code it reads goes
 * to the ScanResult that was set.
 */
object ScanKit {
    private var scanResult: ScanResult? = null

    fun setScanResult(result: ScanResult) {
        scanResult = result
    }

    fun openScanActivity(activity: ComponentActivity) {
        activity.startActivity(Intent(activity, ScanActivity::class.java))
    }

    internal fun onScanned(text: String) {
        scanResult?.onScanResult(text)
    }
}
