package com.ixdalio.qx.download

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import com.ixdalio.qx.download.entity.DownloadItem
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.utils.HttpUtil
import okhttp3.Call
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection

/**
 * The download engine. Queued items download one at a time over HTTP on the HttpUtil pool into
 * the app's files ("download" folder). Every item is kept in SQLite, so the list survives a
 * restart; an item that was downloading when the app ended comes back paused (1).
 * Broadcasts DOWNLOAD_IN_PROGRESS_ACTION when an item's status or percent changes and
 * DOWNLOAD_FINISHED_ACTION when one is done.
 */
object Download {
    const val DOWNLOAD_FINISHED_ACTION = "DOWNLOAD_FINISHED_ACTION"
    const val DOWNLOAD_IN_PROGRESS_ACTION = "DOWNLOAD_IN_PROGRESS_ACTION"

    private class Task(val item: DownloadItem) {
        var call: Call? = null
    }

    private lateinit var context: Context
    private var store: Store? = null

    /** Every item, in the order first queued; all changes under this object's lock. */
    private val items = ArrayList<DownloadItem>()
    private val queue = ArrayList<DownloadItem>()
    private var running: Task? = null

    /** Reads the items back from the store; the application calls it on start. */
    @JvmStatic
    fun init(context: Context) {
        synchronized(this) {
            stop()
            queue.clear()
            items.clear()
            store?.close()
            this.context = context.applicationContext
            store = Store(this.context).also { items.addAll(it.load()) }
        }
    }

    /** Unfinished items (status other than 3), in the order first queued. */
    @JvmStatic
    val unfinishedDownloadItems: List<DownloadItem>
        get() = synchronized(this) { items.filter { it.status != 3 } }

    /**
     * One parent row per group (group_title and type) of finished items, types kept together:
     * group_count finished items, the first one's image.
     */
    @JvmStatic
    val allTrainFinishedDownloadItems: List<DownloadItem>
        get() = synchronized(this) {
            items.filter { it.status == 3 }.sortedBy { it.type ?: "" }
                .groupBy { Pair(it.type, it.group_title) }.values.map { group ->
                    DownloadItem().apply {
                        group_title = group[0].group_title
                        type = group[0].type
                        img = group[0].img
                        group_count = group.size
                        isParent = true
                    }
                }
        }

    @JvmStatic
    fun getDownloadItemsByGroupAndType(group: String?, type: String?, status: Int): List<DownloadItem> =
        synchronized(this) {
            items.filter { it.group_title == group && it.type == type && it.status == status }
        }

    /**
     * Queues the item (stored first if new; an item with the same url and group is the same
     * download) as waiting (1) and starts the queue if nothing runs. Done or running items stay as
     * they are.
     */
    @JvmStatic
    fun start(item: DownloadItem) {
        synchronized(this) {
            val store = store ?: return
            val live = find(item) ?: item.also {
                it.status = 0
                it.download_size = 0
                it.id = store.insert(it)
                it.location = File(File(context.filesDir, "download"),
                    "${it.id}_${Uri.parse(it.url).lastPathSegment}").path
                items.add(it)
            }
            if (live.status == 3 || running?.item === live) return
            queue.remove(live)
            queue.add(live)
            live.status = 1
            store.update(live)
        }
        broadcast(DOWNLOAD_IN_PROGRESS_ACTION)
        next()
    }

    /** Pauses the running item (1); the rest of the queue waits for the next start. */
    @JvmStatic
    fun stop() {
        synchronized(this) {
            val task = running ?: return
            running = null
            task.call?.cancel()
            task.item.status = 1
            store?.update(task.item)
        }
        broadcast(DOWNLOAD_IN_PROGRESS_ACTION)
    }

    /** Removes the item and its file; deleting the running one moves the queue on. */
    @JvmStatic
    fun delete(item: DownloadItem) {
        synchronized(this) {
            val live = find(item) ?: return
            if (running?.item === live) {
                running?.call?.cancel()
                running = null
            }
            queue.remove(live)
            items.remove(live)
            store?.delete(live)
            live.location?.let { File(it).delete() }
        }
        next()
    }

    private fun find(item: DownloadItem): DownloadItem? =
        items.firstOrNull { item.id != null && it.id == item.id }
            ?: items.firstOrNull { it.url == item.url && it.group_title == item.group_title }

    private fun next() {
        val task = synchronized(this) {
            if (running != null || queue.isEmpty()) return
            Task(queue.removeAt(0)).also {
                running = it
                it.item.status = 2
                store?.update(it.item)
            }
        }
        broadcast(DOWNLOAD_IN_PROGRESS_ACTION)
        HttpUtil.getThreadPoolExecutor().execute { run(task) }
    }

    /**
     * Downloads the task's item, going on from the bytes already in its file when the server
     * answers the range. Returns quietly once the task is no longer the running one (stopped,
     * deleted); the file is written under the lock so a stopped task adds nothing afterwards.
     */
    private fun run(task: Task) {
        val item = task.item
        val file = File(item.location!!)
        var done = false
        try {
            file.parentFile?.mkdirs()
            // A file already whole (paused at its very end) is fetched again from the start.
            var offset = if (file.length() < item.total_size) file.length() else 0L
            val request = Request.Builder().url(item.url!!)
                .apply { if (offset > 0) header("Range", "bytes=$offset-") }.build()
            val call = Network.client.newCall(request)
            synchronized(this) {
                if (running !== task) return
                task.call = call
            }
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code()}")
                if (response.code() != HttpURLConnection.HTTP_PARTIAL) offset = 0
                val body = response.body()!!
                FileOutputStream(file, offset > 0).use { out ->
                    synchronized(this) {
                        if (running !== task) return
                        item.download_size = offset
                        item.total_size = offset + body.contentLength()
                        store?.update(item)
                    }
                    val input = body.byteStream()
                    val buffer = ByteArray(16 * 1024)
                    var percent = -1L
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        val newPercent = synchronized(this) {
                            if (running !== task) return
                            out.write(buffer, 0, n)
                            item.download_size += n
                            if (item.total_size > 0) item.download_size * 100 / item.total_size else 0
                        }
                        if (newPercent != percent) {
                            percent = newPercent
                            synchronized(this) { if (running === task) store?.update(item) }
                            broadcast(DOWNLOAD_IN_PROGRESS_ACTION)
                        }
                    }
                }
            }
            done = true
        } catch (e: IOException) {
            e.printStackTrace()
        }
        synchronized(this) {
            if (running !== task) return
            running = null
            item.status = if (done) 3 else -1
            store?.update(item)
        }
        broadcast(if (done) DOWNLOAD_FINISHED_ACTION else DOWNLOAD_IN_PROGRESS_ACTION)
        next()
    }

    private fun broadcast(action: String) {
        context.sendBroadcast(Intent(action).setPackage(context.packageName))
    }

    /** The items' table; every value goes in as a parameter. */
    private class Store(context: Context) : SQLiteOpenHelper(context, "download.db", null, 1) {

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE download_item (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, img TEXT, " +
                        "title TEXT, download_size INTEGER, total_size INTEGER, status INTEGER, " +
                        "location TEXT, group_title TEXT, type TEXT)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }

        fun load(): List<DownloadItem> {
            val list = ArrayList<DownloadItem>()
            readableDatabase.query("download_item", null, null, null, null, null, "id").use { c ->
                while (c.moveToNext()) {
                    list.add(DownloadItem().apply {
                        id = c.getLong(c.getColumnIndexOrThrow("id"))
                        url = c.getString(c.getColumnIndexOrThrow("url"))
                        img = c.getString(c.getColumnIndexOrThrow("img"))
                        title = c.getString(c.getColumnIndexOrThrow("title"))
                        download_size = c.getLong(c.getColumnIndexOrThrow("download_size"))
                        total_size = c.getLong(c.getColumnIndexOrThrow("total_size"))
                        // Nothing downloads after a restart until it is started again.
                        status = c.getInt(c.getColumnIndexOrThrow("status")).let { if (it == 2) 1 else it }
                        location = c.getString(c.getColumnIndexOrThrow("location"))
                        group_title = c.getString(c.getColumnIndexOrThrow("group_title"))
                        type = c.getString(c.getColumnIndexOrThrow("type"))
                    })
                }
            }
            return list
        }

        fun insert(item: DownloadItem): Long = writableDatabase.insert("download_item", null, values(item))

        fun update(item: DownloadItem) {
            writableDatabase.update("download_item", values(item), "id = ?", arrayOf(item.id.toString()))
        }

        fun delete(item: DownloadItem) {
            writableDatabase.delete("download_item", "id = ?", arrayOf(item.id.toString()))
        }

        private fun values(item: DownloadItem) = ContentValues().apply {
            put("url", item.url)
            put("img", item.img)
            put("title", item.title)
            put("download_size", item.download_size)
            put("total_size", item.total_size)
            put("status", item.status)
            put("location", item.location)
            put("group_title", item.group_title)
            put("type", item.type)
        }
    }
}
