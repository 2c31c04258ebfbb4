/*
 * Defines a fixed set of wallpaper choices, each holding a title string.
 */
package com.garrivik.launcher

/** The five wallpapers. */
enum class DecimaWallpaper(val title: String) {
    NAVY("Navy"),
    BARS("Rising bars"),
    BLACK("True black"),
    GREEN("Green light"),
    PHOTO("Your photo"),
}
