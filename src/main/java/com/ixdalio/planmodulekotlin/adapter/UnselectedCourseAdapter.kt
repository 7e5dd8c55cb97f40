/*
 * Binds each course not yet chosen into an item_unselected_course row: name, hours, required or
 * elective, and the price when showPrice is set. Rows take no tap themselves; only the choose
 * button acts, starting an order through the given activity.
 */
package com.ixdalio.planmodulekotlin.adapter

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.ixdalio.planmodulekotlin.PlanModuleKotlin
import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.base.BaseAdapter
import com.ixdalio.planmodulekotlin.entities.CourseEntity
import com.ixdalio.rx.payment.model.PlanOrderConfiguration
import com.ixdalio.rx.payment.ui.CreateOrderActivity

/**
 * The courses of a plan not chosen yet; a row's choose button opens the order of that course for
 * request 10000.
 */
class UnselectedCourseAdapter(
    private val planId: String,
    private val planName: String,
    private val showPrice: Boolean,
    private val activity: Activity,
    private val list: List<CourseEntity>
) : BaseAdapter<CourseEntity>(list, null) {

    override fun getLayoutResId() = R.layout.item_unselected_course

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val course = list[position]
        val context = holder.itemView.context
        holder.itemView.findViewById<TextView>(R.id.course_name).text = course.name
        holder.itemView.findViewById<TextView>(R.id.course_hour).text = context.getString(R.string.course_hour, course.class_hour)
        holder.itemView.findViewById<TextView>(R.id.course_required)
            .setText(if (course.required) R.string.course_required else R.string.course_elective)
        holder.itemView.findViewById<TextView>(R.id.course_price).apply {
            visibility = if (showPrice) View.VISIBLE else View.GONE
            // The price text is filled even while it is hidden.
            text = context.getString(R.string.course_price, course.price)
        }
        // Set again on each bind, so a recycled row's button orders the course now bound to it.
        holder.itemView.findViewById<View>(R.id.course_choose).setOnClickListener {
            // The login name is read from a new PlanModuleKotlin on each tap, and showPrice is
            // passed on to the order.
            val config = PlanOrderConfiguration(
                PlanModuleKotlin().loginName, planId, course.id, planName, course.name, "", showPrice, true, false
            )
            CreateOrderActivity.open(activity, config, 10000)
        }
    }
}
