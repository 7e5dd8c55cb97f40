/*
 * Shows exactly one static row, inflated from item_long_yuan, and calls onClick whenever that row
 * is tapped.
 */
package com.ixdalio.planmodulekotlin.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.planmodulekotlin.R

internal class LongYuanAdapter(private val onClick: () -> Unit): RecyclerView.Adapter<LongYuanAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_long_yuan, parent, false), onClick)

    /**
     * The list always has exactly one item.
     */
    override fun getItemCount() = 1

    /**
     * Nothing to bind, because the row has no data and its click listener is set when the holder
     * is created.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    }

    /**
     * The listener is attached in init, so it is wired once per holder rather than on every bind.
     */
    inner class ViewHolder(itemView: View, onClick: () -> Unit): RecyclerView.ViewHolder(itemView){
        init {
            itemView.setOnClickListener { onClick() }
        }
    }
}
