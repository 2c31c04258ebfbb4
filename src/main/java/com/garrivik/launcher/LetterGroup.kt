package com.garrivik.launcher

/** One letter's heading in the drawer and the apps filed under it. */
data class LetterGroup(val letter: String, val apps: List<AppEntry>)
