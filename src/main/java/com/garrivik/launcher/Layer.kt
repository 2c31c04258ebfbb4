package com.garrivik.launcher

/** The layers of the launcher, one shown at a time. */
enum class Layer { HOME, DRAWER, SETTINGS, WALLPAPERS, ESTIMATES, PLANNER, SHOPS, SITE, CONTRACTS }
