package com.ixdalio.rx.listener

/**
 * A tap on a RecyclerView row, by adapter position.
 */
interface OnRecyclerViewItemClickListener {
    fun onClick(position: Int)
}
