/*
 * Shows the signed-in user's training plans in a list, followed by one extra LongYuan entry, under
 * a toolbar and a watermark made from the login name and app version. onViewCreated builds the
 * toolbar, the list and the background once, and onResume calls initData, so the plans are fetched
 * again each time the fragment comes back to the foreground. planList is the single list that both
 * the adapter and the network callback use. The callback changes that list in place and then
 * redraws the adapter. Tapping a plan opens PlanDetailActivity with that plan's entity.
 */
package com.ixdalio.planmodulekotlin.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.planmodulekotlin.PlanModuleKotlin
import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.adapter.PlanListAdapter
import com.ixdalio.planmodulekotlin.base.OnRecylerViewItemClickLister
import com.ixdalio.planmodulekotlin.entities.PlanListEntity
import com.ixdalio.planmodulekotlin.network.ApiPlan
import com.ixdalio.planmodulekotlin.utils.ProgressUtil
import com.ixdalio.planmodulekotlin.utils.WaterMarkTextUtil
import com.ixdalio.rx.network.Network
import com.leaf.library.StatusBarUtil
import com.umeng.analytics.MobclickAgent

class PlanListFragment : Fragment() {

    /**
     * Builds a new PlanModuleKotlin on every call and reads its loginName, so each caller gets the
     * current value and nothing is cached in this fragment.
     */
    private fun getLoginName() = PlanModuleKotlin().loginName

    /**
     * This is a val, so the list is never swapped out; the adapter below is built over this
     * instance, and initData refills it in place.
     */
    private val planList: ArrayList<PlanListEntity> = ArrayList()
    private val planListAdapter =
        PlanListAdapter(planList, object : OnRecylerViewItemClickLister {
            override fun onItemClick(position: Int) {
                val intent = Intent(context, PlanDetailActivity::class.java)
                // The entity is sent under the key "plan_list_entity", so PlanListEntity must be
                // Serializable or Parcelable for this putExtra overload to apply.
                intent.putExtra("plan_list_entity", planList[position])
                startActivity(intent)
            }
        })

    /**
     * The click handler passes the host activity to a static callback; if the fragment is detached
     * or no callback is set, the tap does nothing.
     */
    private val longYuanAdapter = LongYuanAdapter {
        activity?.let {
            PlanModuleKotlin.onLongYuanClickListener?.invoke(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_plan_list_acivity, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        ProgressUtil.dealwifi(requireView().findViewById(R.id.wifi_layout), requireActivity(),getLoginName())
        // The empty-state text is set here, once per view creation, instead of in the layout.
        requireView().findViewById<TextView>(R.id.no_data_tv).text = "暂无培训计划"

        context?.let {
            try {
                // If the package lookup throws NameNotFoundException, the version name falls back
                // to a fixed default and the watermark is still drawn.
                val curVersionName = try {
                    it.packageManager.getPackageInfo(it.packageName, 0).versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                    ""
                }
                view.background =
                    WaterMarkTextUtil.waterMark(it, arrayOf(getLoginName(), curVersionName))
            } catch (e: Exception) {
                // the watermark background is optional
            }

        }
    }

    override fun onResume() {
        super.onResume()
        // onResume always runs after onViewCreated, so requireView() inside initData has a view,
        // and the list reloads on every return to this screen.
        initData()
        // The page name must be the same as the one in onPause so the analytics start and end
        // calls pair up.
        MobclickAgent.onPageStart("培训任务列表")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("培训任务列表")
    }

    private fun initView() {
        StatusBarUtil.setGradientColor(requireActivity(), requireView().findViewById(R.id.plan_list_toolbar))
        // Only menu_scan is handled; returning false for any other item leaves it to the default
        // menu handling.
        requireView().findViewById<Toolbar>(R.id.plan_list_toolbar).setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menu_scan -> {
                    PlanModuleKotlin.opinionClickListener?.invoke(requireActivity())
                    true
                }
                else -> false
            }
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView_plan).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView_plan).addItemDecoration(
            DividerItemDecoration(context, LinearLayoutManager.VERTICAL)
        )

        // ConcatAdapter shows all plan rows first and the single LongYuan entry after them.
        requireView().findViewById<RecyclerView>(R.id.recyclerView_plan).adapter =
            ConcatAdapter(planListAdapter, longYuanAdapter)
    }

    fun initData() {
        // An empty login name only shows a toast; the request below is still sent with that empty
        // name.
        if (TextUtils.isEmpty(getLoginName())) {
            Toast.makeText(context, "用户信息为空", Toast.LENGTH_SHORT).show()
        }
        // Every callback below hides this indicator again, whether the request succeeds or fails,
        // unless the view is gone by then.
        requireView().findViewById<View>(R.id.refresh_data_layout).visibility = View.VISIBLE;
        ApiPlan().planList(
            getLoginName(),
            object : Network.OnResponseListListener<PlanListEntity> {
                override fun onSuccess(list: List<PlanListEntity>?) {
                    // The reply is dropped once the view is gone; the next resume loads again.
                    view ?: return
                    // A non-empty result replaces planList; a null or empty result clears it and
                    // shows the empty state over the list, which keeps the LongYuan entry.
                    if ((list != null) && list.isNotEmpty()) {
                        planList.clear()
                        planList.addAll(list)
                        requireView().findViewById<View>(R.id.no_data_layout).visibility = View.GONE
                        requireView().findViewById<RecyclerView>(R.id.recyclerView_plan).visibility =
                            View.VISIBLE
                    } else {
                        planList.clear()
                        requireView().findViewById<View>(R.id.no_data_layout).visibility = View.VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.recyclerView_plan).visibility =
                            View.VISIBLE
                    }
                    // The current login name is stamped on every item before the adapter redraws,
                    // so the detail screen receives it.
                    for (item in planList) {
                        item.user_name = getLoginName()
                    }
                    requireView().findViewById<View>(R.id.refresh_data_layout).visibility = View.GONE;
                    // Only the inner plan adapter is notified; ConcatAdapter passes the change on,
                    // and the LongYuan row stays as it is.
                    planListAdapter.notifyDataSetChanged()
                }

                override fun onFailure(status: Int, message: String) {
                    view ?: return
                    requireView().findViewById<View>(R.id.refresh_data_layout).visibility = View.GONE;
                    // The toast shows the server message followed by the status in parentheses,
                    // for example "message(500)".
                    Toast.makeText(context, "$message($status)", Toast.LENGTH_SHORT).show()
                }

                override fun onError(message: String) {
                    view ?: return
                    requireView().findViewById<View>(R.id.refresh_data_layout).visibility = View.GONE;
                    Toast.makeText(context, "连接失败.\n$message", Toast.LENGTH_SHORT).show()
                }
            }
        )
    }
}
