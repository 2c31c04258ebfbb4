package com.garrivik.launcher.site

/**
 * One line of an open note: the item, how many are still out, and the meter when it went out
 * (null when it was not read).
 */
data class OpenLine(
    val id: String,
    val equipmentId: String,
    val fleetNo: String,
    val name: String,
    val counted: Boolean,
    val outstanding: Int,
    val hoursOutTenths: Int?,
    val byHours: Boolean,
)
