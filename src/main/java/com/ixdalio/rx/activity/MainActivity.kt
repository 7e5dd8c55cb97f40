/*
 * Hosts two bottom-navigation tabs and swaps a new fragment into the container each time a tab is
 * selected. Before any tab opens, it hands the plan module its login name, system info and two
 * click actions. On a fresh start it selects the plan tab through the same listener, then may open
 * the instructions and the scan screen. Back needs a second press within two seconds. Permission
 * results go on to the face and scan handlers.
 */
package com.ixdalio.rx.activity

import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixdalio.face.BaiduFace
import com.ixdalio.planmodulekotlin.PlanModuleKotlin
import com.ixdalio.planmodulekotlin.activity.PlanListFragment
import com.ixdalio.qx.R
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.fragment.UserFragment
import com.ixdalio.rx.scan.ScanManager
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager

/**
 * The home screen after sign-in: the training-plan tab and the "me" tab.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Set before the plan tab is selected below, so the plan fragment finds them in place when
        // it is created.
        PlanModuleKotlin.planToken = object : PlanModuleKotlin.PlanTokenListener {
            override val loginName: String
                get() = UserManager.getLoginName()
            override val systemInfo: String
                get() = "android " + Build.VERSION.RELEASE
        }
        PlanModuleKotlin.onLongYuanClickListener = { WebActivity.openLongYuanDuoTing(it) }
        PlanModuleKotlin.opinionClickListener = { ScanManager.openScan(it) }
        val navigation = findViewById<BottomNavigationView>(R.id.main_navigation)
        navigation.setOnNavigationItemSelectedListener {
            showTab(it.itemId)
            true
        }
        // Only on a fresh start. After recreation the fragment manager brings back the last
        // fragment itself, and the instructions and scan are not opened again.
        if (savedInstanceState == null) {
            navigation.selectedItemId = R.id.tab_plan
            if (PreferenceUtils(this).showInstructions()) {
                InstructionsActivity.openInstructions(this)
            }
            // The scan shortcut (AppShortcut) opens this screen with its id as the action.
            if (intent.action == "SHORTCUT_SCAN") {
                ScanManager.openScan(this)
            }
        }
    }

    private fun showTab(itemId: Int) {
        // Every selection, including one of the tab already shown, builds a fresh fragment, so a
        // tab keeps no state across switches. Unknown ids change nothing.
        val fragment: Fragment = when (itemId) {
            R.id.tab_plan -> PlanListFragment()
            R.id.tab_me -> UserFragment()
            else -> return
        }
        supportFragmentManager.beginTransaction().replace(R.id.main_container, fragment).commit()
    }

    override fun onBackPressed() {
        // A second Back within two seconds leaves the app.
        val now = System.currentTimeMillis()
        // With quitTime at 0, the first press always shows the toast. A press 1500 ms later
        // leaves, while one 2500 ms later only shows the toast again.
        if (now - RxApplication.quitTime > 2000) {
            RxApplication.quitTime = now
            ToastUtils.showToast(this, R.string.press_again_to_quit)
        } else {
            super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Both handlers get every result, whatever the request code.
        BaiduFace.onRequestPermissionsResult(requestCode, permissions, grantResults)
        ScanManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
