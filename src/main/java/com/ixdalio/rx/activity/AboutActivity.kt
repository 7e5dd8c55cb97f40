package com.ixdalio.rx.activity

import android.view.View
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity

class AboutActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_about_layout
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv)?.text = "关于"
        // The year and version are format arguments to string resources, so the shown text depends
        // on those resources' placeholders.
        findViewById<TextView>(R.id.about_copyright)?.text = getString(R.string.about_copyright, 2021)
        findViewById<TextView>(R.id.about_version_tv)?.text = getString(R.string.version_lable, "1.0.2")
        setClick()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    private fun setClick() {
        findViewById<TextView>(R.id.service_tv)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                ProtocolActivity.openServiceProtocol(this@AboutActivity)
            }
        })
        findViewById<TextView>(R.id.private_tv)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                ProtocolActivity.openPrivateProtocol(this@AboutActivity)
            }
        })
    }
}
