/*
 * Inflates the category filter and reports choices to its host through
 * OnFragmentInteractionListener. The three entries carry allString, requiredString and
 * notRequiredString, and a tap on one reports that text.
 */
package com.ixdalio.planmodulekotlin.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixdalio.planmodulekotlin.R

/**
 * The required / elective drop-down: a tap on an entry reports its text, a tap beside them "".
 */
class CourseCategoryFilterFragment : Fragment() {

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(category_selected: String)
    }

    private var listener: OnFragmentInteractionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_course_category_filter, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A tap on the root outside the entries reports an empty string. The entries handle their
        // own taps, so a tap on an entry never also sends this.
        view.setOnClickListener { listener?.onFragmentInteraction("") }
        mapOf(R.id.category_all to allString, R.id.category_required to requiredString,
            R.id.category_not_required to notRequiredString).forEach { (id, text) ->
            view.findViewById<TextView>(id).apply {
                this.text = text
                setOnClickListener { listener?.onFragmentInteraction(text) }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface leaves listener null, and every tap is then
        // ignored.
        listener = context as? OnFragmentInteractionListener
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared on detach, so no tap reaches a host that has gone.
        listener = null
    }

    companion object {
        const val allString = "全部"
        const val requiredString = "必修"
        const val notRequiredString = "选修"

        @JvmStatic
        fun newInstance() = CourseCategoryFilterFragment()
    }
}
