/*
 * Reads the plan id from the launching intent and, on each tap of submit, sends the trimmed card
 * number and password to ApiOrder.cardPay behind a loading indicator. Success hides the indicator,
 * sets RESULT_OK and closes. A failure status goes to onError, which hides the indicator and
 * toasts the message while the screen stays open for another try.
 */
package com.ixdalio.rx.payment.ui

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.order.ApiOrder
import com.ixdalio.rx.payment.R
import com.ixdalio.rx.utils.ToastUtils

/**
 * Activates the plan PLAN_ID with an activation card; RESULT_OK once the server accepts the card.
 */
class ActivateCardPayActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.payment_activity_activate_card_pay

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv)?.setText(R.string.payment_title_activate_card)
        // A missing extra becomes an empty plan id rather than null, and that empty id is still
        // sent.
        val planId = intent.getStringExtra(PLAN_ID) ?: ""
        findViewById<TextView>(R.id.payment_card_submit).setOnClickListener {
            val cardNo = findViewById<EditText>(R.id.payment_card_no).text.toString().trim()
            val password = findViewById<EditText>(R.id.payment_card_password).text.toString().trim()
            showLoading()
            ApiOrder.cardPay(planId, cardNo, password, object : Network.OnResponseBaseListener {
                override fun onSuccess() {
                    hideLoading()
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun onFailure(status: Int, message: String) = onError(message)

                override fun onError(message: String) {
                    hideLoading()
                    ToastUtils.showToast(this@ActivateCardPayActivity, message)
                }
            })
        }
    }

    companion object {
        const val LOGIN_NAME = "LOGIN_NAME"
        const val PLAN_ID = "PLAN_ID"
    }
}
