/*
 * Shows one plan, received as a parcelable, with its chosen courses, its exams and either a
 * course-choice button or a buy button. load asks ApiPlan for the plan info. On success it refills
 * the shared courses list, refreshes the rows, picks the button from paid and puts a new
 * ExamFragment in place. Choosing courses and buying both start for REQUEST_COURSES, so coming
 * back from either one reloads the plan.
 */
package com.ixdalio.planmodulekotlin.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.base.BaseActivity
import com.ixdalio.planmodulekotlin.base.OnRecylerViewItemClickLister
import com.ixdalio.planmodulekotlin.entities.CourseEntity
import com.ixdalio.planmodulekotlin.entities.PlanInfoEntity
import com.ixdalio.planmodulekotlin.entities.PlanListEntity
import com.ixdalio.planmodulekotlin.fragment.ExamFragment
import com.ixdalio.planmodulekotlin.network.ApiPlan
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.payment.model.PlanOrderConfiguration
import com.ixdalio.rx.payment.ui.CreateOrderActivity
import com.ixdalio.rx.utils.ToastUtils

/**
 * A plan: its chosen courses, its exams, the course choice and, while it is unpaid, its order.
 */
class PlanDetailActivity : BaseActivity() {

    /**
     * Null until the first load succeeds. Until then, the course choice sends show_price false and
     * a course tap opens the course screen.
     */
    var planInfo: PlanInfoEntity? = null
    private lateinit var plan: PlanListEntity
    private val courses = ArrayList<CourseEntity>()

    override fun getLayoutResId() = R.layout.activity_plan_detail

    override fun init() {
        plan = intent.getParcelableExtra("plan_list_entity") ?: PlanListEntity()
        supportActionBar?.title = plan.name
        findViewById<RecyclerView>(R.id.plan_course_list).apply {
            layoutManager = LinearLayoutManager(this@PlanDetailActivity)
            // Rows read the same courses list that load refills, so after a load the adapter needs
            // only notifyDataSetChanged.
            adapter = object : com.ixdalio.planmodulekotlin.base.BaseAdapter<CourseEntity>(courses, object : OnRecylerViewItemClickLister {
                override fun onItemClick(position: Int) = openCourse(courses[position])
            }) {
                override fun getLayoutResId() = R.layout.item_plan_list

                override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                    holder.itemView.findViewById<TextView>(R.id.plan_name).text = courses[position].name
                    holder.itemView.findViewById<TextView>(R.id.plan_time).text =
                        getString(R.string.course_hour, courses[position].class_hour)
                }
            }
        }
        findViewById<View>(R.id.plan_choose_course).setOnClickListener {
            startActivityForResult(Intent(this, UnselectedCourseActivity::class.java)
                .putExtra("plan_id", plan.id)
                .putExtra("plan_name", plan.name)
                .putExtra("show_price", planInfo?.show_price ?: false), REQUEST_COURSES)
        }
        findViewById<View>(R.id.plan_buy).setOnClickListener { buy() }
        load()
    }

    private fun load() {
        ApiPlan().planInfo(loginName, plan.id, object : Network.OnResponseModelListener<PlanInfoEntity> {
            override fun onSuccess(model: PlanInfoEntity?) {
                planInfo = model
                courses.clear()
                model?.courses?.let { courses.addAll(it) }
                findViewById<RecyclerView>(R.id.plan_course_list).adapter?.notifyDataSetChanged()
                // A missing model counts as paid here, so buy is hidden and course choice is
                // shown. Only paid == false shows buy.
                findViewById<View>(R.id.plan_buy).visibility = if (model?.paid == false) View.VISIBLE else View.GONE
                findViewById<View>(R.id.plan_choose_course).visibility = if (model?.paid == false) View.GONE else View.VISIBLE
                // Each successful load replaces the exam fragment with a new instance.
                supportFragmentManager.beginTransaction().replace(R.id.plan_exam_frame, ExamFragment.newInstance()).commit()
            }

            override fun onFailure(status: Int, message: String) = onError(message)

            override fun onError(message: String) = ToastUtils.showToast(this@PlanDetailActivity, message)
        })
    }

    private fun buy() {
        // Uses the same argument order as a course's order in UnselectedCourseAdapter. It has
        // empty strings where that passes the course id and name, and true in the last three
        // places.
        val config = PlanOrderConfiguration(loginName, plan.id, "", plan.name, "", "", true, true, true)
        CreateOrderActivity.open(this, config, REQUEST_COURSES)
    }

    /** The course screen; a plan not paid yet opens its order instead. */
    private fun openCourse(course: CourseEntity) {
        // Returns buy()'s Unit, so an unpaid plan never opens the course screen.
        if (planInfo?.paid == false) return buy()
        startActivity(Intent(this, CourseDetailActivity::class.java)
            .putExtra(CourseDetailActivity.PLAN_ID, plan.id)
            .putExtra(CourseDetailActivity.PLAN_NAME, plan.name)
            .putExtra(CourseDetailActivity.COURSE_ID, course.id)
            .putExtra(CourseDetailActivity.COURSE_NAME, course.name))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads whatever resultCode says, so a cancelled choice or order also refreshes the
        // plan.
        if (requestCode == REQUEST_COURSES) load()
    }

    companion object {
        /**
         * Used by both the course choice and the order, so onActivityResult cannot tell them
         * apart.
         */
        private const val REQUEST_COURSES = 10001
    }
}
