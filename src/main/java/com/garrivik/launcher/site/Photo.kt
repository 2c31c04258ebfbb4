package com.garrivik.launcher.site

/** A photo on a note: when it was taken, the JPEG as base64, and an optional caption. */
data class Photo(val at: String?, val data: String, val caption: String?)
