/*
 * BaseAdapter calls this with the layout position of the tapped row.
 */
package com.ixdalio.planmodulekotlin.base

interface OnRecylerViewItemClickLister {
    fun onItemClick(position: Int)
}
