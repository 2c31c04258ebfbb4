package com.garrivik.launcher.ui

import com.garrivik.launcher.Wallpapers

/** Saves the always on display design to the Gallery. True when it worked. */
fun saveAlwaysOnDisplay(walls: Wallpapers): Boolean =
    walls.saveToGallery(walls.aodImage(), "Decima always on display")
