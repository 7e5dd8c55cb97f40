/*
 * Shows each ClassifyEntity's name in a RecyclerView row and reports row taps by position. Each
 * ViewHolder sets its click listener once, when it is created, and passes the tapped position to
 * the listener given to the adapter. A null data list shows no rows.
 */
package com.ixdalio.planmodulekotlin.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.base.OnRecylerViewItemClickLister
import com.ixdalio.planmodulekotlin.entities.ClassifyEntity
import kotlinx.android.synthetic.main.item_classify_list.view.*

class ClassifyAdapter(private val data: ArrayList<ClassifyEntity>?, private val itemLister: OnRecylerViewItemClickLister?) :
    RecyclerView.Adapter<ClassifyAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_classify_list, parent, false)
        return ViewHolder(view, itemLister)
    }

    override fun getItemCount(): Int {
        // A null list gives zero rows, so onBindViewHolder is never reached with null data.
        return data?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position comes from the RecyclerView and stays below getItemCount, so the index is
        // in range while the list matches what the adapter last reported.
        val item = data?.get(position)
        item?.apply {
            holder.itemView.classify_text_view.text = name
        }
    }

    inner class ViewHolder(itemView: View, itemLister: OnRecylerViewItemClickLister?) :
        RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // layoutPosition is the row's current place in the layout. A null listener
                    // means taps are ignored.
                    itemLister?.onItemClick(layoutPosition)
                }
            })
        }
    }
}
