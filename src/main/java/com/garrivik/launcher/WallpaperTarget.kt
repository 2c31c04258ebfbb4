package com.garrivik.launcher

/** Where a wallpaper is set. */
enum class WallpaperTarget(val title: String) {
    HOME("Home screen"),
    LOCK("Lock screen"),
    BOTH("Home and lock screens"),
}
