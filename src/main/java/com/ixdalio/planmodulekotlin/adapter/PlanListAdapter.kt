/*
 * Binds plans into item_plan_list rows, with the name and the plan_time string of start and end.
 * The listener is passed on, so a tap reports the row's position.
 */
package com.ixdalio.planmodulekotlin.adapter

import android.widget.TextView
import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.base.BaseAdapter
import com.ixdalio.planmodulekotlin.base.OnRecylerViewItemClickLister
import com.ixdalio.planmodulekotlin.entities.PlanListEntity

class PlanListAdapter(private val list: List<PlanListEntity>, listener: OnRecylerViewItemClickLister) :
    BaseAdapter<PlanListEntity>(list, listener) {

    override fun getLayoutResId() = R.layout.item_plan_list

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val plan = list[position]
        holder.itemView.findViewById<TextView>(R.id.plan_name).text = plan.name
        holder.itemView.findViewById<TextView>(R.id.plan_time).text =
            holder.itemView.context.getString(R.string.plan_time, plan.start_time, plan.end_time)
    }
}
