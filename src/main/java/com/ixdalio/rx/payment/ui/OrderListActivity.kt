/*
 * Shows the user's orders in a ListView and lets an unpaid one be cancelled. load replaces the
 * adapter's backing list from ApiOrder.list. cancel calls ApiOrder.cancelOrder and on success
 * reloads rather than editing the list locally, so the shown statuses come from the server. The
 * loading indicator shown before a request is hidden by whichever callback ends the chain: load's
 * success or error, or cancel's error.
 */
package com.ixdalio.rx.payment.ui

import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.CommonAdapter
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.order.ApiOrder
import com.ixdalio.rx.network.order.OrderListModel
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.ViewHolder

/**
 * My orders: every order of the user, and cancelling an unpaid one.
 */
class OrderListActivity : BaseActivity() {
    /**
     * The adapter wraps this list by reference, so it is cleared and refilled in place and never
     * reassigned.
     */
    private val orders = ArrayList<OrderListModel.ListModel>()
    private val adapter = object : CommonAdapter<OrderListModel.ListModel>(orders, R.layout.order_item_layout) {
        override fun convert(holder: ViewHolder, item: OrderListModel.ListModel) {
            // The status indexes the order_status string array, so it must be a valid index there.
            // The cancel button shows only for status 0.
            holder.setText(R.id.order_title_tv, item.title)
                .setText(R.id.order_number_tv, getString(R.string.order_number, item.orderNumber))
                .setText(R.id.order_price_tv, getString(R.string.order_price, item.price))
                .setText(R.id.order_status_tv, resources.getStringArray(R.array.order_status)[item.status])
                .setVisibility(R.id.order_cancel_btn, if (item.status == 0) View.VISIBLE else View.GONE)
            // A fresh listener is set on each bind because rows are recycled, and the button must
            // cancel the item now bound to its row.
            holder.getView<View>(R.id.order_cancel_btn).setOnClickListener { cancel(item) }
        }
    }

    override fun getLayoutId() = R.layout.activity_order_list

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv)?.setText(R.string.order_title)
        findViewById<ListView>(R.id.order_lv).adapter = adapter
        showLoading()
        load()
    }

    private fun load() {
        ApiOrder.list(-1, 0, object : Network.OnResponseListListener<OrderListModel.ListModel> {
            override fun onSuccess(list: List<OrderListModel.ListModel>?) {
                hideLoading()
                orders.clear()
                // A null list is treated as empty, which shows the empty label.
                list?.let { orders.addAll(it) }
                adapter.notifyDataSetChanged()
                findViewById<View>(R.id.order_empty_tv).visibility = if (orders.isEmpty()) View.VISIBLE else View.GONE
            }

            override fun onFailure(status: Int, message: String) = onError(message)

            override fun onError(message: String) {
                hideLoading()
                ToastUtils.showToast(this@OrderListActivity, message)
            }
        })
    }

    private fun cancel(order: OrderListModel.ListModel) {
        showLoading()
        ApiOrder.cancelOrder(order.orderId, order.type, object : Network.OnResponseBaseListener {
            // The loading indicator stays up through the reload and is hidden by load's callbacks.
            override fun onSuccess() = load()

            override fun onFailure(status: Int, message: String) = onError(message)

            override fun onError(message: String) {
                hideLoading()
                ToastUtils.showToast(this@OrderListActivity, message)
            }
        })
    }

    companion object {
        const val LOGIN_NAME = "LOGIN_NAME"
    }
}
