/*
 * Lets the signed-in user pick one of the accounts attached to their profile, or leave for the
 * login screen. onCreate copies UserManager's account list into accountList, and AccountAdapter
 * shows it with one extra trailing row. Both view holders pass the tapped layoutPosition to the
 * listener built in onCreate. A position inside the list calls login, which signs in through
 * ApiUser and broadcasts LOGIN_ACTION. The trailing position clears the user, broadcasts
 * LOGOUT_ACTION and opens LoginActivity.
 */
package com.ixdalio.rx.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.qx.R
import com.ixdalio.rx.listener.OnRecyclerViewItemClickListener
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.view.RoundImageView
import com.leaf.library.StatusBarUtil
import com.longsichao.app.rx.base.image.BaseImage

/**
 * Description: 用户切换账号
 */

class SwitchAccountActivity : AppCompatActivity() {

    /**
     * The adapter and the click listener share this list, so a position reported by the adapter
     * indexes the same entries; it stays empty when the current user has no account list.
     */
    private var accountList :ArrayList<UserModel.AccountList> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_switch_account)
        initToolsBar()
        UserManager.getUser().accountList?.let { accountList.addAll(it) }
        val adapter = AccountAdapter(accountList,object :OnRecyclerViewItemClickListener{
            override fun onClick(position: Int) {
                // Positions 0 until size are accounts and position size is the row AccountAdapter
                // appends, e.g. with 3 accounts, positions 0 to 2 switch account and position 3
                // logs out.
                if(position < accountList.size){
                    login(accountList[position].id,accountList[position].login_name)
                }else {
                    // 登出，跳转登录界面
                    UserManager.clearUser()
                    // The logout broadcast goes out before LoginActivity starts and before this
                    // screen finishes.
                    sendBroadcast(Intent("LOGOUT_ACTION"))
                    startActivity(Intent(this@SwitchAccountActivity,LoginActivity::class.java))
                    finish()
                }
            }
        })
        findViewById<RecyclerView>(R.id.listview).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.listview).adapter = adapter
    }

    /**
     * The status bar gradient is applied to the toolbar before it becomes the action bar; the up
     * arrow set here is handled in onOptionsItemSelected.
     */
    private fun initToolsBar() {
        StatusBarUtil.setGradientColor(this, findViewById<Toolbar>(R.id.toolbar))
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.let {
            //隐藏title
            it.setDisplayShowTitleEnabled(false)
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.payment_ic_chevron_left)
        }
    }

    /**
     * Signs in as the chosen account with an empty third argument. A null result is ignored
     * without any message. Failures and errors only show their message, so the user stays on this
     * list and can pick again.
     */
    private fun login(id: String,loginName:String) {
        ApiUser.signIn(  id, loginName,"",object :Network.OnResponseModelListener<UserModel.UserInfoModel> {


            override fun onSuccess(userInfo: UserModel.UserInfoModel?) {
                if (userInfo==null){
                    return
                }
                UserManager.setUser(userInfo)
                ToastUtils.showToast( this@SwitchAccountActivity, "账号切换成功")
                // finish() only schedules closing, so the activity can still send the broadcast
                // that follows.
                this@SwitchAccountActivity.finish()

                sendBroadcast(Intent("LOGIN_ACTION"))
            }
            override fun onFailure(code: Int, msg: String) {
                ToastUtils.showToast( this@SwitchAccountActivity, msg)
            }

            override fun onError(error: String) {
                ToastUtils.showToast(this@SwitchAccountActivity, error)
            }
        })
    }

    /**
     * Shows every account plus one trailing row; the listener gets the raw position and decides
     * what it means.
     */
    class AccountAdapter(private  var list:List<UserModel.AccountList>,
                         private var listener:OnRecyclerViewItemClickListener):RecyclerView.Adapter<RecyclerView.ViewHolder>(){

        private var TYPE_ACCOUNT : Int = 0
        private val TYPE_OTHER_ACCOUNT : Int = 1


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == TYPE_ACCOUNT){
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_account_select, null, false)
                 AccountViewHolder(view, listener)
            }else{
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_login_other_account, null, false)
                 OtherAccountViewHolder(view, listener)
            }
        }

        override fun getItemCount(): Int {
            // The extra 1 is the other-account row, so an empty list still shows exactly one row.
            return list.size+1
        }

        override fun getItemViewType(position: Int): Int {
            return  if(position < list.size) TYPE_ACCOUNT else TYPE_OTHER_ACCOUNT
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is AccountViewHolder){
                val itemView = holder.itemView
                // The check mark is set both ways on every bind because a recycled view keeps the
                // visibility left by the row it showed before.
                if (UserManager.getLoginName() == list[position].login_name){
                    itemView.findViewById<ImageView>(R.id.checked).run {
                        visibility = View.VISIBLE
                    }
                }else{
                    itemView.findViewById<ImageView>(R.id.checked).run {
                        visibility = View.GONE
                    }
                }
                itemView.findViewById<TextView>(R.id.login_name).run {
                    text = list[position].login_name
                }

                //显示头像
                BaseImage.showImage(list[position].avatar_url, itemView.findViewById<RoundImageView>(R.id.user_avatar))
            }
        }
    }

    class AccountViewHolder constructor(itemView: View, listener:OnRecyclerViewItemClickListener) :RecyclerView.ViewHolder(itemView){
        init {
            itemView.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View) {
                    // Shows the check on the tapped row at once, before the sign-in result
                    // arrives; other rows keep their mark until they are bound again.
                    v.findViewById<ImageView>(R.id.checked).run {
                        visibility = View.VISIBLE
                    }
                    // layoutPosition is read at click time, so it reflects where the row sits when
                    // tapped rather than when the holder was created.
                    listener.onClick(layoutPosition)
                }
            })
        }
    }
    class OtherAccountViewHolder constructor(itemView: View, listener:OnRecyclerViewItemClickListener):RecyclerView.ViewHolder(itemView){
        init {
            itemView.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View) {
                    listener.onClick(layoutPosition)
                }

            })
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){

            // The toolbar's up arrow closes this screen without switching accounts.
            android.R.id.home ->{
                finish()
                return true
            }
            else->{
                return super.onOptionsItemSelected(item)
            }
        }
    }
}
