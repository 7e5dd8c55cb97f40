/*
 * Shows the text passed in through the launching Intent under ARG_SHOW_TEXT, below a
 * gradient-colored toolbar that serves as the action bar. The toolbar's up arrow closes the
 * screen.
 */
package com.ixdalio.rx.scan

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import com.ixdalio.qx.R
import com.leaf.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_scan_result.*

class ScanResultActivity : AppCompatActivity() {

    companion object {
        // Intent 参数key
        const val ARG_SHOW_TEXT = "ARG_SHOW_TEXT"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_scan_result)
        StatusBarUtil.setGradientColor(this, toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // If the extra is missing, the view is set to an empty string instead of keeping its
        // layout text.
        scan_result_text.text = intent.getStringExtra(ARG_SHOW_TEXT) ?: ""
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

}
