/*
 * Builds the launcher's wallpaper picker in Compose. WallpaperScreen renders a thumbnail for every
 * DecimaWallpaper entry off the main thread and lays them out three per row. A tap on a tile
 * either opens the system photo picker or opens a target dialog directly. Picking a target gets a
 * full-size bitmap, either rendered or taken from the loaded photo, and hands it to
 * Wallpapers.apply on Dispatchers.IO. Three remembered states tie this together: choosing opens
 * the dialog, photo carries the picked bitmap into it, and busy disables the tiles and shows
 * progress while a wallpaper is being set.
 */
package com.garrivik.launcher.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.DecimaWallpaper
import com.garrivik.launcher.LauncherViewModel
import com.garrivik.launcher.Layer
import com.garrivik.launcher.SystemActions
import com.garrivik.launcher.WallpaperTarget
import com.garrivik.launcher.Wallpapers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wallpaper picker: the Decima wallpapers as thumbnails drawn at this phone's aspect,
 * plus a photo option, each of which can be set on one of the wallpaper targets.
 */
@Composable
fun WallpaperScreen(vm: LauncherViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both are remembered, so the Wallpapers instance and the screen size survive recomposition.
    // The pair's first value is used as the width and its second as the height everywhere below.
    val walls = remember { Wallpapers(context) }
    val screen = remember { walls.screenSize() }
    // A non-null value shows the target dialog at the bottom of the screen, and setting it back to
    // null closes that dialog.
    var choosing by remember { mutableStateOf<DecimaWallpaper?>(null) }
    // This is written only by the photo picker callback, and it is read by the dialog when the
    // chosen wall is PHOTO.
    var photo by remember { mutableStateOf<Bitmap?>(null) }
    // While this is true, the tiles ignore clicks and the progress row is shown.
    var busy by remember { mutableStateOf(false) }

    // This local helper shows the same short toast as wallpaperScreenSay, but it uses this
    // screen's context.
    fun say(text: String) =
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

    // The picker yields a null uri when the user backs out, and nothing happens in that case.
    // Otherwise the photo is loaded on IO, scaled to the screen size.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) scope.launch {
            val bmp = withContext(Dispatchers.IO) { walls.loadPhoto(uri, screen.first, screen.second) }
            // A null bitmap from loadPhoto means the photo could not be read, so the user gets a
            // toast and no dialog opens.
            if (bmp == null) {
                say("Couldn't read that photo")
            } else {
                // The photo is stored before choosing is set, so the dialog that opens already
                // finds the new bitmap in photo.
                photo = bmp
                choosing = DecimaWallpaper.PHOTO
            }
        }
    }

    // Thumbnails at this phone's own shape.
    val thumbs by produceState(emptyMap<DecimaWallpaper, ImageBitmap>()) {
        // Thumbnails are 216 px wide and their height follows the screen's proportions. For
        // example, a 1080 by 2400 screen gives 216 * 2400 / 1080 = 480. The multiplication comes
        // first so that the integer division keeps its precision.
        val tw = 216
        val th = tw * screen.second / screen.first
        // The state starts as an empty map, so the tiles show only their background until this IO
        // work finishes. All thumbnails then arrive together in one map.
        value = withContext(Dispatchers.IO) {
            // The PHOTO tile gets the samplePhoto gradient as a placeholder instead of a rendered
            // wallpaper.
            DecimaWallpaper.entries.associateWith { wall ->
                val bmp = if (wall == DecimaWallpaper.PHOTO) samplePhoto(tw, th) else walls.render(wall, tw, th)
                bmp.asImageBitmap()
            }
        }
    }

    // The whole page scrolls vertically and is padded clear of the status and navigation bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(page)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 12.dp)
    ) {
        // Tapping this row returns to the settings layer by setting vm.layer.
        Row(
            modifier = Modifier
                .clickable { vm.layer = Layer.SETTINGS }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = navy,
                modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            Text("Launcher settings", color = navy, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        Text("Wallpapers", color = navy, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold,
            fontFamily = montserrat, modifier = Modifier.padding(top = 6.dp, bottom = 4.dp))
        Text(
            "Drawn to fit this phone's screen exactly. The home screen and the lock screen can each have their own.",
            color = muted, fontSize = 13.5.sp, lineHeight = 19.sp,
            modifier = Modifier.padding(bottom = 14.dp))

        // The entries are split into rows of three, and only the last row can be shorter.
        DecimaWallpaper.entries.chunked(3).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { wall ->
                    Column(
                        modifier = Modifier.weight(1f).clickable(enabled = !busy) {
                            when {
                                // The PHOTO tile does not open the dialog here. The dialog opens
                                // only after a photo has loaded successfully in the picker
                                // callback.
                                wall == DecimaWallpaper.PHOTO ->
                                    picker.launch(PickVisualMediaRequest(
                                        ActivityResultContracts.PickVisualMedia.ImageOnly))
                                else -> choosing = wall
                            }
                        },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The tile's aspect ratio is width over height of the screen, for example
                        // 1080 / 2400 = 0.45, so it matches the thumbnail's proportions.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(screen.first / screen.second.toFloat())
                                .clip(RoundedCornerShape(14.dp))
                                .border(1.dp, line, RoundedCornerShape(14.dp))
                                .background(segment),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The thumbnail is null until the thumbs state has been produced, and
                            // until then the box shows only its segment background.
                            val img = thumbs[wall]
                            if (img != null)
                                Image(img, wall.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            // Box stacks its children in order, so this label is drawn on top of
                            // the gradient placeholder.
                            if (wall == DecimaWallpaper.PHOTO)
                                Text("Choose a photo", color = Color.White, fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                        }
                        Text(wall.title, color = navy, fontSize = 12.5.sp,
                            modifier = Modifier.padding(top = 5.dp))
                    }
                }
                // Spacers fill out a short last row. For example, a row with one tile gets two
                // spacers, so that tile still takes a third of the width.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }

        // This row is visible from the moment a target is tapped until the apply call returns.
        if (busy) {
            Row(
                modifier = Modifier.padding(bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = greenDark)
                Spacer(Modifier.width(10.dp))
                Text("Setting the wallpaper", color = muted, fontSize = 13.sp)
            }
        }

        // This card appears only when the manufacturer string matches "samsung", ignoring case.
        if (Build.MANUFACTURER.equals("samsung", ignoreCase = true)) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White)
                    .border(1.dp, line, RoundedCornerShape(16.dp))
                    .padding(16.dp),
            ) {
                Text("Always on display", color = navy, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold, fontFamily = montserrat)
                Spacer(Modifier.height(4.dp))
                Text(
                    "No app can set this one, but Samsung lets you choose a picture for it. " +
                        "Save the Decima mark to the Gallery, then in Settings open Lock screen, " +
                        "Always On Display, Clock style, and choose the picture option.",
                    color = muted, fontSize = 13.5.sp, lineHeight = 19.sp)
                Spacer(Modifier.height(10.dp))
                Text(
                    "Save the Decima image to the Gallery",
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(green)
                        .clickable {
                            scope.launch {
                                // saveMarkToGallery runs on IO, and its Boolean result chooses
                                // which toast is shown.
                                val saved = withContext(Dispatchers.IO) { walls.saveMarkToGallery() }
                                say(if (saved) "Saved to the Gallery" else "Couldn't save the image")
                            }
                        }
                        .padding(horizontal = 16.dp, vertical = 11.dp),
                    color = navy, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }

        // This link hands off to the system wallpaper picker through SystemActions, bypassing this
        // screen's own apply path.
        Text(
            "Use the phone's own picker instead",
            color = blue, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clickable { SystemActions.pickWallpaper(context) }
                .padding(vertical = 10.dp),
        )
    }

    // The dialog captures the current choosing value as wall, so wall stays valid even after
    // choosing is cleared.
    choosing?.let { wall ->
        AlertDialog(
            onDismissRequest = { choosing = null },
            confirmButton = { TextButton(onClick = { choosing = null }) { Lbl("Cancel") } },
            title = { Text("Use ${wall.title} on", fontSize = 18.sp, fontFamily = montserrat) },
            text = {
                Column {
                    // The dialog shows one clickable row per WallpaperTarget entry.
                    WallpaperTarget.entries.forEach { target ->
                        Text(target.title, color = navy, fontSize = 16.sp,
                            modifier = Modifier.fillMaxWidth()
                                .clickable {
                                    // The dialog is closed and busy is raised before the coroutine
                                    // starts, so the tiles are disabled immediately.
                                    choosing = null
                                    busy = true
                                    scope.launch {
                                        val done = withContext(Dispatchers.IO) {
                                            // A PHOTO choice reuses the bitmap that was already
                                            // loaded, while other walls are rendered at full
                                            // screen size. A null bitmap short-circuits the check
                                            // to false without calling apply.
                                            val bmp = if (wall == DecimaWallpaper.PHOTO) photo
                                                else walls.render(wall, screen.first, screen.second)
                                            bmp != null && walls.apply(bmp, target)
                                        }
                                        // busy is cleared only after the IO block returns, and
                                        // that happens whether apply succeeded or not.
                                        busy = false
                                        say(if (done) "Wallpaper set" else "Couldn't set the wallpaper")
                                    }
                                }
                                .padding(vertical = 12.dp))
                    }
                }
            },
        )
    }
}

/** A soft diagonal gradient picture of the given size. */
fun samplePhoto(w: Int, h: Int): Bitmap {
    // The bitmap is created as ARGB_8888 at exactly the requested size.
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val p = android.graphics.Paint()
    // The gradient runs from the top-left corner to the bottom-right corner. Passing null
    // positions spreads the three colours evenly, and CLAMP holds the end colours at the edges.
    p.shader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(),
        intArrayOf(0xFF7B8F6A.toInt(), 0xFFC9A86B.toInt(), 0xFF5F7D9B.toInt()), null,
        Shader.TileMode.CLAMP)
    // A single rectangle covers the whole bitmap, so every pixel takes the gradient.
    c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), p)
    return bmp
}

/** The photo picked so far, if any. */
fun currentPhoto(photo: MutableState<Bitmap?>): Bitmap? = photo.value

/**
 * This writes straight into the holder, so any composable reading it recomposes.
 */
fun updatePhoto(photo: MutableState<Bitmap?>, value: Bitmap?) { photo.value = value }

/**
 * The holder's type is non-null, so this can only set a wallpaper and never clear the choice.
 */
fun updateChoosing(choosing: MutableState<DecimaWallpaper>, value: DecimaWallpaper) { choosing.value = value }

/**
 * This writes the busy flag through the holder passed in.
 */
fun updateBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

/** A short toast, like the wallpaper screen's own. */
fun wallpaperScreenSay(context: Context, text: String) =
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

/** A dialog button's label. */
@Composable
fun Lbl(text: String) {
    // The label uses the same navy, semibold style as the tiles' text, at 14 sp.
    Text(text, color = navy, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}
