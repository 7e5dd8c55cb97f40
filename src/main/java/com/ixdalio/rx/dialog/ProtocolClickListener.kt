/*
 * Called by ProtocolDialog once the user has agreed and the choice is saved.
 */
package com.ixdalio.rx.dialog

interface ProtocolClickListener {
    fun protocolClick()
}
