/*
 * Draws launcher app icons in Jetpack Compose, either as the app's own bitmap or as a rounded tile
 * whose colours come from the chosen IconStyle. For tiled styles, AppIcon first looks for a
 * stroked vector glyph, then the app's monochrome icon, then its regular icon, and loads bitmaps
 * off the main thread. Vector glyphs are built once from path strings and kept in a process-wide
 * map. DecimaD rasterises a drawable and tints it.
 */
package com.garrivik.launcher.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garrivik.launcher.AppEntry
import com.garrivik.launcher.GlyphCatalog
import com.garrivik.launcher.GlyphPaths
import com.garrivik.launcher.IconStyle
import com.garrivik.launcher.LauncherViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Tile, edge, line and accent colours for an icon [style]; PLAIN tiles derive from the [wallpaper] colour. */
fun tileColours(style: IconStyle, wallpaper: Int?): TileColours = when (style) {
    // Each branch passes tile, edge, line and accent colours in that order. GREEN has a
    // transparent edge, so its 1dp border is invisible.
    IconStyle.LIGHT -> TileColours(Color.White, line, navy, greenDark)
    IconStyle.GREEN -> TileColours(green, Color.Transparent, navy, Color.White)
    IconStyle.PLAIN -> {
        // The wallpaper Int is read as packed ARGB. With no wallpaper colour, PLAIN darkens navy
        // instead.
        val base = if (wallpaper != null) Color(wallpaper) else navy
        TileColours(
            lerp(base, Color.Black, 0.35f).copy(alpha = 0.72f),
            Color.White.copy(alpha = 0.22f),
            Color.White,
            green,
        )
    }
    else -> TileColours(navy, Color.White.copy(alpha = 0.16f), Color.White, green)
}

/** Stroked glyph vectors built from [GlyphPaths], cached by glyph name. */
private val glyphCache = HashMap<String, ImageVector>()

/**
 * Returns null for names missing from GlyphPaths.PATHS. Those misses are not cached, so they are
 * looked up again on every call.
 */
internal fun glyphVector(name: String): ImageVector? {
    glyphCache[name]?.let { return it }
    val data = GlyphPaths.PATHS[name] ?: return null
    // The 24×24 viewport matches the path data's coordinate space. The black stroke only sets the
    // shape, because callers draw it through Icon with their own tint.
    val vec = ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).addPath(
        pathData = addPathNodes(data),
        fill = null,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.9f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()
    // The first caller for a name stores the vector. Later calls return that same instance.
    glyphCache[name] = vec
    return vec
}

/** The decima.d mark, rasterised at [size] and tinted with [colour]. */
@Composable
fun DecimaD(colour: Color, size: Dp) {
    val context = LocalContext.current
    // The size is clamped to at least 1 pixel because Bitmap.createBitmap throws on a zero width
    // or height.
    val px = LocalDensity.current.run { size.roundToPx() }.coerceAtLeast(1)
    // Keyed only on px, so a colour change reuses the bitmap and only swaps the filter. A density
    // or size change redraws it.
    val bmp: ImageBitmap = remember(px) {
        // The !! throws if the drawable resource cannot be loaded.
        val drawable = androidx.core.content.ContextCompat
            .getDrawable(context, com.garrivik.launcher.R.drawable.decima_d)!!
        val bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, px, px)
        drawable.draw(Canvas(bitmap))
        bitmap.asImageBitmap()
    }
    Image(
        bitmap = bmp,
        contentDescription = null,
        modifier = Modifier.size(size),
        // The tint keeps the mark's alpha, so its edges stay anti-aliased.
        colorFilter = ColorFilter.tint(colour),
    )
}

/**
 * Draws a glyph centred on a Tile. The DECIMA glyph uses the raster mark at 58% of the tile, and
 * every other glyph uses its vector at 48%. The accent flag switches the vector's tint from the
 * line colour to the accent colour. A name with no vector leaves the tile empty.
 */
@Composable
fun GlyphTile(glyph: String, colours: TileColours, size: Dp, accent: Boolean = false) {
    Tile(colours, size) {
        if (glyph == GlyphCatalog.DECIMA) {
            DecimaD(colours.accent, size * 0.58f)
        } else {
            glyphVector(glyph)?.let {
                Icon(
                    it,
                    contentDescription = null,
                    modifier = Modifier.size(size * 0.48f),
                    tint = if (accent) colours.accent else colours.line,
                )
            }
        }
    }
}

/** Rounded square tile in [colours], with [content] centred. */
@Composable
private fun Tile(colours: TileColours, size: Dp, content: @Composable () -> Unit) {
    // The corner radius is 28% of the side, so a 48dp tile gets about 13.4dp corners.
    val shape = RoundedCornerShape(size * 0.28f)
    // Clipping before background makes the fill follow the rounded shape. The border is drawn with
    // the same shape so it lines up with the clip.
    Box(
        modifier = Modifier
            .size(size)
            .clip(shape)
            .background(colours.tile)
            .border(1.dp, colours.edge, shape),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** One app's icon at [size], in the current [IconStyle]. */
@Composable
fun AppIcon(vm: LauncherViewModel, app: AppEntry, size: Dp) {
    val density = LocalDensity.current
    val px = density.run { size.roundToPx() }
    val style = vm.iconStyle

    // Both chips below are placed with align and offset inside this box, so they sit 3dp outside
    // its bottom corners. They are only drawn for non-ORIGINAL styles.
    Box(modifier = Modifier.size(size), contentAlignment = Alignment.TopStart) {
        if (style == IconStyle.ORIGINAL) {
            // Restarts the load when the app key or pixel size changes. Until the load finishes
            // the value is null and nothing is drawn.
            val bmp by produceState<ImageBitmap?>(null, app.key, px) {
                value = withContext(Dispatchers.IO) { vm.repo.icon(app.key, px) }
            }
            bmp?.let {
                Image(
                    bitmap = it,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        } else {
            val colours = tileColours(style, vm.wallpaperColor)
            // A curated vector glyph when one exists; otherwise the app's
            // monochrome icon tinted, or its regular icon, on a plain tile.
            val glyph = remember(app.packageName, app.label) {
                // Remembered per package and label, so the catalog lookup is not redone on every
                // recomposition.
                GlyphCatalog.glyphFor(app.packageName, app.label)
            }
            if (glyph != null) {
                // The accent tint is used only for packages the catalog marks as decima.
                GlyphTile(glyph, colours, size, GlyphCatalog.isDecima(app.packageName))
            } else {
                // The Boolean records whether the bitmap is a monochrome icon that needs tinting.
                val art by produceState<Pair<Boolean, ImageBitmap?>?>(
                    null, app.key, px,
                ) {
                    value = withContext(Dispatchers.IO) {
                        val mono = vm.repo.monochrome(app.key, px)
                        if (mono != null) true to mono
                        else false to vm.repo.icon(app.key, (px * 2) / 3, badged = false)
                    }
                }
                Tile(colours, size) {
                    art?.let { (tinted, bitmap) ->
                        bitmap?.let {
                            if (tinted) {
                                // The monochrome art fills the whole tile and takes the style's
                                // line colour.
                                Image(
                                    it,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    colorFilter = ColorFilter.tint(colours.line),
                                )
                            } else {
                                // The full-colour icon is drawn at 66% of the tile with its own
                                // 18% rounded corners, so it sits inset inside the tile.
                                Image(
                                    it,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(size * 0.66f)
                                        .clip(RoundedCornerShape(size * 0.18f)),
                                )
                            }
                        }
                    }
                }
            }

            // "S" chip for apps in the view model's Samsung marks.
            if (app.key in vm.samsungMarks) {
                // The chip text is 20% of the icon size converted to sp. The line height is set
                // equal to the font size so the letter stays centred in the small circle.
                val chipText = with(LocalDensity.current) { (size * 0.20f).toSp() }
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .offset(x = (-3).dp, y = 3.dp)
                        .size(size * 0.34f)
                        .clip(CircleShape)
                        .background(Color.White)
                        .border(1.5.dp, navy, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "S",
                        color = navy,
                        fontSize = chipText,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = montserrat,
                        lineHeight = chipText,
                    )
                }
            }

            // Work-profile chip for apps that live in another user.
            if (app.otherProfile) {
                // The blue chip sits at the bottom-end corner, at 38% of the icon size. It is the
                // only element here with a content description.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .offset(x = 3.dp, y = 3.dp)
                        .size(size * 0.38f)
                        .clip(CircleShape)
                        .background(blue)
                        .border(1.5.dp, Color.White, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    glyphVector("briefcase")?.let {
                        Icon(
                            it,
                            contentDescription = "Work profile",
                            modifier = Modifier.size(size * 0.22f),
                            tint = Color.White,
                        )
                    }
                }
            }
        }
    }
}
