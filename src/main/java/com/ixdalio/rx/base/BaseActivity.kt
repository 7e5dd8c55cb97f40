/*
 * Provides the shared screen frame for activities. onCreate inflates activity_base, puts the
 * subclass layout into base_content, sets up the toolbar, the status bar, the loading overlay and
 * the favor button, and then calls initData. Because initData runs last, subclasses can use every
 * view. Subclasses supply getLayoutId and initData. showLoading and hideLoading switch the overlay
 * on and off.
 */
package com.ixdalio.rx.base

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.ixdalio.qx.R
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager
import com.leaf.library.StatusBarUtil

/**
 * 页面基础类
 */

abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_base)
        // A layout id of 0 means the subclass has no content, and only the base frame is shown.
        if (getLayoutId() != 0) {
            // With a null root, the layout_ attributes on the inflated root are dropped, and
            // addView gives it default LinearLayout params.
            val view = LayoutInflater.from(this).inflate(getLayoutId(), null)
            findViewById<LinearLayout>(R.id.base_content).addView(view)
        }

        // The toolbar becomes the support action bar, and its navigation icon calls onBackPressed
        // through BackListener.
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(BackListener())

        // StatusBarUtil draws the status bar behind the appBar view.
        StatusBarUtil.setGradientColor(this, findViewById(com.ixdalio.app.fedu.yu.R.id.appBar))

        //避免loadingView点击事件穿透
        findViewById<LinearLayout?>(R.id.loading)?.setOnTouchListener { _, _ -> true }
        //设置收藏界面监听
        findViewById<ImageButton?>(R.id.favor_ib)?.setOnClickListener {
            //没有登录,不处理
            if (!UserManager.isLogin(this)) {
                // When the user is not logged in, the click is dropped without a toast.
                return@setOnClickListener
            }

            val refId = ""
            val className: String? = null

            // Both refId and className must be non-empty, or the user gets a toast and no request
            // is sent.
            if ((TextUtils.isEmpty(refId) || TextUtils.isEmpty(className))) {
                ToastUtils.showToast(this@BaseActivity, "信息为空,无法收藏.")
                return@setOnClickListener
            }

            //true,说明是收藏,那么就取消收藏,并更换按钮状态
            if (findViewById<ImageButton?>(R.id.favor_ib)?.tag != null && findViewById<ImageButton?>(R.id.favor_ib)?.tag as Boolean) {
                // The button's tag holds the favor state. A tag of true means the item is favored,
                // so this call removes it.
                ApiApp.removeFavor(refId, className, object : Network.OnResponseBaseListener {
                    override fun onSuccess() {
                        ToastUtils.showToast(this@BaseActivity, "取消收藏")
                        // The icon and the tag change only in onSuccess, so a failure or error
                        // leaves the button as it was.
                        findViewById<ImageButton?>(R.id.favor_ib)?.setImageResource(R.drawable.finance_help_favor_normal)
                        findViewById<ImageButton?>(R.id.favor_ib)?.tag = false
                    }

                    override fun onFailure(status: Int, message: String) {
                        ToastUtils.showToast(this@BaseActivity, message)
                    }

                    override fun onError(message: String) {
                        ToastUtils.showToast(this@BaseActivity, message)
                    }

                })
                // Returning here keeps the add branch below from also running on the same click.
                return@setOnClickListener
            }
            // This branch runs when the tag is null or false. On success it sets the tag to true,
            // so the next click removes the favor.
            ApiApp.addFavor(refId, className, object : Network.OnResponseBaseListener {
                override fun onSuccess() {
                    ToastUtils.showToast(this@BaseActivity, "收藏成功")
                    findViewById<ImageButton?>(R.id.favor_ib)?.setImageResource(R.drawable.finance_help_favor_checked)
                    findViewById<ImageButton?>(R.id.favor_ib)?.tag = true
                }

                override fun onFailure(status: Int, message: String) {
                    ToastUtils.showToast(this@BaseActivity, message)
                }

                override fun onError(message: String) {
                    ToastUtils.showToast(this@BaseActivity, message)
                }

            })
        }
        //初始化数据
        initData()
    }

    /**
     *  初始化数据
     */
    protected abstract fun initData()

    /**
     * 返回布局文件ID
     */
    protected abstract fun getLayoutId(): Int

    /**
     * ToolBar返回事件监听
     */
    protected inner class BackListener : View.OnClickListener {
        override fun onClick(view: View) {
            onBackPressed()
        }
    }

    /**
     * 隐藏软键盘
     */
    protected open fun hideSoftInput() {
        // Any exception from the input method service is swallowed. When no view has focus,
        // nothing is hidden.
        try {
            (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.let { manager ->
                currentFocus?.let { manager.hideSoftInputFromWindow(it.windowToken, 0) }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     *  显示加载中
     */
    fun showLoading() {
        hideSoftInput()
        // The overlay's touch listener from onCreate consumes every touch, so views below it get
        // no taps while it is visible.
        findViewById<LinearLayout?>(R.id.loading)?.visibility = View.VISIBLE
    }

    /**
     * 隐藏加载中
     */
    fun hideLoading() {
        // A GONE overlay takes no layout space and stops taking touches.
        findViewById<LinearLayout?>(R.id.loading)?.visibility = View.GONE
    }
}
