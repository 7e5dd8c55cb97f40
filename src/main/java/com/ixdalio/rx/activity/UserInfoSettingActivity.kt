/*
 * Shows the signed-in user's profile (avatar, nickname, account name, gender, signature, mobile
 * and active platform) and sends changes to avatar, gender and platform to the server through
 * ApiUser. UserManager is the single source the screen reads from. initData and onResume fill the
 * views from it; each successful server call writes the returned UserInfoModel back into
 * UserManager and then redraws the affected views. Row taps check UserManager.isLogin first, then
 * open a selector dialog or another activity. When the login name is empty, only a default avatar
 * and a toast are shown.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.planmodulekotlin.utils.NetUtil
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.Tool
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.view.RoundImageView
import com.ixdalio.rx.view.SelectGenderView
import com.ixdalio.rx.view.SelectPlatformView
import com.longsichao.app.rx.base.image.BaseImage

/**
 * 个人信息设置
 */
class UserInfoSettingActivity : BaseActivity() {

    /**
     * Gender code taken from the current sex label just before the gender dialog opens; the dialog
     * receives it as its preselected value.
     */
    internal var gender: Int = 0
    /**
     * Platforms cached from UserManager by initPlatform; the platform dialog is given this same
     * list.
     */
    var platforms: List<UserModel.PlatformIdsModel>? = null
    /**
     * Active platform id, refreshed only when more than one platform exists; otherwise it keeps
     * its earlier value.
     */
    var curPlatformId: String? = null
    private lateinit var bitmap: Bitmap

    override fun getLayoutId(): Int {
        return R.layout.activity_userinfo_setting
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv)?.text = "个人中心"
        // An empty login name is treated as signed out, so no profile fields or platform row are
        // filled in that case.
        if (TextUtils.isEmpty(UserManager.getLoginName())) {
            ToastUtils.showToast(this, getString(R.string.userinfo_is_null_lable))
            findViewById<RoundImageView>(R.id.user_header_image)
                .setBackgroundResource(R.drawable.user_default_avatar)
        } else {
            initViewData()
            initPlatform()
        }
        // Click handlers are attached in both branches; each handler still checks login state
        // again when it fires.
        setupClick()
    }

    private fun initViewData() {
        // Reading a lateinit property before it is assigned throws, so the check guards the bitmap
        // read.
        if (this::bitmap.isInitialized) {
            findViewById<RoundImageView>(R.id.user_header_image).setImageBitmap(bitmap)
        }
        // The avatar is loaded from the stored URL even when the bitmap was set first, so the URL
        // image is the one requested last.
        BaseImage.setAvatar(
            UserManager.getAvatarUrl(),
            findViewById<RoundImageView>(R.id.user_header_image)
        )
        findViewById<TextView>(R.id.nickname_label).text = Tool.getStringButNum(UserManager.getNickName())
        // Internal users see their login name in the username row; all others see their mobile
        // number there.
        if (UserManager.isInternal()) {
            findViewById<TextView>(R.id.username_label).text = UserManager.getLoginName()
        } else {
            findViewById<TextView>(R.id.username_label).text = UserManager.getMobile()
        }
        findViewById<TextView>(R.id.sex_label).text = Tool.getStringButNum(Tool.getUserGender(UserManager.getSex()))
        findViewById<TextView>(R.id.signtitle_label).text = Tool.getStringButNum(UserManager.getSignature())
        findViewById<TextView>(R.id.mobile_label).text = Tool.getStringButNum(UserManager.getMobile())
        // The account row is hidden when the user has no accounts; nothing in this class makes it
        // visible again.
        if (UserManager.getUser().accountList.isNullOrEmpty()) {
            findViewById<RelativeLayout>(R.id.sub_service_account).visibility = View.GONE
        }
    }

    private fun initPlatform() {
        platforms = UserManager.getPlatform()
        // The row is hidden first, so a list of zero or one platform leaves it hidden. For
        // example, two platforms show it and one does not.
        findViewById<RelativeLayout>(R.id.sub_service_platform).visibility = View.GONE
        if (platforms != null && platforms!!.isNotEmpty() && platforms!!.size > 1) {
            findViewById<RelativeLayout>(R.id.sub_service_platform).visibility = View.VISIBLE
            curPlatformId = UserManager.getActivePlatform()
            var curPlatformName: String? = null
            // Every entry is checked, so if several ids match, the last one's name is used. If
            // none matches, the label is set to null and shows empty text.
            platforms?.forEach {
                if (curPlatformId == it.platformId) {
                    curPlatformName = it.platformName
                }
            }
            findViewById<TextView>(R.id.platform_label).text = curPlatformName
        }
    }

    private fun setupClick() {
        findViewById<RelativeLayout>(R.id.sub_service_user).setOnClickListener {
            if (UserManager.isLogin(this)) {
                BaseImage.openGalleryForAvatar(this, AvatarResultListener(this))
            }
        }
        findViewById<RelativeLayout>(R.id.sub_service_nickname).setOnClickListener {
            if (UserManager.isLogin(this)) {
                jumpChangeActivity(9995)
            }
        }
        findViewById<RelativeLayout>(R.id.sub_service_platform).setOnClickListener {
            if (UserManager.isLogin(this)) {
                SelectPlatformView(this, curPlatformId, platforms, PlatformChangeListener(this)).show()
            }
        }
        findViewById<RelativeLayout>(R.id.sub_service_sex).setOnClickListener {
            if (UserManager.isLogin(this)) {
                val genderLabel = findViewById<TextView>(R.id.sex_label).text.toString()
                // The dialog's starting choice comes from the text currently on screen, not from
                // UserManager.
                this.gender = Tool.getUserGenderRes(genderLabel)
                SelectGenderView(this, this.gender, GenderChangeListener(this)).show()
            }
        }
        findViewById<RelativeLayout>(R.id.sub_service_signtitle).setOnClickListener {
            if (UserManager.isLogin(this)) {
                jumpChangeActivity(9992)
            }
        }
        findViewById<RelativeLayout>(R.id.sub_service_mobile).setOnClickListener {
            if (UserManager.isLogin(this)) {
                startActivity(Intent(this, MobileChangeActivity::class.java))
            }
        }
        findViewById<RelativeLayout>(R.id.sub_service_account).setOnClickListener {
            if (UserManager.isLogin(this)) {
                startActivity(Intent(this, SwitchAccountActivity::class.java))
            }
        }
    }

    /**
     * Also runs right after initData on first launch, and again when returning from the mobile,
     * account or change screens, so edits made there appear here.
     */
    override fun onResume() {
        super.onResume()
        if (!TextUtils.isEmpty(UserManager.getLoginName())) {
            BaseImage.setAvatar(
                UserManager.getAvatarUrl(),
                findViewById<RoundImageView>(R.id.user_header_image)
            )
            initViewData()
            initPlatform()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * The target screen is told which field to edit only through the "changeType" extra.
     */
    private fun jumpChangeActivity(requestType: Int) {
        if (UserManager.isLogin(this)) {
            val intent = Intent(this, UserInfoChanegActivity::class.java)
            intent.putExtra("changeType",
                requestType
            )
            startActivity(intent)
        }
    }

    companion object {
        private const val TAG: String = "UserInfoSettingActivity"
    }

    /**
     * Internal visibility lets other classes in the module start an upload. The progress bar over
     * the avatar stays visible until one of the three callbacks hides it.
     */
    internal fun updateAvatar(imagePath: String) {
        findViewById<ProgressBar>(R.id.user_header_pb).visibility = View.VISIBLE
        ApiUser.updateAvatar(
            UserManager.getLoginName(),
            imagePath,
            object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
                override fun onSuccess(data: UserModel.UserInfoModel?) {
                    findViewById<ProgressBar>(R.id.user_header_pb).visibility = View.GONE
                    // A null payload leaves the stored user unchanged, but the screen is still
                    // redrawn.
                    data?.let { UserManager.setUser(it) }
                    // onResume is called directly to redraw the avatar and every field from the
                    // updated UserManager state.
                    onResume()
                }

                override fun onFailure(code: Int, msg: String) {
                    Log.d(TAG, "onFailure: $code $msg")
                    findViewById<ProgressBar>(R.id.user_header_pb).visibility = View.GONE
                    ToastUtils.showToast(this@UserInfoSettingActivity, msg)
                }

                override fun onError(msg: String) {
                    Log.d(TAG, "onError: $msg")
                    findViewById<ProgressBar>(R.id.user_header_pb).visibility = View.GONE
                    ToastUtils.showToast(this@UserInfoSettingActivity, msg)
                }
            })
    }

    /**
     * The server gets a one-letter code. "男" maps to "M", and any other text, including an empty
     * string, maps to "F". For example, "女" becomes "F".
     */
    internal fun requestGenderChange(sex: String) {
        val userGender: String = if (Tool.isTwoStringEqual("男", sex)) {
            "M"
        } else {
            "F"
        }
        // Without a network connection, no request is sent and no loading indicator appears; only
        // a toast is shown.
        if (NetUtil.isNetworkAvalibleService(this)) {
            showLoading()
            ApiUser.updateSex(
                UserManager.getLoginName(),
                userGender,
                object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
                    override fun onSuccess(data: UserModel.UserInfoModel?) {
                        hideLoading()
                        data?.let { UserManager.setUser(it) }
                        // Only the profile fields are redrawn, which includes the sex label that
                        // the next gender dialog reads.
                        initViewData()
                    }

                    override fun onFailure(code: Int, msg: String) {
                        Log.d(TAG, "onFailure: $code $msg")
                        hideLoading()
                        ToastUtils.showToast(this@UserInfoSettingActivity, msg)
                    }

                    override fun onError(msg: String) {
                        Log.d(TAG, "onError: $msg")
                        hideLoading()
                        ToastUtils.showToast(this@UserInfoSettingActivity, msg)
                    }
                })
        } else {
            ToastUtils.showToast(this, R.string.net_unavailable)
        }
    }

    /**
     * Internal visibility lets other classes in the module request the switch. No loading
     * indicator is shown while the request runs.
     */
    internal fun switchPlatform(platformId: String) {
        if (NetUtil.isNetworkAvalibleService(this)) {
            ApiUser.updatePlatform(
                platformId,
                object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
                    override fun onSuccess(data: UserModel.UserInfoModel?) {
                        data?.let { UserManager.setUser(it) }
                        // Only the platform row is refreshed, and it re-reads the platform list
                        // and active id from the updated user.
                        initPlatform()
                    }

                    override fun onFailure(code: Int, msg: String) {
                        Log.d(TAG, "onFailure: $code $msg")
                        ToastUtils.showToast(this@UserInfoSettingActivity, msg)
                    }

                    override fun onError(msg: String) {
                        Log.d(TAG, "onError: $msg")
                        ToastUtils.showToast(this@UserInfoSettingActivity, msg)
                    }
                })
        } else {
            ToastUtils.showToast(this, R.string.net_unavailable)
        }
    }
}
