/*
 * Shows finished training downloads in a list with an empty-state message and keeps the list
 * current. One ArrayList is handed to the adapter when it is created. That list is then cleared
 * and refilled from Download.allTrainFinishedDownloadItems when the view is built, on every
 * resume, and when a download-finished broadcast arrives. A receiver registered while the view is
 * built also forwards "EDIT_ACTION" broadcasts to the adapter's edit(), and it is unregistered in
 * onDestroy. The host must implement the list listener, or attaching fails.
 */
package com.ixdalio.rx.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.ixdalio.qx.R
import com.ixdalio.qx.download.Download
import com.ixdalio.qx.download.entity.DownloadItem
import com.ixdalio.rx.view.RecyclerEmptyView

class TrainDownloadedFragment : Fragment() {
    /**
     * The adapter holds this same list, which is why every refresh clears and refills it in place
     * before notifying the adapter.
     */
    private val downloadItems = ArrayList<DownloadItem>()

    private var mListener: DownloadFragment.OnListFragmentInteractionListener? = null
    private var trainDownloadedAdapter: TrainDownloadedRecyclerViewAdapter? = null
    private var downloadReceiver: DownloadReceiver? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onAttach runs before onCreate, so the listener captured here is the host. The adapter
        // keeps that reference even after onDetach clears this field.
        trainDownloadedAdapter = TrainDownloadedRecyclerViewAdapter(downloadItems, mListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_downloaded_list, container, false)

        // Set the adapter
        val list = view.findViewById<RecyclerEmptyView>(R.id.list)
        if (list != null) {
            with(list) {
                layoutManager = LinearLayoutManager(context)
                addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
                adapter = trainDownloadedAdapter
                setText4EmptyView(
                    R.id.text,
                    Html.fromHtml("<b><font color='#333333'>没有已下载的课程</font></b><br><font color='#cccccc'>在详情页可点击课程缓存</font>")
                )
                // The null check stops a recreated view from registering a second receiver during
                // the fragment's lifetime.
                if (isAdded && downloadReceiver == null){
                    downloadReceiver = DownloadReceiver()
                    requireContext().registerReceiver(
                        downloadReceiver,
                        IntentFilter().apply {
                            addAction(Download.DOWNLOAD_FINISHED_ACTION)
                            addAction("EDIT_ACTION")
                        })
                }
            }
        }
        // The list is loaded here so the first layout already has data, before onResume reloads
        // it.
        downloadItems.clear()
        downloadItems.addAll(Download.allTrainFinishedDownloadItems)
        trainDownloadedAdapter?.notifyDataSetChanged()
        return view
    }


    /**
     * Reloads the finished items on every resume, in the same clear-then-add-then-notify order as
     * the other refreshes.
     */
    override fun onResume() {
        super.onResume()
        downloadItems.clear()
        downloadItems.addAll(Download.allTrainFinishedDownloadItems)
        trainDownloadedAdapter?.notifyDataSetChanged()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast if the host doesn't implement the listener, since the adapter relies on it
        // for row taps and edit status.
        if (context is DownloadFragment.OnListFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(
                context.toString() + " must implement OnListFragmentInteractionListener"
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only unregisters when onCreateView registered a receiver; unregistering one that was
        // never registered throws.
        if (downloadReceiver!=null){
            requireContext().unregisterReceiver(downloadReceiver)
        }
    }

    inner class DownloadReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Receivers registered this way run on the main thread by default, the same thread
            // that binds rows, so the list is changed on the thread where the adapter reads it.
            when (intent.action) {
                Download.DOWNLOAD_FINISHED_ACTION -> {
                    downloadItems.clear()
                    downloadItems.addAll(Download.allTrainFinishedDownloadItems)
                    trainDownloadedAdapter?.notifyDataSetChanged()
                }
                Download.DOWNLOAD_IN_PROGRESS_ACTION -> {
                    Log.i("TrainDownloadedFragment", "DOWNLOAD_IN_PROGRESS_ACTION")
                }
                "EDIT_ACTION" -> {
                    trainDownloadedAdapter?.edit()
                }
            }
        }
    }
}
