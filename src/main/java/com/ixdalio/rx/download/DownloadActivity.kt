/*
 * Shows downloads still in progress and finished downloads on two tabs, one fragment per tab.
 * Switching tabs shows one fragment and hides the other rather than replacing it. The edit menu
 * item flips the edit flag, retitles itself and broadcasts EDIT_ACTION, which DownloadFragment's
 * receiver hands to its adapter. The fragments read the flag through editStatus. A tapped row
 * comes back through onListFragmentInteraction.
 */
package com.ixdalio.rx.download

import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView


import com.google.android.material.tabs.TabLayout
import com.ixdalio.planmodulekotlin.activity.PlanPlayerActivity
import com.ixdalio.planmodulekotlin.activity.PlanVideo
import com.ixdalio.qx.R
import com.ixdalio.qx.download.entity.DownloadItem
import com.ixdalio.rx.base.BaseActivity


/**
 * My downloads: the unfinished ones (DownloadFragment) and the finished ones grouped by plan
 * (TrainDownloadedFragment) on two tabs. The edit item switches delete mode in both lists
 * through the EDIT_ACTION broadcast.
 */
class DownloadActivity : BaseActivity(), DownloadFragment.OnListFragmentInteractionListener {

    private var edit = false

    override fun getLayoutId(): Int {
        return R.layout.activity_download
    }

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv)?.text = getString(R.string.download_title)
        // After a recreation the fragment manager already holds both.
        val fragments = listOf(
            supportFragmentManager.findFragmentByTag("downloading") ?: DownloadFragment(),
            supportFragmentManager.findFragmentByTag("downloaded") ?: TrainDownloadedFragment()
        )
        // Both fragments are first looked up by tag, so restored fragments are reused after
        // recreation. They are added only when the first one is not attached, which keeps
        // duplicates out of the container. The finished list starts hidden.
        if (!fragments[0].isAdded) {
            supportFragmentManager.beginTransaction()
                .add(R.id.download_container, fragments[0], "downloading")
                .add(R.id.download_container, fragments[1], "downloaded")
                .hide(fragments[1])
                .commit()
        }
        val tabs = findViewById<TabLayout>(R.id.download_tabs)
        tabs.addTab(tabs.newTab().setText(R.string.download_tab_downloading))
        tabs.addTab(tabs.newTab().setText(R.string.download_tab_downloaded))
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // With exactly two tabs at positions 0 and 1, 1 - position is always the other
                // fragment: selecting tab 1 shows index 1 and hides index 0.
                supportFragmentManager.beginTransaction()
                    .show(fragments[tab.position])
                    .hide(fragments[1 - tab.position])
                    .commit()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_download, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.download_edit) {
            // The flag and the title flip together: from false, one tap makes edit true and shows
            // download_edit_done. setPackage keeps the broadcast within this app.
            edit = !edit
            item.setTitle(if (edit) R.string.download_edit_done else R.string.download_edit)
            sendBroadcast(Intent("EDIT_ACTION").setPackage(packageName))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun editStatus(): Boolean = edit

    override fun onListFragmentInteraction(item: DownloadItem?) {
        // Only status 3 starts playback. A null item gives a null status here and is ignored.
        if (item?.status == 3) {
            play(item)
        }
    }

    /** Plays a finished download from its local file. */
    private fun play(item: DownloadItem) {
        PlanPlayerActivity.openPlanPlayer(this, PlanVideo("file://" + item.location, item.title ?: "", "", "", "", "", 0, false))
    }
}
