package com.garrivik.launcher.ui

import androidx.compose.ui.graphics.Color

// Colours of one tile.
data class TileColours(
    val tile: Color,
    val edge: Color,
    val line: Color,
    val accent: Color,
)
