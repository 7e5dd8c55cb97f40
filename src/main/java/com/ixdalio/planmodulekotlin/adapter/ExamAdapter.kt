/*
 * Binds exams into item_plan_list rows, with the name and the plan_time string filled with start
 * and end. Null is passed as the listener, so rows react to no tap.
 */
package com.ixdalio.planmodulekotlin.adapter

import android.widget.TextView
import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.base.BaseAdapter
import com.ixdalio.planmodulekotlin.entities.ExamEntity

class ExamAdapter(private val list: List<ExamEntity>) : BaseAdapter<ExamEntity>(list, null) {

    override fun getLayoutResId() = R.layout.item_plan_list

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val exam = list[position]
        holder.itemView.findViewById<TextView>(R.id.plan_name).text = exam.name
        holder.itemView.findViewById<TextView>(R.id.plan_time).text =
            holder.itemView.context.getString(R.string.plan_time, exam.start_time, exam.end_time)
    }
}
