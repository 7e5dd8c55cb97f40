/*
 * Caches a list row's child views by id. get reuses the holder stored in a recycled row's tag, or
 * else inflates a new row, whose constructor stores the new holder in that tag.
 */
package com.ixdalio.rx.utils

import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

/**
 * The views of one list row, looked up once; the setters chain.
 */
class ViewHolder private constructor(val convertView: View) {
    private val views = SparseArray<View>()

    init {
        convertView.tag = this
    }

    /**
     * The first lookup of an id searches the row and caches the view, and later lookups return the
     * cache. The cast is unchecked, so a wrong type parameter fails only where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> getView(id: Int): T = (views[id] ?: convertView.findViewById<View>(id).also { views.put(id, it) }) as T

    fun setText(id: Int, text: CharSequence?) = apply { getView<TextView>(id).text = text }

    fun setImage(id: Int, resId: Int) = apply { getView<ImageView>(id).setImageResource(resId) }

    fun setVisibility(id: Int, visibility: Int) = apply { getView<View>(id).visibility = visibility }

    fun setTextColor(id: Int, color: Int) = apply { getView<TextView>(id).setTextColor(color) }

    companion object {
        fun get(convertView: View?, parent: ViewGroup, layoutId: Int): ViewHolder =
            convertView?.tag as? ViewHolder
                ?: ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))
    }
}
