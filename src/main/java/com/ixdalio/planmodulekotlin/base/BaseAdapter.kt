package com.ixdalio.planmodulekotlin.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter over the caller's list: each row is getLayoutResId() and a tap on it goes
 * to the listener with its position.
 */
abstract class BaseAdapter<T>(private val list: List<T>, private val listener: OnRecylerViewItemClickLister?) :
    RecyclerView.Adapter<BaseAdapter<T>.ViewHolder>() {

    abstract fun getLayoutResId(): Int

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(getLayoutResId(), parent, false))

    override fun getItemCount() = list.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener { listener?.onItemClick(layoutPosition) }
        }
    }
}
