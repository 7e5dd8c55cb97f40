/*
 * Holds the course face-check times response: a string list under data, defaulting to empty, plus
 * the fields inherited from BaseResp.
 */
package com.ixdalio.rx.network.face

import com.ixdalio.rx.network.BaseResp
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CourseFaceTimesResp(
    @Json(name = "data")
    val data: List<String> = ArrayList()
) : BaseResp()
