/*
 * Holds one dated entry, marked as tax or not, with an optional exact time.
 */
package com.garrivik.launcher.coming

import java.time.LocalDate
import java.time.LocalDateTime

data class ComingItem(
    val date: LocalDate,
    val title: String,
    val detail: String,
    val isTax: Boolean,
    val time: LocalDateTime? = null,
)
