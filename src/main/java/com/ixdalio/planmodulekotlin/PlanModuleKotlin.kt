/*
 * Holds process-wide hooks in companion fields for the host app to set. Through @JvmField, Java
 * sees them as plain static fields.
 */
package com.ixdalio.planmodulekotlin

import androidx.core.app.ComponentActivity

class PlanModuleKotlin {
    interface PlanTokenListener {
        val loginName: String
        val systemInfo: String
    }

    companion object {
        @JvmField
        var planToken: PlanTokenListener? = null
        @JvmField
        var onLongYuanClickListener: ((activity: ComponentActivity) -> Unit)? = null
        @JvmField
        var opinionClickListener: ((activity: ComponentActivity) -> Unit)? = null
    }

    /**
     * Throws a NullPointerException if planToken has not been assigned yet.
     */
    val loginName
        get() = planToken!!.loginName

}
