package com.ixdalio.rx.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView that shows a sibling TextView in its place while its adapter has no items.
 */
class RecyclerEmptyView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    private var emptyView: TextView? = null

    private val observer = object : AdapterDataObserver() {
        override fun onChanged() = checkEmpty()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = checkEmpty()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = checkEmpty()
    }

    /** The empty view is the TextView with this id next to the list; it gets the text. */
    fun setText4EmptyView(id: Int, text: CharSequence) {
        emptyView = (parent as View).findViewById(id)
        emptyView?.text = text
        checkEmpty()
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        this.adapter?.unregisterAdapterDataObserver(observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
        checkEmpty()
    }

    private fun checkEmpty() {
        val empty = (adapter?.itemCount ?: 0) == 0
        emptyView?.visibility = if (empty) View.VISIBLE else View.GONE
        visibility = if (empty && emptyView != null) View.GONE else View.VISIBLE
    }
}
