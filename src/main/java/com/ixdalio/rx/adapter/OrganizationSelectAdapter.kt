/*
 * Shows each OrganizationModel's name in a RecyclerView row and reports taps by row position. The
 * adapter hands its itemListener to every ViewHolder it creates, and the holder calls it with the
 * clicked position. Callers map that index back into list.
 */
package com.ixdalio.rx.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.qx.R
import com.ixdalio.rx.network.user.OrganizationModel

class OrganizationSelectAdapter(var list: List<OrganizationModel>, var itemListener: (Int) -> Unit = {}) :
    RecyclerView.Adapter<OrganizationSelectAdapter.ViewHolder>() {
    // Each holder gets the adapter's listener at creation, so later changes to itemListener reach
    // only holders created after them.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrganizationSelectAdapter.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.city_item_layout, parent, false), itemListener
        )
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: OrganizationSelectAdapter.ViewHolder, position: Int) {
        val name = list[position].name
        // The row is looked up by id on every bind, so city_item_layout must contain city_tv.
        holder.itemView.findViewById<TextView>(R.id.city_tv).text = name
    }

    inner class ViewHolder(itemView: View, itemListener: (Int) -> Unit = {}) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // layoutPosition is read when the tap happens, not when the holder is built, so a
                // recycled holder reports its current row.
                itemListener(layoutPosition)
            }
        }
    }
}
