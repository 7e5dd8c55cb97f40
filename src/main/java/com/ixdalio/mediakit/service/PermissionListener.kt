package com.ixdalio.mediakit.service

/** The answer to FloatActivity.request. */
interface PermissionListener {
    fun onSuccess()
    fun onFail()
}
