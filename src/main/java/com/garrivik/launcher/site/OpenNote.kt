package com.garrivik.launcher.site

/**
 * A note that is out: where it went, since when, whether it was signed for on site, and its lines
 * still outstanding. destination is null when the till gave none.
 */
data class OpenNote(
    val id: String,
    val number: String,
    val destinationKind: String,
    val destination: String?,
    val site: String?,
    val outAt: String,
    val dueBackOn: String?,
    val signed: Boolean,
    val lines: List<OpenLine>,
)
