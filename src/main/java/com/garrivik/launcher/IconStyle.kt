package com.garrivik.launcher

/**
 * How Decima draws its icons inside the app drawer.
 */
enum class IconStyle(val title: String, val note: String) {
    /**
     * The declaration order is the order of the entries, so it is what values() and ordinal
     * return.
     */
    NAVY("Navy", "To match the home screen"),
    LIGHT("Light", "For light wallpapers"),
    GREEN("Green", "Decima green"),
    PLAIN("Plain", "Takes its colour from your wallpaper"),
    ORIGINAL("Original", "Each app's own icon"),
}
