package com.garrivik.launcher.site

/** An entry of a pick list: its id and the name shown. */
data class Named(val id: String, val name: String)
