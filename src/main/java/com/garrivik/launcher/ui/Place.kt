package com.garrivik.launcher.ui

// Where a moved app ends up.
enum class Place { HOME, DOCK, DRAWER }
