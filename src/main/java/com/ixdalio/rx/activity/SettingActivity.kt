/*
 * Builds the settings screen. It fills the rows from the login state, saved preferences and cache
 * size, then wires each row to another screen or to a confirmation dialog. Both confirmations use
 * MyDialogFragment, and the dialog title string is also the key that onDialogPositiveClick
 * compares to choose the action, so the two title constants must stay distinct. Confirming cache
 * clearing wipes the cache and resets the size label. Confirming logout clears user data,
 * broadcasts LOGOUT_ACTION and closes the screen with result code 404.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.view.View
import com.ixdalio.mediakit.MediaKit
import com.ixdalio.mediakit.ui.MediaSettingsActivity
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.fragment.MyDialogFragment
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.utils.DataCleanManager
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.UserManager
import kotlinx.android.synthetic.main.activity_setting.*

/**
 * 设置
 */
class SettingActivity : BaseActivity(), MyDialogFragment.OnFragmentInteractionListener {

    companion object {

        private const val EXIT_TITLE = "退出登录可能会丢失您现有学习进度,确定退出?"
        private const val CLEAN_CACHE_TITLE = "你确定清除缓存吗？"
    }

    override fun initData() {
        common_title_tv?.text = "设置"
        // An empty login name counts as logged out, so the logout row is hidden.
        if (UserManager.getLoginName().isEmpty()) {
            setting_exit_rl?.visibility = View.GONE
        }
        val preferenceUtils = PreferenceUtils(this)
        setting_download_switch?.let {
            it.isChecked = preferenceUtils.canUse3gDownload
            // isChecked is set before the listener is attached, so loading the saved value does
            // not write it back. Later toggles are saved at once.
            it.setOnCheckedChangeListener { _, isChecked ->
                preferenceUtils.saveCanUse3gDownload(isChecked)
            }
        }
        // If measuring the cache throws, the error is only logged and the label keeps its layout
        // text.
        try {
            cache_size?.text = DataCleanManager.getTotalCacheSize(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        setClick()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }


    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    private fun setClick() {
        manager_pwd_rl?.setOnClickListener {
            // The password screen opens only when UserManager.isLogin reports a signed-in user.
            if (UserManager.isLogin(this@SettingActivity))
                startActivity(Intent(this@SettingActivity, ChangePasswordActivity::class.java))
        }
        setting_about_rl?.setOnClickListener {
            startActivity(Intent(this@SettingActivity, AboutActivity::class.java))
        }
        cache_clear_rl?.setOnClickListener { showDialog(CLEAN_CACHE_TITLE) }
        setting_player?.setOnClickListener {
            startActivity(Intent(this@SettingActivity,MediaSettingsActivity::class.java))
        }
        opinion_rl?.setOnClickListener {
            val intent = Intent(this@SettingActivity, WebActivity::class.java)
            intent.putExtra(WebActivity.URL, Network.h5Url + "/h5/app/consultation.html?from=setting")
            startActivity(intent)
        }
        setting_exit_rl?.setOnClickListener {
            // The login check runs again on each click, because initData hides the row only once.
            if (UserManager.getLoginName().isNotEmpty()) {
                showDialog(EXIT_TITLE)
            }
        }
    }

    private fun showDialog(title: String) {
        val myDialogFragment = MyDialogFragment.newInstance(title)
        myDialogFragment.show(supportFragmentManager, "dialog")
    }

    override fun onDialogPositiveClick(dialogFragment: MyDialogFragment, title: String) {
        if (title == CLEAN_CACHE_TITLE) {
            DataCleanManager.clearAllCache(applicationContext)
            dialogFragment.dismiss()
            // The label is set to a fixed "0K" instead of measuring the cache again.
            cache_size?.text = "0K"
        } else if (title == EXIT_TITLE) {
            UserManager.clearUser()
            PreferenceUtils(this).cleanInstructionsStatus()
            sendBroadcast(Intent("LOGOUT_ACTION"))
            // A failure while clearing media progress is logged and ignored, so logout still
            // completes.
            try {
                MediaKit.clearProgressRecord()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // 404 is the result code the starting activity receives after logout.
            setResult(404)
            finish()
        }
    }
}
