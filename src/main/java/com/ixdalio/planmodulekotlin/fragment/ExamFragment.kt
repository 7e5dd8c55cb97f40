/*
 * Lists the exams of the plan held by the host PlanDetailActivity. onViewCreated casts the
 * activity and copies planInfo.exams into examlist. It then attaches an ExamAdapter with a
 * vertical divider. Nothing is fetched here, and the data is read once each time the view is
 * created.
 */
package com.ixdalio.planmodulekotlin.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.activity.PlanDetailActivity
import com.ixdalio.planmodulekotlin.adapter.ExamAdapter
import com.ixdalio.planmodulekotlin.entities.ExamEntity
import kotlinx.android.synthetic.main.fragment_exam.*

class ExamFragment : Fragment() {

    // Cleared before each refill so that recreating the view does not duplicate entries.
    private val examlist = ArrayList<ExamEntity>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_exam, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listView.layoutManager = LinearLayoutManager(context)
        listView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL ))
        // The fragment must be hosted by PlanDetailActivity. Any other host makes this cast throw.
        val planInfo = (activity as PlanDetailActivity).planInfo
        examlist.clear()
        // A null planInfo or null exams leaves the list empty, so the adapter shows no rows.
        planInfo?.exams?.let {
            examlist.addAll(it)
        }
        val examAdapter = ExamAdapter(examlist)
        listView.adapter = examAdapter
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    companion object {
        /**
         * No arguments are set, because all data comes from the host activity.
         */
        fun newInstance(): ExamFragment {
            val fragment = ExamFragment()
            return fragment
        }
    }
}
