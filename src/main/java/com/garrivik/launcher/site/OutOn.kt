package com.garrivik.launcher.site

/** Where some of a yard item is out: the dispatch, its note number and how many. */
data class OutOn(val dispatchId: String, val number: String, val qty: Int)
