/*
 * Compose pieces shared by the site screens: rows, dialogs and chips for picking values, step
 * tabs, a camera photo strip, a signature pad, and helpers for dates and toasts. Most of them hold
 * no value of their own. The caller passes in the current choice and gets the new one back through
 * a callback, so the state lives in the calling screen. The photo strip keeps a busy flag and a
 * cache file that the camera writes into, then hands a shrunk Photo to onAdd. The signature pad
 * writes its strokes straight into the Drawn object the caller owns.
 */
package com.garrivik.launcher.ui.site

import android.Manifest
import android.app.DatePickerDialog
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.garrivik.launcher.site.MAX_PHOTOS
import com.garrivik.launcher.site.Photo
import com.garrivik.launcher.site.PhotoShrink
import com.garrivik.launcher.ui.blue
import com.garrivik.launcher.ui.danger
import com.garrivik.launcher.ui.green
import com.garrivik.launcher.ui.greenDark
import com.garrivik.launcher.ui.line
import com.garrivik.launcher.ui.muted
import com.garrivik.launcher.ui.navy
import com.garrivik.launcher.ui.page
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.launch

// Shared building blocks for the site screens.

/** The fuel levels offered as chips. */
internal val FUEL = listOf("Empty", "1/4", "1/2", "3/4", "Full")

/**
 * A tappable row: what it opens and a line under it. [done] marks it, in green, as having
 * something waiting on it.
 */
@Composable
internal fun Action(title: String, sub: String, done: Boolean = false, onClick: () -> Unit) {
    // The border and the subtitle both switch to the green palette when done is true, so the row
    // reads as finished at a glance; the chevron stays blue either way.
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(RoundedCornerShape(12.dp))
            .border(1.dp, if (done) green else line, RoundedCornerShape(12.dp))
            .background(page).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width left after the chevron, which pushes the
        // chevron to the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = navy, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(sub, color = if (done) greenDark else muted, fontSize = 12.sp)
        }
        Text("›", color = blue, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

/** A labelled row showing the chosen value, or a hint, that calls onClick when tapped. */
@Composable
internal fun PickRow(label: String, value: String?, hint: String = "Choose", onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        Text(label, color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 4.dp))
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).border(1.dp, line, RoundedCornerShape(10.dp))
                .background(page).clickable(onClick = onClick).padding(11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null value falls back to the hint, faded to 70% alpha so it reads as unset.
            Text(value ?: hint, color = if (value != null) navy else muted.copy(alpha = 0.7f), fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text("Change", color = blue, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** A single-choice list, scrolling if it must, with the empty state said plainly. */
@Composable
internal fun PickDialog(title: String, options: List<Pair<String, String>>, none: String? = null, onPick: (String?) -> Unit, onClose: () -> Unit) {
    // Tapping outside the dialog and tapping Cancel both call onClose, while picking a row only
    // calls onPick. The dialog stays on screen until the caller stops composing it, so the caller
    // must hide it after a pick.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Cancel") } },
        title = { Text(title, color = navy, fontSize = 17.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                // When none is given, an extra first row lets the user clear the choice; it
                // reports null through onPick rather than a key.
                if (none != null) {
                    Text(none, color = muted, fontSize = 15.sp, modifier = Modifier.fillMaxWidth().clickable { onPick(null) }.padding(vertical = 11.dp))
                }
                // The empty-list message can appear together with the none row, so clearing stays
                // possible even when there is nothing to pick.
                if (options.isEmpty()) {
                    Text(
                        "Nothing to choose from yet. It comes from the till with its next round.",
                        color = muted,
                        fontSize = 13.sp,
                    )
                }
                // Each pair is a key and a label: the label is shown and the key is passed to
                // onPick, so ("s7", "Bay 7") shows Bay 7 and reports s7.
                options.forEach { (key, label) ->
                    Text(label, color = navy, fontSize = 15.sp, modifier = Modifier.fillMaxWidth().clickable { onPick(key) }.padding(vertical = 11.dp))
                }
            }
        },
    )
}

/** A handful of options laid out as chips in a scrolling row. */
@Composable
internal fun Choices(options: List<Pair<String, String>>, chosen: String?, onChoose: (String) -> Unit) {
    // The row scrolls sideways, so any number of chips stays on one line instead of wrapping.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // A chip is active when its key equals chosen, and a null chosen matches no chip. Tapping
        // the active chip calls onChoose again with the same key rather than clearing it.
        options.forEach { (key, label) ->
            val active = key == chosen
            Text(
                label,
                color = navy,
                fontSize = 13.sp,
                fontWeight = if (active) FontWeight.Bold else FontWeight.SemiBold,
                modifier = Modifier.clip(RoundedCornerShape(20.dp))
                    .background(if (active) green else Color.White)
                    .border(1.dp, if (active) green else line, RoundedCornerShape(20.dp))
                    .clickable { onChoose(key) }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
            )
        }
    }
}

/**
 * A row of step tabs: the current one highlighted, earlier ones marked done and tappable to go
 * back to.
 */
@Composable
internal fun Steps(names: List<String>, at: Int, onStep: (Int) -> Unit) {
    // Steps only reports taps; the caller owns at and must move it in onStep.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        names.forEachIndexed { i, name ->
            val active = i == at
            // Only tabs before at are clickable, so the user can go back but never jump ahead.
            // With at = 2, tabs 0 and 1 go back, tab 2 is highlighted and later tabs do nothing.
            // An at past the end marks every tab done and none active.
            val done = i < at
            // weight(1f) splits the row width equally among the tabs, whatever the length of their
            // text.
            Text(
                name,
                color = if (active) Color.White else navy,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(when { active -> navy; done -> green.copy(alpha = 0.35f); else -> Color.White })
                    .border(1.dp, if (active) navy else line, RoundedCornerShape(10.dp))
                    .clickable(enabled = i < at) { onStep(i) }
                    .padding(vertical = 8.dp),
            )
        }
    }
}

/**
 * The photos added to a note, up to four, each taken off again with a tap. The camera is the only
 * source, and each picture is made smaller before it is added.
 */
@Composable
internal fun PhotoStrip(photos: List<Photo>, onAdd: (Photo) -> Unit, onRemove: (Photo) -> Unit, caption: String? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // working stops a second shot from starting while a picture is being shrunk, and swaps the add
    // button's text for a progress note.
    var working by remember { mutableStateOf(false) }

    // The one file the camera writes to, shared with it through the FileProvider.
    val shot = remember { File(context.cacheDir, "camera").apply { mkdirs() }.resolve("site-photo.jpg") }
    // TakePicture writes to the uri given to launch and reports only whether a picture was saved,
    // so a false result leaves nothing to process.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (!taken) return@rememberLauncherForActivityResult
        working = true
        // The shrink runs in the composition's coroutine scope, which is cancelled if the strip
        // leaves composition.
        scope.launch {
            // Any throwable while shrinking becomes null. The shared shot file is deleted in every
            // case, so the next picture starts from a fresh file.
            val photo = try {
                // The strip's caption goes into each photo it makes.
                PhotoShrink.fileToPhoto(shot, context.filesDir, caption)
            } catch (e: Throwable) {
                null
            } finally {
                shot.delete()
            }
            working = false
            // Only a successful shrink reaches onAdd. The strip keeps no list of its own, so the
            // photo appears only once the caller adds it to photos.
            if (photo != null) onAdd(photo) else say(context, "That photo could not be kept. Take it again.")
        }
    }

    // getUriForFile resolves the cache file through the provider whose authority is the package
    // name plus ".files". Launching is wrapped so that a failure to start the camera shows a
    // toast.
    val open = {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", shot)
        runCatching { camera.launch(uri) }.onFailure { say(context, "The camera could not be opened.") }
    }

    // The camera permission, asked for when it is not granted yet.
    val permitted = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) open() else say(context, "Photos need the camera. Allow it in the phone's settings for Decima Launcher.")
    }

    // The thumbnails and the add button share one row that scrolls sideways.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each thumbnail is decoded once for each photo's data and then remembered, so
        // recomposition does not decode it again.
        photos.forEach { photo ->
            val bitmap = remember(photo.data) {
                // A null result from thumbnail leaves only the grey tile, which can still be
                // tapped to remove the photo.
                PhotoShrink.thumbnail(photo.data)?.asImageBitmap()
            }
            // The whole tile is the remove target, and there is no confirmation: one tap calls
            // onRemove.
            Box(
                Modifier.size(72.dp).clip(RoundedCornerShape(10.dp)).background(line).clickable { onRemove(photo) },
                contentAlignment = Alignment.TopStart,
            ) {
                if (bitmap != null) {
                    Image(bitmap, contentDescription = "Photo, tap to remove", modifier = Modifier.size(72.dp), contentScale = ContentScale.Crop)
                }
            }
        }
        // The add button disappears once the count reaches MAX_PHOTOS, so the strip never offers
        // to add more than that.
        if (photos.size < MAX_PHOTOS) {
            Text(
                if (working) "Making it smaller" else "+ Photo",
                color = blue,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).border(1.dp, line, RoundedCornerShape(10.dp))
                    .background(Color.White)
                    .clickable(enabled = !working) {
                        // With the permission granted, the camera opens at once. Otherwise the
                        // request callback opens it after the user allows it, or shows a toast if
                        // they refuse.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            open()
                        } else {
                            permitted.launch(Manifest.permission.CAMERA)
                        }
                    }
                    .padding(horizontal = 14.dp, vertical = 24.dp),
            )
        }
    }
    if (photos.isNotEmpty()) {
        Text("Tap a photo to take it off the note.", color = muted, fontSize = 11.5.sp)
    }
}

/** A finger-drawn signature, kept as strokes in [drawn]. */
@Composable
internal fun SignaturePad(drawn: Drawn) {
    // The strokes live in drawn, which the caller owns, so they stay as long as the caller keeps
    // that object.
    Column {
        // The pad is 2.5 times as wide as it is tall, and its measured pixel size is stored on
        // drawn whenever it changes.
        Box(
            Modifier.fillMaxWidth().aspectRatio(2.5f).clip(RoundedCornerShape(12.dp))
                .background(Color.White).border(1.dp, line, RoundedCornerShape(12.dp))
                .onSizeChanged { drawn.size = it }
                .pointerInput(Unit) {
                    // The Unit key keeps one gesture detector for the pad's whole life, so it
                    // keeps writing to the drawn object from the first composition, and callers
                    // must pass the same object each time. A drag builds the stroke in progress
                    // point by point in pad pixels. On drag end the stroke moves into strokes only
                    // if it has more than one point, so a bare touch adds nothing. A cancelled
                    // drag is dropped.
                    detectDragGestures(
                        onDragStart = { drawn.current = listOf(it) },
                        onDrag = { change, _ ->
                            change.consume()
                            drawn.current = drawn.current + change.position
                        },
                        onDragEnd = {
                            if (drawn.current.size > 1) drawn.strokes.add(drawn.current)
                            drawn.current = emptyList()
                        },
                        onDragCancel = { drawn.current = emptyList() },
                    )
                },
        ) {
            // drawn.empty controls both this placeholder and the clear link below.
            if (drawn.empty) {
                Text("Sign here", color = muted.copy(alpha = 0.6f), fontSize = 14.sp, modifier = Modifier.align(Alignment.Center))
            }
            // The stroke in progress is drawn with the finished ones so the line follows the
            // finger live. Single-point strokes are skipped because a path needs at least two
            // points.
            Canvas(Modifier.matchParentSize()) {
                (drawn.strokes + listOf(drawn.current)).forEach { stroke ->
                    if (stroke.size > 1) {
                        // Each stroke becomes one polyline: a move to its first point, then
                        // straight segments to each later point.
                        val path = Path().apply {
                            moveTo(stroke[0].x, stroke[0].y)
                            stroke.drop(1).forEach { lineTo(it.x, it.y) }
                        }
                        // The 3dp width is converted to pixels at draw time, so the line has the
                        // same thickness on any screen density.
                        drawPath(path, color = navy, style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                    }
                }
            }
        }
        // The clear link shows only once there is something to clear.
        if (!drawn.empty) {
            Text(
                "Clear the signature",
                color = blue,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 6.dp).clickable { drawn.clear() },
            )
        }
    }
}

/** Open the device's own date picker, so the date is chosen rather than typed. */
internal fun pickDate(context: Context, current: String?, onPick: (String) -> Unit) {
    // A null value, or one that does not parse as an ISO date such as "12/03", seeds the picker
    // with today's date.
    val seed = current?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: LocalDate.now()
    // DatePickerDialog numbers months 0 to 11 while LocalDate uses 1 to 12, hence the -1 going in
    // and the +1 coming out. Picking the fifth of March arrives as m = 2 and leaves as a
    // yyyy-03-05 string.
    DatePickerDialog(
        context,
        { _, y, m, d -> onPick(LocalDate.of(y, m + 1, d).toString()) },
        seed.year,
        seed.monthValue - 1,
        seed.dayOfMonth,
    ).show()
}

/**
 * Every message shown to the user from this file goes through here as a long toast.
 */
internal fun say(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_LONG).show()
