/*
 * Shows a confirmation dialog that cannot be cancelled and that uses the title passed to
 * newInstance as its message. The title goes into the arguments bundle, is read back in onCreate
 * and is drawn in onCreateView. The host context becomes the listener in onAttach and is released
 * in onDetach, so only an activity that implements OnFragmentInteractionListener can show this
 * dialog.
 */
package com.ixdalio.rx.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.ixdalio.qx.R
import kotlin.jvm.JvmStatic

class MyDialogFragment : DialogFragment() {
    private var listener: OnFragmentInteractionListener? = null
    private var title: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            title = it.getString(ARG_TITLE) ?: ""
        }
        // With cancelling turned off, back presses and touches outside the dialog do nothing, so
        // the two buttons are the only ways to close it.
        this.isCancelable = false
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            // The instance is removed first and then shown again. Any exception from either step
            // is printed and swallowed, so the dialog may quietly fail to appear.
            manager.beginTransaction().remove(this).commitAllowingStateLoss()
            super.show(manager, tag)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_my_dialog, container,false)
        view.findViewById<Button>(R.id.dialog_commit_button).setOnClickListener {
            // The dialog stays open here. The listener gets the fragment so that it can dismiss it
            // after handling the title.
            listener?.onDialogPositiveClick(this,title)
        }
        view.findViewById<Button>(R.id.dialog_cancel_im).setOnClickListener {
            // Cancel only dismisses the dialog and never notifies the listener.
            this@MyDialogFragment.dismiss()
        }
        view.findViewById<TextView>(R.id.dialog_commit_message).text = title
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // A host without the listener fails as soon as it attaches, not later when the button
            // is clicked.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onDialogPositiveClick(dialogFragment: MyDialogFragment, title: String)
    }

    companion object {
        private const val ARG_TITLE = "title"

        @JvmStatic
        fun newInstance(title: String) =
                MyDialogFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_TITLE, title)
                    }
                }
    }
}
