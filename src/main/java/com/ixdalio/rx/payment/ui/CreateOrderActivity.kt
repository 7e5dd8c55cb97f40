package com.ixdalio.rx.payment.ui

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.widget.TextView
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.payment.R
import com.ixdalio.rx.payment.model.PlanOrderConfiguration
import com.ixdalio.rx.utils.ToastUtils

/**
 * Hosts the order of a plan, or of a course in a plan when the configuration names a course.
 * A paid (or free) order finishes with RESULT_COURSE or RESULT_PLAN; anything else with
 * RESULT_CANCELED.
 */
class CreateOrderActivity : BaseActivity(), OnCreateOrderListener {
    private lateinit var config: PlanOrderConfiguration

    override fun getLayoutId() = R.layout.payment_activity_create_order

    override fun initData() {
        config = intent.getParcelableExtra(CONFIGURATION)!!
        findViewById<TextView>(R.id.common_title_tv)?.setText(R.string.payment_title_create_order)
        if (supportFragmentManager.findFragmentById(R.id.payment_create_order_container) == null) {
            val fragment = if (TextUtils.isEmpty(config.courseId)) CreateOrderPlanFragment.newInstance(config)
            else CreateOrderPlanCourseFragment.newInstance(config)
            supportFragmentManager.beginTransaction().add(R.id.payment_create_order_container, fragment).commit()
        }
    }

    override fun showTips(message: String) {
        ToastUtils.showToast(this, message)
    }

    override fun onPaySuccess() {
        // A successful payment leaves the waiting dialog open.
        WaitingDialog.hideWaiting()
        setResult(if (TextUtils.isEmpty(config.courseId)) RESULT_PLAN else RESULT_COURSE)
        finish()
    }

    companion object {
        const val CONFIGURATION = "CONFIGURATION"
        const val RESULT_COURSE = 176
        const val RESULT_PLAN = 177

        @JvmStatic
        fun open(activity: Activity, config: PlanOrderConfiguration, requestCode: Int) {
            activity.startActivityForResult(Intent(activity, CreateOrderActivity::class.java)
                    .putExtra(CONFIGURATION, config), requestCode)
        }
    }
}
