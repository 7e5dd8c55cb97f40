/*
 * Shows a paged list of a plan's courses that are not yet selected. Pages come from
 * ApiPlan.unselectedCourses into one shared list that UnselectedCourseAdapter displays. Four
 * header controls shape the query: a category panel, a classify panel, and hour and fee sort
 * toggles. Each change resets pageOffset to 1 and reloads, and the two panels share filter_frame,
 * so opening one closes the other. Swipe-refresh restarts at page 1, scrolling to the end requests
 * the next page while hasMoreData holds, and failed pages step pageOffset back so the same page is
 * asked for again.
 */
package com.ixdalio.planmodulekotlin.activity

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.adapter.UnselectedCourseAdapter
import com.ixdalio.planmodulekotlin.base.BaseActivity
import com.ixdalio.planmodulekotlin.entities.ClassifyEntity
import com.ixdalio.planmodulekotlin.entities.CourseEntity
import com.ixdalio.planmodulekotlin.entities.PlanInfoEntity
import com.ixdalio.planmodulekotlin.fragment.CourseCategoryFilterFragment
import com.ixdalio.planmodulekotlin.fragment.CourseClassifyFragment
import com.ixdalio.planmodulekotlin.network.ApiPlan
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.network.Network
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_unselected_course.*

/**
 * 未选课程的列表界面
 */
class UnselectedCourseActivity : BaseActivity(), CourseCategoryFilterFragment.OnFragmentInteractionListener, CourseClassifyFragment.OnClassifyFragmentInteractionListener  {
    // Created in initView only when both plan id and plan name are present; otherwise it stays
    // null and no paging listener is attached.
    var adapter: UnselectedCourseAdapter? = null
    // Whether the category panel is open; drives that header's arrow and colour.
    var isSelected = false
    // Whether the classify panel is open, used the same way for the classify header.
    var classifyExpand = false
    private var planId: String? = null
    private var planName: String? = null
    // Shared with the adapter by reference; getDataByNet clears it for page 1 and appends later
    // pages, then notifies the adapter.
    var unselectedCourse = ArrayList<CourseEntity>()
    // Last requested page, starting at 1; raised by the scroll listener and lowered by one when a
    // later page fails.
    var pageOffset = 1
    // Category filter sent with each request: null for all, true for required, false for not
    // required.
    var required: Boolean? = null
    // Sort direction: null when inactive, otherwise "ascend" or "descend". Each sort click clears
    // the other sort, so afterwards at most one of feeSort and hourSort is set.
    private var feeSort: String? = null
    private var hourSort: String? = null
    private var showPrice = false
    // Label of the chosen category; it is shown again when the panel closes without a new choice.
    var categorySelected = CourseCategoryFilterFragment.allString
    // Its id is sent as the classify filter, and its name fills the classify header.
    var selectedClassify = ClassifyEntity("", "分类")
    // Built by getClassifyList the first time a non-empty list arrives; until then every classify
    // click builds a new fragment.
    var classifyFragment: CourseClassifyFragment? = null
    // Starts with a "全部" entry, followed by the server's entries.
    var classifyList = ArrayList<ClassifyEntity>()

    // Cleared when a page brings fewer than 10 items; checked before the next page is requested
    // and set again by swipe-refresh.
    private var hasMoreData = true


    override fun getLayoutResId(): Int {
        return R.layout.activity_unselected_course
    }

    // Reads the plan id, plan name and show_price from the starting intent first, because initView
    // needs the id and name for the adapter. It then starts the course load and the classify
    // request, which run independently.
    override fun init() {

        planId = intent.getStringExtra("plan_id")
        showPrice = intent.getBooleanExtra("show_price", false)
        planName = intent.getStringExtra("plan_name")

        no_data_tv.text = "已无未选课程"
        category.text = categorySelected

        initView()

        initData()

        setTopFilterView()

        getClassifyList()

    }


    private fun initView() {

        // The spinner is on before the first load; every outcome of getDataByNet turns it off.
        unselected_course_refresh.isRefreshing = true
        unselected_course_refresh.setColorSchemeResources(R.color.colorPrimary)
        unselected_course_refresh.setOnRefreshListener (object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                // Restarts from page 1 and re-enables paging, so a list that had reached its end
                // can grow again.
                pageOffset = 1
                hasMoreData = true
                getDataByNet(pageOffset)
            }

        })
        val layoutManager = LinearLayoutManager(this)
        listView.layoutManager = layoutManager

        // Without both a plan id and a name, no adapter or paging listener is attached.
        if (!TextUtils.isEmpty(planId) && !TextUtils.isEmpty(planName)) {
            adapter = UnselectedCourseAdapter(planId!!, planName!!, showPrice, this, unselectedCourse)
            listView.adapter = adapter
            listView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
            listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // Positions updated on every scroll from the layout manager and read when
                // scrolling stops.
                var lastVisibleItemPosition = 0
                var firstVisibleItemPosition = 0

                init {
                    firstVisibleItemPosition = -1
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Turns the 0-based last visible position into a count to compare with
                    // itemCount. With 10 items and row 9 visible, 9 + 1 = 10 matches, so page 2 is
                    // requested, unless row 0 is still the first visible row, as when the whole
                    // list fits on screen.
                    val lastVisiblePosition = lastVisibleItemPosition + 1
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (adapter != null && lastVisiblePosition == adapter!!.itemCount && firstVisibleItemPosition != 0) {
                            if (!hasMoreData) {
                                return
                            }
                            // Raised before the request; onFailure and onError lower it again.
                            pageOffset++
                            getDataByNet(pageOffset)
                        }
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                    firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                }
            })
        }
    }

    // Shows the price sort only when the intent asked for prices, then loads the current page,
    // which is 1 at startup.
    fun initData() {
        if (showPrice) {
            price_ll.visibility = View.VISIBLE
        } else {
            price_ll.visibility = View.GONE
        }
        getDataByNet(pageOffset)
    }

    // The parameter shadows the field, so the callbacks test the page that was actually requested,
    // even if the field has moved since.
    fun getDataByNet(pageOffset: Int) {
        // Only page 1 shows the spinner; later pages load without it.
        if(pageOffset == 1){
            unselected_course_refresh.isRefreshing = true
        }


        // With no login name or plan id, a toast is shown, no request is sent, and the spinner is
        // stopped.
        if (TextUtils.isEmpty(loginName)) {
            ToastUtils.showToast(this, "用户信息为空.")
            unselected_course_refresh.isRefreshing = false
            return
        }

        if (TextUtils.isEmpty(planId)) {
            val toast = Toast.makeText(this@UnselectedCourseActivity, "计划Id为空", Toast.LENGTH_SHORT)
            toast.show()
            unselected_course_refresh.isRefreshing = false
            return
        }

        val apiPlan = ApiPlan()
        apiPlan.unselectedCourses(loginName, planId!!, selectedClassify.id, required, feeSort, hourSort, pageOffset
                , object : Network.OnResponseModelListener<PlanInfoEntity> {
            override fun onSuccess(model: PlanInfoEntity?) {
                // Stopped on every success, including a null model.
                if(unselected_course_refresh.isRefreshing) unselected_course_refresh.isRefreshing = false

                if(model == null) return
                // The tips banner appears only when the response carries tips.
                if(model.unselect_tips == null){
                    unselected_tip.visibility = View.GONE
                }else{
                    unselected_tip.visibility = View.VISIBLE
                    unselected_tip.text = model.unselect_tips?:""
                }

                // A null list leaves the shown items and hasMoreData unchanged.
                val actualData = model.unselected_course
                if (actualData != null) {
                    no_data_layout.visibility = View.GONE

                    if (pageOffset == 1) {
                        unselectedCourse.clear()
                    }
                    unselectedCourse.addAll(actualData)

                    adapter?.notifyDataSetChanged()


                    // A short page is taken as the last one: 10 items keep paging on, 7 turn it
                    // off.
                    hasMoreData = actualData.size >= 10 //是否还有更多数据
                }
                // An empty list after page 1 shows the no-data layout; after a later page it stops
                // paging.
                if (unselectedCourse.size == 0) {
                    if (pageOffset == 1) {
                        no_data_layout.visibility = View.VISIBLE
                    } else {
                        hasMoreData = false
                    }
                }
            }

            override fun onFailure(status: Int, message: String) {
                if(unselected_course_refresh.isRefreshing) unselected_course_refresh.isRefreshing = false
                // the failed page is asked for again on the next scroll to the end
                if (pageOffset > 1) this@UnselectedCourseActivity.pageOffset = pageOffset - 1
                ToastUtils.showToast(this@UnselectedCourseActivity, message)

            }

            override fun onError(message: String) {
                if(unselected_course_refresh.isRefreshing) unselected_course_refresh.isRefreshing = false
                // Same page rollback as onFailure.
                if (pageOffset > 1) this@UnselectedCourseActivity.pageOffset = pageOffset - 1
                ToastUtils.showToast(this@UnselectedCourseActivity, message)
            }

        })
    }

    // An empty choice only restores the label and closes the panel, with no reload. A non-empty
    // choice updates the label and reloads from page 1; only the three known labels change
    // required.
    override fun onFragmentInteraction(category_selected: String) {

        if (category_selected == "") {
            category.text = categorySelected
        } else {

            if (category_selected == CourseCategoryFilterFragment.allString) {
                required = null
            } else if (category_selected == CourseCategoryFilterFragment.requiredString) {
                required = true
            } else if (category_selected == CourseCategoryFilterFragment.notRequiredString) {
                required = false
            }


            pageOffset = 1
            categorySelected = category_selected
            category.text = categorySelected
            getDataByNet(pageOffset)
        }


        // The panel closes and its arrow resets in both cases.
        isSelected = false
        setCategoryPointer(category, isSelected)
        filter_frame.visibility = View.GONE
    }

    // An id and name that are both empty mean the panel closed without a choice, so the old label
    // is restored and nothing reloads.
    override fun onClassifyFragmentInteraction(id: String, name: String) {
        if(id == "" && name == ""){
            classify.text = selectedClassify.name
        }else{
            pageOffset = 1
            selectedClassify = ClassifyEntity(id, name)
            classify.text = name
            getDataByNet(pageOffset)
        }

        classifyExpand = false
        setCategoryPointer(classify, classifyExpand)
        filter_frame.visibility = View.GONE
    }

    private fun setTopFilterView() {
        // Uses the cached fragment once the classify list has loaded, otherwise a new one for
        // planId. The fragment is replaced even when this click closes the panel.
        classify_ll.setOnClickListener {
            //分类点击事件
            supportFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE)
                    .replace(R.id.filter_frame, classifyFragment?: CourseClassifyFragment.newInstance(planId)).commit()

            // Closes the category state first so only one panel appears open.
            isSelected = false
            setCategoryPointer(category, isSelected)
            classifyExpand = !classifyExpand
            if (classifyExpand) {
                filter_frame.visibility = View.VISIBLE
            } else {
                filter_frame.visibility = View.GONE
            }
            setCategoryPointer(classify, classifyExpand)
        }

        // A new category fragment is made on each click; the classify state is closed and this
        // panel's state toggles.
        category_ll.setOnClickListener {
            supportFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE)
                    .replace(R.id.filter_frame, CourseCategoryFilterFragment.newInstance()).commit()

            classifyExpand = false
            setCategoryPointer(classify, classifyExpand)
            isSelected = !isSelected
            if(isSelected){
                filter_frame.visibility = View.VISIBLE
            } else{
                filter_frame.visibility = View.GONE
            }
            setCategoryPointer(category, isSelected)

        }

        // The hour sort cycles null to "ascend", then alternates between "ascend" and "descend".
        // The fee sort is cleared, both arrows are redrawn, and the list reloads from page 1.
        class_hours_ll.setOnClickListener {
            //课时点击事件
            isSelected = false
            setCategoryPointer(category, isSelected)
            classifyExpand = false
            setCategoryPointer(classify, classifyExpand)

            filter_frame.visibility = View.GONE
            if (hourSort == null) {
                hourSort = "ascend"
            } else {
                when (hourSort) {
                    "descend" -> hourSort = "ascend"
                    "ascend" -> hourSort = "descend"
                }
            }
            feeSort = null

            setFilterPointer(price, false, feeSort)
            setFilterPointer(class_hours, true, hourSort)
            pageOffset = 1
            getDataByNet(pageOffset)
        }
        // Mirrors the hour sort: the fee direction cycles the same way and hourSort is cleared.
        price_ll.setOnClickListener {
            //价格点击事件
            isSelected = false
            setCategoryPointer(category, isSelected)
            classifyExpand = false
            setCategoryPointer(classify, classifyExpand)
            filter_frame.visibility = View.GONE

            if (feeSort == null) {
                feeSort = "ascend"
            } else {
                when (feeSort) {
                    "descend" -> feeSort = "ascend"
                    "ascend" -> feeSort = "descend"
                }
            }
            hourSort = null
            setFilterPointer(class_hours, false, hourSort)
            setFilterPointer(price, true, feeSort)
            pageOffset = 1
            getDataByNet(pageOffset)
        }
    }

    // Sets a header's right-hand arrow and text colour for the open or closed state.
    private fun setCategoryPointer(view: TextView, isSelected: Boolean) {
        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, if (isSelected)
            R.drawable.category_select
        else
            R.drawable.category_normal, 0)
        view.setTextColor(ContextCompat.getColor(this@UnselectedCourseActivity, if (isSelected)
            R.color.colorPrimary
        else
            R.color.text_color))
    }

    // sortDirection carries the direction of whichever sort is shown. "ascend" gives the up arrow, and
    // any other value gives the down arrow.
    private fun setFilterPointer(view: TextView, isSelected: Boolean, sortDirection: String?) {
        // An active sort shows the up arrow only for "ascend"; an inactive one shows the neutral
        // icon.
        if (isSelected) {
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, if (sortDirection == "ascend")
                R.drawable.ic_up
            else
                R.drawable.ic_down, 0)
        } else {
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_normal, 0)
        }
        view.setTextColor(ContextCompat.getColor(this@UnselectedCourseActivity, if (isSelected)
            R.color.colorPrimary
        else
            R.color.text_color))
    }


    // For request code 10000 with result 176 or 177, the list reloads from page 1; any other
    // result leaves it as it is.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (10000 == requestCode
                && (176 == resultCode
                        || 177 == resultCode) ) {

            pageOffset = 1
            getDataByNet( pageOffset)
        }
    }

    override fun onResume() {
        super.onResume()

        // Paired with onPageEnd in onPause under the same page name.
        MobclickAgent.onPageStart("未选课程列表") //手动统计页面

    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("未选课程列表") //手动统计页面

    }

    // Fetches the classify entries for the plan. On success the list is rebuilt with "全部" first.
    // The fragment is created only once and receives only the server's entries, without the "全部"
    // entry. Failures only show a toast.
    private fun getClassifyList() {
        val apiPlan = ApiPlan()
        apiPlan.unselectedCoursesCategory(loginName, planId.orEmpty(), "", object : Network.OnResponseListListener<ClassifyEntity>{
            override fun onSuccess(list: List<ClassifyEntity>?) {
                classifyList.clear()

                classifyList.add(0, ClassifyEntity("", "全部"))
                if(list != null && list.isNotEmpty()) {
                    classifyList.addAll(list)

                    if(classifyFragment == null){
                        classifyFragment = CourseClassifyFragment.newInstance("")
                        classifyFragment?.addClassifyList(list)
                    }
                }
            }

            override fun onFailure(status: Int, message: String) {
                ToastUtils.showToast(this@UnselectedCourseActivity, message)
            }

            override fun onError(message: String) {
                ToastUtils.showToast(this@UnselectedCourseActivity, message)
            }

        })
    }
}
