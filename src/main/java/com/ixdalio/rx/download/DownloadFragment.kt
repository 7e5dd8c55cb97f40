/*
 * Lists the downloads the Download engine reports as unfinished, keeping one list that the adapter
 * shares. The list is refilled on view creation, on resume and on each progress or finished
 * broadcast. The same receiver turns EDIT_ACTION into the adapter's edit switch. It is registered
 * only between onCreateView and onDestroyView. The host must implement
 * OnListFragmentInteractionListener, or attaching fails.
 */
package com.ixdalio.rx.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.qx.R
import com.ixdalio.qx.download.Download
import com.ixdalio.qx.download.entity.DownloadItem

/**
 * Shows the unfinished downloads. The list is reloaded on resume and whenever the engine reports
 * progress or a finished item; EDIT_ACTION switches delete mode.
 */
class DownloadFragment : Fragment() {
    private val downloadItems = ArrayList<DownloadItem>()

    private var mListener: OnListFragmentInteractionListener? = null
    private var downloadAdapter: MyDownloadRecyclerViewAdapter? = null
    private var downloadReceiver: DownloadReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onAttach runs before onCreate, so mListener is already the host when the adapter is
        // built.
        downloadAdapter = MyDownloadRecyclerViewAdapter(downloadItems, mListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_download_list, container, false)
        with(view.findViewById<RecyclerView>(R.id.list)) {
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            adapter = downloadAdapter
        }
        // A new receiver is created for each view and paired with the unregister in onDestroyView.
        // Without that pairing, broadcasts could call reload after the view is gone.
        downloadReceiver = DownloadReceiver()
        requireContext().registerReceiver(downloadReceiver, IntentFilter().apply {
            addAction(Download.DOWNLOAD_IN_PROGRESS_ACTION)
            addAction(Download.DOWNLOAD_FINISHED_ACTION)
            addAction("EDIT_ACTION")
        })
        reload()
        return view
    }

    override fun onResume() {
        super.onResume()
        reload()
    }

    private fun reload() {
        // Refilled in place: the adapter holds this list.
        downloadItems.clear()
        downloadItems.addAll(Download.unfinishedDownloadItems)
        // The whole set is redrawn, since the new list can differ in size and order from the old
        // one.
        downloadAdapter?.notifyDataSetChanged()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any other context fails fast with a RuntimeException that names it.
        if (context is OnListFragmentInteractionListener) {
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

    override fun onDestroyView() {
        super.onDestroyView()
        requireContext().unregisterReceiver(downloadReceiver)
        downloadReceiver = null
    }

    inner class DownloadReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // EDIT_ACTION only switches the adapter. Both other registered actions, progress and
            // finished, reload the whole list.
            if (intent.action == "EDIT_ACTION") {
                downloadAdapter?.edit()
            } else {
                reload()
            }
        }
    }

    /**
     * The host: a tapped row, and whether the lists are in delete mode.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: DownloadItem?)
        fun editStatus(): Boolean
    }
}
