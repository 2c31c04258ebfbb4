package com.garrivik.launcher.site

/** Something the till says needs the owner; bad ones are shown red, the rest amber. */
data class PhoneAlert(val bad: Boolean, val text: String, val detail: String?, val areaTitle: String)
