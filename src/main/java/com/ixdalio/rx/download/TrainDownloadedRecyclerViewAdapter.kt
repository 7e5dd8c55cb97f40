/*
 * Shows downloaded items as one flat RecyclerView list of parent rows and child rows, using the
 * layout resource id as the view type. Tapping a parent takes a serialized snapshot of the list on
 * the first tap. It then rebuilds the rows from that snapshot with only collapsed parents, and
 * inserts the children fetched from Download after the matching parent. Child rows forward taps to
 * the listener. In edit mode they show a delete button, which removes the child and, if it was the
 * only child shown, its parent too. The edit flag is pulled from the listener in edit() and
 * onCreateViewHolder.
 */
package com.ixdalio.rx.download

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.qx.R
import com.ixdalio.qx.download.Download
import com.ixdalio.qx.download.entity.DownloadItem
import com.longsichao.app.rx.base.image.BaseImage

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * Lists downloaded items grouped under expandable parent rows.
 */
class TrainDownloadedRecyclerViewAdapter(
        private var mValues: MutableList<DownloadItem>,
        private val mListener: DownloadFragment.OnListFragmentInteractionListener?)
    : RecyclerView.Adapter<TrainDownloadedRecyclerViewAdapter.ViewHolder>() {

    /**
     * Read when binding child rows to show or hide their delete buttons; it stays unchanged while
     * the listener is null.
     */
    private var edit = false

    /**
     * Re-reads editStatus and rebinds every row, so delete buttons on visible children appear or
     * disappear at once.
     */
    fun edit(){
        mListener?.apply {
            edit = editStatus()
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // viewType is already a layout resource id, so it goes straight to inflate.
        val view = LayoutInflater.from(parent.context)
                .inflate(viewType, parent, false)

        mListener?.apply {
            edit = editStatus()
        }

        return ViewHolder(view, viewType)
    }


    companion object {
        /**
         * Layout ids double as view-type values: getItemViewType returns one and
         * onCreateViewHolder inflates it unchanged.
         */
        private val VIEW_TYPE_PARENT = R.layout.fragment_train_downloaded_item
        private val VIEW_TYPE_ITEM = R.layout.fragment_train_downloaded_child_item

        // Copies the list through Java serialization
        @Throws(IOException::class, ClassNotFoundException::class)
        private fun deepCopy(src: List<DownloadItem>?): MutableList<DownloadItem> {
            // Writes the whole list to bytes and reads it back, so the result holds new
            // DownloadItem objects and changing isExpanded on them leaves the source untouched.
            val byteOutputStream = ByteArrayOutputStream()
            val objectOutputStream = ObjectOutputStream(byteOutputStream)
            objectOutputStream.writeObject(src)
            val byteInputStream = ByteArrayInputStream(byteOutputStream.toByteArray())
            val objectInputStream = ObjectInputStream(byteInputStream)
            @Suppress("UNCHECKED_CAST")
            return objectInputStream.readObject() as MutableList<DownloadItem>
        }
    }

    /**
     * Snapshot of the rows, taken on the first parent tap and refreshed when a delete removes a
     * parent; setChildItems always rebuilds from it.
     */
    private var originalItems: List<DownloadItem>? = null

    private fun setChildItems(isExpanded: Boolean, parentTitle: String,type:String) {

        mValues.clear()

        // 移除其他可折叠项
        try {
            mValues = deepCopy(originalItems)

            // Keeps only parent rows, all collapsed, so at most one group is open after the
            // rebuild. For example, a snapshot [P1, C, P2] becomes [P1, P2].
            val iterator = mValues.iterator()
            while(iterator.hasNext()) {
                val item = iterator.next()
                item.isExpanded = false
                if (!item.isParent){
                    iterator.remove()
                }
            }

        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
        if (isExpanded){
            // Fetched children get isParent = false so getItemViewType picks the child layout;
            // elements may be null, hence the safe call.
            val downloadItemsByGroupAndType = Download.getDownloadItemsByGroupAndType(parentTitle,type,3)
            for (item in downloadItemsByGroupAndType){
                item?.apply {
                    isParent = false
                }
            }
            // Matches the parent on both group_title and type. With rows [P1, P2], tapping P2
            // inserts its children from index 2. The break stops after the first match.
            for (i in 0 until mValues.size){
                val item = mValues[i]
                if (item.group_title == parentTitle && item.type == type){
                    // The flag is set on the fresh copy, because the row that was tapped is an
                    // object from the old list.
                    item.isExpanded = isExpanded
                    mValues.addAll(i+1,downloadItemsByGroupAndType)
                    break
                }
            }
        }

        // Rows were both removed and inserted, so the whole list is refreshed.
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        return if (mValues[position].isParent) VIEW_TYPE_PARENT else VIEW_TYPE_ITEM
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]

        when (holder.viewType) {
            VIEW_TYPE_PARENT -> {
                holder.mTypeTv?.apply {
                    // The type header shows only where a run of a new type begins, as decided by
                    // needTitle.
                    this.visibility = if (needTitle(position)) View.VISIBLE else View.GONE
                }
                holder.mTypeTv?.text  = item.type
                holder.downloadedTitleTv?.text  = item.group_title
                // The non-null assertion relies on the parent layout containing downloaded_iv.
                BaseImage.showImage(item.img,holder.downloadedIv!!)
                val text = "${item.group_count}课件"
                holder.downloadedCountTv?.text  = text
                holder.downloadedRightIv?.setImageResource(if (item.isExpanded) R.drawable.btn_arrowup_g else R.drawable.btn_arrowdown_g)
                holder.mView.setOnClickListener {
                    // The snapshot is taken before the toggle, from the rows as they are then.
                    if (originalItems == null){
                        try {
                            originalItems = deepCopy(mValues)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } catch (e: ClassNotFoundException) {
                            e.printStackTrace()
                        }
                    }
                    // Flips the bound item's flag. setChildItems then expands this group, or, when
                    // the flag is now false, leaves all groups collapsed.
                    item.isExpanded = !item.isExpanded
                    holder.downloadedRightIv?.setImageResource(if (item.isExpanded) R.drawable.btn_arrowup_g else R.drawable.btn_arrowdown_g)
                    setChildItems(item.isExpanded,item.group_title,item.type)
                }
            }

            VIEW_TYPE_ITEM -> {
                holder.downloadedChildTv?.text = item.title
                holder.mView.setOnClickListener {
                    mListener?.onListFragmentInteraction(item)
                }
                holder.downloadedChildDeleteButton?.apply {
                    visibility = if (edit) View.VISIBLE else View.GONE
                }
                holder.downloadedChildDeleteButton?.apply {
                    setOnClickListener {
                        Download.delete(item)

                        // The row after this child is looked up so the code can tell whether this
                        // child is the last one under its parent.
                        var nextItem : DownloadItem? = null
                        if (holder.adapterPosition+1 < mValues.size){
                            nextItem = mValues[holder.adapterPosition+1]
                        }
                        // adapterPosition is -1 when the holder no longer has a position, and the
                        // parent check is then skipped.
                        if (holder.adapterPosition!= -1){
                            // With rows [P, C, P2], deleting C at index 1 finds P above and P2
                            // below. That removes P, then C, leaving [P2].
                            val parentItem = mValues[holder.adapterPosition-1]
                            if (parentItem.isParent&& (nextItem == null || nextItem.isParent)){
                                mValues.remove(parentItem)

                                try {
                                    // The snapshot is refreshed so the removed parent does not
                                    // return on the next toggle; its child rows are filtered out
                                    // in setChildItems anyway.
                                    originalItems = deepCopy(mValues)
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                } catch (e: ClassNotFoundException) {
                                    e.printStackTrace()
                                }
                            }
                        }

                        // Removal is by equality, after the parent may already have shifted the
                        // positions.
                        mValues.remove(item)
                        notifyDataSetChanged()
                    }
                }
            }
        }

    }

    override fun getItemCount(): Int = mValues.size

    /**
     * 是否应该显示分组头
     */
    private fun needTitle(position: Int): Boolean {
        // The first row always shows its type header.
        if (position == 0) return true
        if (position < 0) return false
        val current = mValues[position]
        val pre = mValues[position - 1]
        val type = current.type
        val preType = pre.type
        // A null type on either row hides the header.
        return if (preType == null || type == null) {
            false
        } else type != preType
    }

    /**
     * Only the views of its own layout are looked up, so the fields of the other layout stay null;
     * that is why binding uses safe calls.
     */
    inner class ViewHolder(val mView: View,val viewType: Int) : RecyclerView.ViewHolder(mView) {

        var mTypeTv: TextView? = null
        private var downloadedDeleteIb: ImageButton? = null
        var downloadedTitleTv: TextView? = null
        var downloadedRightIv: ImageView? = null
        var downloadedCountTv: TextView? = null
        var downloadedIv: ImageView? = null
        var downloadedChildTv: TextView? = null
        var downloadedChildDeleteButton: ImageButton? = null

        init {
            when(viewType){
                VIEW_TYPE_PARENT ->{
                    mTypeTv = mView.findViewById<TextView>(R.id.downloaded_type_tv)
                    downloadedDeleteIb = mView.findViewById<ImageButton>(R.id.downloaded_delete_ib)
                    downloadedTitleTv = mView.findViewById<TextView>(R.id.downloaded_title_tv)
                    downloadedCountTv = mView.findViewById<TextView>(R.id.downloaded_count_tv)
                    downloadedRightIv = mView.findViewById<ImageView>(R.id.downloaded_right_iv)
                    downloadedIv = mView.findViewById<ImageView>(R.id.downloaded_iv)

                }
                VIEW_TYPE_ITEM ->{
                    downloadedChildTv = mView.findViewById<TextView>(R.id.downloaded_child_tv)
                    downloadedChildDeleteButton = mView.findViewById<ImageButton>(R.id.downloaded_child_delete_ib)

                }
            }
        }
    }

}
