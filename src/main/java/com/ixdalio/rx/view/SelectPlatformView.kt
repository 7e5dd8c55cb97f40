/*
 * Shows a full-width bottom dialog listing the platforms through SelectPlatformAdapter, with the
 * current id passed along for marking. Tapping any row closes the dialog, and only a row inside
 * the list reports its platform.
 */
package com.ixdalio.rx.view

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ListView
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.PlatformChangeListener
import com.ixdalio.rx.adapter.SelectPlatformAdapter
import com.ixdalio.rx.network.user.UserModel

/**
 * A bottom dialog listing the user's platforms with the current one checked; the last row cancels.
 */
class SelectPlatformView(
    context: Context,
    curPlatformId: String?,
    platforms: List<UserModel.PlatformIdsModel>?,
    private val listener: PlatformChangeListener
) : Dialog(context) {

    init {
        setContentView(R.layout.select_platform_view)
        window?.run {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // A null list is treated as empty, and the same list backs both the adapter and the click
        // lookup.
        val list = platforms ?: emptyList()
        findViewById<ListView>(R.id.platform_list).run {
            adapter = SelectPlatformAdapter(context, list, curPlatformId ?: "")
            setOnItemClickListener { _, _, position, _ ->
                dismiss()
                // Positions at or past the list size, such as the trailing cancel row, close the
                // dialog without notifying.
                if (position < list.size) listener.onPlatformChange(list[position])
            }
        }
    }
}
