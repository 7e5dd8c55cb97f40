/*
 * Drives the user profile tab. It wires each menu row to its screen, draws the locally stored
 * user, and then refreshes that user from the server. initData draws the cached state and starts
 * the request, and the request's callback later replaces userModel, stores the returned user and
 * redraws. Both onViewCreated and onResume call initData, so every return to this screen sends a
 * new request. A failure with status 2 clears the stored login and redraws the logged-out header.
 */
package com.ixdalio.rx.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.ixdalio.mediakit.MediaKit
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.InstructionsActivity
import com.ixdalio.rx.activity.LoginActivity
import com.ixdalio.rx.activity.SettingActivity
import com.ixdalio.rx.activity.UserInfoSettingActivity
import com.ixdalio.rx.activity.WebActivity
import com.ixdalio.rx.download.DownloadActivity
import com.ixdalio.rx.message.MessageCenterActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.payment.Payment
import com.ixdalio.rx.utils.Tool
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.view.RoundImageView
import com.leaf.library.StatusBarUtil
import com.longsichao.app.rx.base.image.BaseImage

class UserFragment : Fragment() {
    /**
     * Holds the latest server response. Its count drives the message badge and stays null until a
     * request succeeds.
     */
    private var userModel = UserModel()
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.user_fragment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        StatusBarUtil.setGradientColor(requireActivity(), requireView().findViewById<RelativeLayout>(R.id.appbar))
        // Tapping the header opens the profile editor only when someone is logged in; otherwise
        // the tap does nothing.
        requireView().findViewById<RelativeLayout>(R.id.top_user_layout).setOnClickListener {
            context?.let { ctx ->
                if (UserManager.isLogin(ctx)) {
                    ctx.startActivity(Intent(ctx, UserInfoSettingActivity::class.java))
                }
            }
        }
        requireView().findViewById<ConstraintLayout>(R.id.order_layout).setOnClickListener {
            if (UserManager.isLogin(it.context)) {
                // Orders open for the current login name, and only when someone is logged in.
                Payment.userOrder(it.context, UserManager.getLoginName())
            }
        }
        requireView().findViewById<ConstraintLayout>(R.id.down_layout).setOnClickListener {
            startActivity(Intent(it.context, DownloadActivity::class.java))
        }
        requireView().findViewById<ConstraintLayout>(R.id.message_layout).setOnClickListener {
            startActivity(Intent(it.context, MessageCenterActivity::class.java))
        }
        requireView().findViewById<ConstraintLayout>(R.id.setting_layout).setOnClickListener {
            // This is launched for a result so that the callback below can react when the settings
            // screen closes.
            settingActivityResult.launch(Intent(activity, SettingActivity::class.java))
        }
        requireView().findViewById<ConstraintLayout>(R.id.service_layout).setOnClickListener {
            startActivity(Intent(it.context, WebActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(WebActivity.URL, Network.h5Url + "/h5/app/consultation.html?from=train")
            })
        }
        requireView().findViewById<ConstraintLayout>(R.id.instructions_layout).setOnClickListener {
            activity?.let { InstructionsActivity.openInstructionsForView(it) }
        }
        initData()
    }

    /**
     * Registering in a property initializer happens when the fragment is constructed, which is
     * before it starts, as the result API requires. A result code of 404 from settings opens login
     * and finishes the host activity.
     */
    private val settingActivityResult: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == 404) {
            startActivity(Intent(activity, LoginActivity::class.java))
            activity?.finish()
        }
    }

    private fun toast(message: String) {
        context?.let {
            Toast.makeText(it, message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun initData() {
        userModel.userInfo = UserManager.getUser()
        // The request is asynchronous, so the next two calls first draw the cached state and the
        // callback redraws it later.
        getUserInfo()
        setUserInfo()
        updateInfo()
    }

    private fun getUserInfo() {
        // No request is sent when nobody is logged in, which leaves the logged-out header in
        // place.
        if (UserManager.getLoginName().isNotEmpty()){
            ApiUser.info(object : Network.OnResponseModelListener<UserModel> {
                override fun onSuccess(model: UserModel?) {
                    // The callback can arrive after the fragment has been removed, so returning
                    // early avoids calling requireView and context on a detached fragment.
                    if (!isAdded) return
                    //用户基本信息
                    model?.userInfo?.let {
                        UserManager.setUser(it)
                    }
                    //更新数据显示

                    userModel = model ?: UserModel()
                    // A null model resets userModel to an empty one. Its null count makes
                    // updateInfo show "0 >".
                    setUserInfo()
                    updateInfo()
                }

                override fun onFailure(status: Int, message: String) {
                    if (!isAdded) return
                    // Status 2 clears the stored user, sends a LOGOUT_ACTION broadcast, clears the
                    // media progress records and redraws the header as logged out.
                    if (status == 2) {
                        context?.let {
                            UserManager.clearUser()
                            it.sendBroadcast(Intent("LOGOUT_ACTION"))
                        }
                        try {
                            // A failure here is printed and ignored, so the header still updates
                            // and the message is still shown.
                            MediaKit.clearProgressRecord()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        setUserInfo()
                    }

                    // The server message is shown for every failure status, not only for status 2.
                    toast(message)
                }

                override fun onError(message: String) {
                    if (!isAdded) return

                    toast(message)
                }

            })
        }
    }

    override fun onResume() {
        super.onResume()
        initData()
    }

    @SuppressLint("SetTextI18n")
    private fun setUserInfo(){
        //处理登录信息
        if (UserManager.getLoginName().isEmpty()) {
            // An empty login name shows a prompt to log in and the default avatar, and hides the
            // gender icon.
            requireView().findViewById<TextView>(R.id.nick_name_tv).text = "快,点我登录"
            requireView().findViewById<ImageView>(R.id.sex_view).visibility = View.GONE
            requireView().findViewById<RoundImageView>(R.id.user_avatar).setImageResource(R.drawable.user_default_avatar)
        }else{
            requireView().findViewById<TextView>(R.id.nick_name_tv).text = UserManager.getLoginName()
            requireView().findViewById<ImageView>(R.id.sex_view).visibility= View.VISIBLE
            requireView().findViewById<ImageView>(R.id.sex_view).setImageResource(Tool.getUserGenderRes(UserManager.getSex()))
            BaseImage.setAvatar(UserManager.getAvatarUrl(),requireView().findViewById(R.id.user_avatar))
        }
    }


    override fun onPause() {
        super.onPause()
    }

    @SuppressLint("SetTextI18n")
    private fun updateInfo() {

        //消息
        requireView().findViewById<TextView>(R.id.message_count).text = "0 >"
        // The text is reset to "0 >" first so that an old count never remains. For example, a
        // message count of 5 shows "5", while 0, a negative value or a missing count leaves "0 >".
        userModel.count?.let {
            if (it.message > 0) {
                requireView().findViewById<TextView>(R.id.message_count).text = "${it.message}"
            }
        }
    }
}
