/*
 * Splash screen that forwards to the main or login screen. Each resume runs initSyncConfig unless
 * ProtocolActivity.protocolBack is set. A saved token that is still valid posts a delayed message
 * to the handler built in onCreate; otherwise a config sync starts. The handler opens the next
 * screen when the agreement was accepted and the stored last version equals 1002, and otherwise
 * shows the agreement dialog, whose click opens the next screen.
 */
package com.ixdalio.rx.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.ixdalio.qx.R
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.dialog.ProtocolClickListener
import com.ixdalio.rx.dialog.ProtocolDialog
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.utils.PkgTool
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.UserManager
import java.util.Date

class WelcomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        // Only the splash that opened an agreement skips the sync on its return.
        ProtocolActivity.protocolBack = false
        val protocolDialog = ProtocolDialog(this@WelcomeActivity, object : ProtocolClickListener {
            override fun protocolClick() {
                openMainActivity()
            }
        })
        // Runs one second after the message is sent; both the protocol flag and the stored last
        // version must match for the dialog to be skipped.
        mHandler = Handler{
            if (PreferenceUtils(this@WelcomeActivity).getProtocol() && 1002 == PreferenceUtils(this@WelcomeActivity).getLastVersion()){
                openMainActivity()
            }else{
                protocolDialog.showDialog()
            }
            true
        }
    }

    private fun openMainActivity() {
        // Both branches finish the splash; a nonempty login name leads to MainActivity, otherwise
        // to LoginActivity.
        if(UserManager.getLoginName().isNotEmpty()){
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }else{
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        RxApplication.quitTime = 0
        if (!ProtocolActivity.protocolBack) {
            initSyncConfig(this,true)
        }
    }


    companion object {
        private const val TAG = "WelcomeActivity"
        /**
         * Static so initSyncConfig can post to it; it is set in onCreate, and the fromWelcome path
         * needs it set.
         */
        private var mHandler:Handler? = null

        fun initSyncConfig(context: Context, fromWelcome: Boolean) {
            val token = PreferenceUtils(context).getToken()
            if (token != null) {
                val now = Date().time / 1000
                // Saved time is in milliseconds and expires in seconds: a token saved 3600 s ago
                // with expires 7200 is still valid.
                if (now - token.getSavetime() / 1000 < token.getExpires()) {
                    if (fromWelcome){
                        mHandler!!.sendEmptyMessageDelayed(0,1000)
                    }
                    return
                }
            }
            syncConfig(context, fromWelcome)
        }

        private fun syncConfig(context: Context, fromWelcome: Boolean) {
            ApiApp.syncConfig(context , 1002 , PkgTool.getMetaValue(context, "UMENG_CHANNEL") , "","", SyncConfigListener(context, fromWelcome, 1002))
        }
    }

}
