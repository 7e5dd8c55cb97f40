/*
 * Moshi response model: a list of OrganizationModel under the JSON key "data", defaulting to
 * empty.
 */
package com.ixdalio.rx.network.user

import com.ixdalio.rx.network.BaseResp
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OrganizationResp(
        @Json(name = "data")
        val data: List<OrganizationModel>? = arrayListOf(),
) : BaseResp()
