package com.ixdalio.rx.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.ixdalio.rx.utils.ViewHolder

/**
 * A ListView adapter over a list the caller owns: each row is the layout filled by convert.
 */
abstract class CommonAdapter<T>(private val datas: MutableList<T>, private val layoutId: Int) : BaseAdapter() {

    override fun getCount() = datas.size

    override fun getItem(position: Int): T = datas[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder = ViewHolder.get(convertView, parent, layoutId)
        convert(holder, getItem(position))
        return holder.convertView
    }

    abstract fun convert(holder: ViewHolder, item: T)
}
