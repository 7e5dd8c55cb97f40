package com.ixdalio.rx.network

/**
 * Reply of the Kotlin Api objects: status 0 is success, otherwise message says why.
 */
open class BaseResp {
    var status: Int = 0
    var message: String = ""
}
