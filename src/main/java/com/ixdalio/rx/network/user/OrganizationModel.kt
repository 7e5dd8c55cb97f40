package com.ixdalio.rx.network.user

/**
 * One organization; a leaf has no lower level.
 */
data class OrganizationModel(
    val id: String = "",
    val name: String = "",
    val ifLeaf: Boolean = false
)
