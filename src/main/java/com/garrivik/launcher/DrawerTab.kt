package com.garrivik.launcher

/** Drawer scope tabs. */
enum class DrawerTab(val title: String) { WORK("Work"), PERSONAL("Personal"), ALL("All") }
