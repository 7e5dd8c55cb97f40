/*
 * Shows one level of an organization tree as a list and lets the user drill down to a leaf. Each
 * level is its own instance of this activity: tapping a non-leaf item starts a new instance with
 * that item's id and name, while tapping a leaf reports it through the shared companion callback
 * and finishes with RESULT_OK. That result then closes every parent level in turn through
 * onActivityResult, so the whole stack unwinds after one pick. The adapter reads the dataList
 * field directly, and each load replaces its contents before notifying the adapter.
 */
package com.ixdalio.rx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.OrganizationSelectAdapter
import com.ixdalio.rx.network.BuildConfig
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.OrganizationModel
import com.ixdalio.rx.utils.ToastUtils
import com.leaf.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_organization_select.*

/**
 * 区域选择
 */
class OrganizationSelectActivity : AppCompatActivity() {


    // The adapter holds this same list, so loads clear and refill it in place rather than
    // assigning a new list.
    val dataList: MutableList<OrganizationModel> = mutableListOf()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_organization_select)
        setSupportActionBar(toolbar)

        StatusBarUtil.setGradientColor(this, toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        supportActionBar?.setDisplayShowTitleEnabled(false)
        val city = intent.getStringExtra("organization_city")
        city_title.text = city
        initData()
    }


    fun initData() {
        list_view.layoutManager = LinearLayoutManager(this)
        list_view.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        // The click lambda gets an adapter position and indexes dataList with it, so positions
        // must match the list's current order.
        list_view.adapter = OrganizationSelectAdapter(dataList) { position ->
            if (dataList[position].ifLeaf){
                onOrganizationSelected(dataList[position].id, dataList[position].name)
                setResult(Activity.RESULT_OK)
                finish()
            }else{
                val intent = Intent(this, OrganizationSelectActivity::class.java)
                intent.putExtra("organization_city", dataList[position].name)
                intent.putExtra("id", dataList[position].id)
                // The child is opened for a result so that a leaf pick deeper down can also close
                // this level.
                startActivityForResult(intent, 11111)
            }
        }
        // No "id" extra marks the top level, which loads from the fixed root id BuildConfig.ROOT_ID.
        val id = intent.getStringExtra("id") ?: ""
        // A blank id, such as a run of spaces, also takes the root path, because isNullOrBlank
        // treats it like a missing extra.
        if (id.isNullOrBlank()) {
            getOrganizationData(rootId = BuildConfig.ROOT_ID)
        } else {
            getOrganizationData(id)
        }
    }

    // The callback lives in the companion, so every level of the stack shares one callback. It
    // must be set before a leaf is tapped, or the empty default drops the pick.
    companion object {
        val root_id:String  = ""
        // Called with the id and name of the chosen leaf organization
        var onOrganizationSelected: ((id: String, title: String) -> Unit) = { _, _ ->

        }
    }


    // initData passes exactly one of the two ids, and the other keeps its default.
    private fun getOrganizationData(organizationId: String = "", rootId: String = "") {
        progressbar.visibility = View.VISIBLE
        ApiUser.getOrganization(organizationId, rootId, object : Network.OnResponseListListener<OrganizationModel> {
            override fun onSuccess(dataList: List<OrganizationModel>?) {
                progressbar.visibility = View.GONE
                // A null list leaves the previous items in place, but the adapter is still
                // notified.
                dataList?.let {
                    this@OrganizationSelectActivity.dataList.clear()
                    this@OrganizationSelectActivity.dataList.addAll(it)
                }
                list_view.adapter?.notifyDataSetChanged()
            }

            override fun onFailure(status: Int, message: String) {
                progressbar.visibility = View.GONE
                // Status and message are joined with no separator, so status 500 with message "x"
                // shows as "500x". The list keeps whatever it showed before.
                ToastUtils.showToast(this@OrganizationSelectActivity, status.toString() + message)
            }

            override fun onError(message: String) {
                progressbar.visibility = View.GONE
                ToastUtils.showToast(this@OrganizationSelectActivity, message)
            }
        })
    }

    // A child that closed with a pick (RESULT_OK) closes this level with RESULT_OK too; back from
    // a child returns to this level.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

}
