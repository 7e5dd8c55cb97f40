package com.ixdalio.rx.utils

import android.content.Context
import android.os.Environment
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The size of the app's cache folders (internal and external) and their clearing.
 */
object DataCleanManager {

    @JvmStatic
    fun getTotalCacheSize(context: Context): String =
        getFormatSize(cacheDirs(context).sumOf { getFolderSize(it) }.toDouble())

    /** Deletes what the cache folders hold; the folders themselves stay. */
    @JvmStatic
    fun clearAllCache(context: Context) {
        cacheDirs(context).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
    }

    private fun cacheDirs(context: Context): List<File> {
        val dirs = mutableListOf(context.cacheDir)
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            context.externalCacheDir?.let { dirs.add(it) }
        }
        return dirs
    }

    private fun getFolderSize(file: File): Long =
        if (file.isDirectory) file.listFiles()?.sumOf { getFolderSize(it) } ?: 0L else file.length()

    /** Below one kilobyte "0K", else KB, MB, GB or TB with two decimals. */
    private fun getFormatSize(size: Double): String {
        var value = size / 1024
        if (value < 1) return "0K"
        for (unit in arrayOf("KB", "MB", "GB")) {
            if (value < 1024) return BigDecimal(value).setScale(2, RoundingMode.HALF_UP).toPlainString() + unit
            value /= 1024
        }
        return BigDecimal(value).setScale(2, RoundingMode.HALF_UP).toPlainString() + "TB"
    }
}
