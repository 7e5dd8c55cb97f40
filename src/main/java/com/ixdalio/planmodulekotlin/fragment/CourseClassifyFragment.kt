/*
 * Shows a plan's course categories in a list and reports the chosen one to the host Context, which
 * must implement OnClassifyFragmentInteractionListener. The plan id comes from newInstance
 * arguments. onViewCreated wires the adapter to classifyList and loads data from ApiPlan only when
 * the id is non-empty. addClassifyList can also push data in. Both paths rebuild classifyList as
 * an empty-id entry at index 0 followed by the given items, then refresh the adapter.
 */
package com.ixdalio.planmodulekotlin.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.ixdalio.planmodulekotlin.PlanModuleKotlin
import com.ixdalio.planmodulekotlin.R
import com.ixdalio.planmodulekotlin.base.OnRecylerViewItemClickLister
import com.ixdalio.planmodulekotlin.entities.ClassifyEntity
import com.ixdalio.planmodulekotlin.network.ApiPlan
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.network.Network
import kotlinx.android.synthetic.main.fragment_course_classify.*

/**
 * A simple [Fragment] subclass.
 * Use the [CourseClassifyFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class CourseClassifyFragment : Fragment() {

    interface OnClassifyFragmentInteractionListener {
        fun onClassifyFragmentInteraction(id:String,name:String)
    }

    private var listener: OnClassifyFragmentInteractionListener? = null
    private var classifyAdapter: ClassifyAdapter? = null
    // The adapter keeps this same list reference, so it must be changed in place and never
    // reassigned, or the adapter would keep showing the old list.
    private var classifyList = ArrayList<ClassifyEntity>()
    // An empty string means no plan, and onViewCreated then skips the network load.
    private var planId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing key or a null value falls back to "".
            planId = it.getString(ARG_ID) ?: ""
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_course_classify, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        classify_list_view.layoutManager = LinearLayoutManager(view.context)
        //点击某个课程分类的逻辑
        val itemLister = object: OnRecylerViewItemClickLister {
            override fun onItemClick(position: Int) {
                val coursesCategory = classifyList[position]
                //通知点击了哪个category
                listener?.let {
                    // Index 0 is the prepended entry. It reports an empty id with the fixed name
                    // "分类" instead of its own name.
                    if(position==0) {
                        listener?.onClassifyFragmentInteraction("","分类")
                    }else {
                        listener?.onClassifyFragmentInteraction(coursesCategory.id,coursesCategory.name)
                    }
                }
            }
        }
        classifyAdapter =  ClassifyAdapter(classifyList,itemLister)
        classify_list_view.adapter = classifyAdapter
        // Taps on the root view outside any row report an empty id and an empty name. This is
        // distinct from an index-0 tap, which carries a name.
        view.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                listener?.let {
                    listener?.onClassifyFragmentInteraction("","")
                }
            }
        })
        if(planId!="") {
            //初始化数据
            initData()
        }
    }

    // A null or empty list triggers a fresh server fetch instead of clearing the list. Before
    // onViewCreated, classifyAdapter is null, so only the data changes and no refresh happens.
    fun addClassifyList(list:List<ClassifyEntity>?) {
        if(list.isNullOrEmpty()) initData()
        else {
            classifyList.clear()
            classifyList.add(0,ClassifyEntity("","全部"))
            classifyList.addAll(list!!)
            classifyAdapter?.notifyDataSetChanged()
        }
    }

    fun initData() {
        // Requests categories for planId under the login name, passing "" as the third argument.
        ApiPlan().unselectedCoursesCategory(PlanModuleKotlin().loginName, planId, "", object : Network.OnResponseListListener<ClassifyEntity> {
            override fun onSuccess(list: List<ClassifyEntity>?) {
                // A null or empty response leaves the current list and its entries unchanged.
                if (list.isNullOrEmpty().not()) {
                    classifyList.clear()
                    classifyList.add(0, ClassifyEntity("", "全部"))
                    classifyList.addAll(list!!)
                    classifyAdapter?.notifyDataSetChanged()
                }
            }

            override fun onFailure(status: Int, message: String) {
                // Failures and errors only show a toast. The list keeps its previous contents.
                ToastUtils.showToast(context, message)
            }

            override fun onError(message: String) {
                ToastUtils.showToast(context, message)
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnClassifyFragmentInteractionListener) {
            listener = context
        } else {
            // Attaching to a host that does not implement the interface fails immediately, not
            // later on the first tap.
            throw RuntimeException(context.toString() + " must implement OnClassifyFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that the null checks in the click handlers ignore taps after detach.
        listener = null
    }

companion object {
    @JvmStatic
    fun newInstance(planId: String?) =
        CourseClassifyFragment().apply {
            arguments = Bundle().apply {
                // planId may be null. onCreate turns a null value into "", which disables loading.
                putString(ARG_ID, planId)
            }
        }
    }
}
