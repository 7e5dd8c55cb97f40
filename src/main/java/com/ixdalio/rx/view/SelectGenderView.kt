/*
 * Shows a full-width dialog at the bottom of the window and marks the current gender's row. When a
 * row is picked, the dialog closes and hands that row's string to the listener.
 */
package com.ixdalio.rx.view

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.GenderChangeListener

/**
 * A bottom dialog to pick the gender; gender is the current one as Tool.getUserGenderRes gives
 * it, and that row is checked.
 */
class SelectGenderView(context: Context, gender: Int, private val listener: GenderChangeListener) :
    Dialog(context) {

    init {
        setContentView(R.layout.select_gender_view)
        window?.run {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Any value other than the male drawable, including an unknown one, checks the female row.
        val male = gender == R.drawable.ic_gender_male
        findViewById<ImageView>(R.id.gender_male_checked).visibility = if (male) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.gender_female_checked).visibility = if (male) View.GONE else View.VISIBLE
        // The listener receives these literal strings, not resource ids.
        findViewById<View>(R.id.gender_male).setOnClickListener { pick("男") }
        findViewById<View>(R.id.gender_female).setOnClickListener { pick("女") }
        findViewById<View>(R.id.gender_cancel).setOnClickListener { dismiss() }
    }

    private fun pick(sex: String) {
        // The dialog is dismissed before the listener runs, so the listener sees it already
        // closed.
        dismiss()
        listener.onGenderChange(sex)
    }
}
