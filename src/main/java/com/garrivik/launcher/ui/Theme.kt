/*
 * Colour tokens, the bundled font family and a text shadow shared across the launcher UI, plus
 * DecimaTheme, which feeds those tokens into a Material 3 light colour scheme so Material
 * components pick up the same palette. The tokens are also read directly elsewhere, as Glass does
 * with page and line.
 */
package com.garrivik.launcher.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.garrivik.launcher.R

// ---- tokens ----------------------------------------------------------------
val navy = Color(0xFF17304D)
val green = Color(0xFF9BC43D)
val greenDark = Color(0xFF5F8A14)
val blue = Color(0xFF0072BB)
/**
 * Glass.veil uses this at 0.96 alpha as the drawer backdrop when no blur is available.
 */
val page = Color(0xFFF4F7FA)
val muted = Color(0xFF5B6B7E)
/**
 * Also the edge colour Glass.edge falls back to when not blurring.
 */
val line = Color(0xFFDDE4EC)
val segment = Color(0xFFE3E9F0)
val danger = Color(0xFFC0392B)
// The notes list's text, on the planner's light page.
val noteText = navy
val noteIcon = muted
val noteTextDim = muted

// Bundled Montserrat weights.
val montserrat = FontFamily(
    Font(R.font.montserrat_semibold, FontWeight.SemiBold),
    Font(R.font.montserrat_extrabold, FontWeight.ExtraBold),
)

// Soft dark shadow that keeps text legible over the wallpaper.
val onWallpaperShadow = Shadow(
    color = Color(0x73000000),
    offset = Offset(0f, 1.5f),
    blurRadius = 8f,
)

@Composable
fun DecimaTheme(content: @Composable () -> Unit) {
    // Every surfaceContainer role and surfaceTint are white, so Material surfaces at any tonal
    // elevation stay plain white rather than tinted.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = navy,
            onPrimary = Color.White,
            secondary = green,
            onSecondary = navy,
            background = page,
            surface = Color.White,
            onSurface = navy,
            onBackground = navy,
            surfaceVariant = segment,
            outline = line,
            surfaceContainerLowest = Color.White,
            surfaceContainerLow = Color.White,
            surfaceContainer = Color.White,
            surfaceContainerHigh = Color.White,
            surfaceContainerHighest = Color.White,
            surfaceTint = Color.White,
        ),
        content = content,
    )
}
