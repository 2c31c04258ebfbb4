package com.garrivik.launcher.site

/**
 * One yard item: named, owned or not, how many are in the yard now and
 * where the rest are out.
 */
data class YardItem(
    val id: String,
    val fleetNo: String,
    val name: String,
    val counted: Boolean,
    val owned: Boolean,
    val qtyOwned: Int,
    val inYard: Int,
    val hoursTenths: Int?,
    val byHours: Boolean,
    val out: List<OutOn>,
)
