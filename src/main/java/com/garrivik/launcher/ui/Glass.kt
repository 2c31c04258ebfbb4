package com.garrivik.launcher.ui

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import java.util.function.Consumer

// Frosted-glass surfaces. On Android 12+ the window behind can be blurred, and
// the surface is then a translucent white wash; without blur it falls back to a
// near-opaque page colour.
object Glass {
    // The white wash.
    private const val WASH = 0.58f
    // Drawer backdrop blur radius.
    const val BLUR = 80

    // Backdrop scrim laid over the blur, or a near-opaque page colour when
    // there's no blur.
    fun veil(blurring: Boolean): Color =
        if (blurring) Color.White.copy(alpha = WASH) else page.copy(alpha = 0.96f)

    // The surface itself — frosted when blurring, opaque white otherwise.
    fun pane(blurring: Boolean): Color =
        if (blurring) Color.White.copy(alpha = 0.7f) else Color.White

    // Its edge.
    fun edge(blurring: Boolean): Color = if (blurring) Color.White.copy(alpha = 0.85f) else line

    // Ask the system to blur the window behind this activity, at `progress` (0..1).
    // A no-op below Android 12.
    fun apply(activity: Activity, progress: Float, blurring: Boolean) {
        // Any failure from the window call is swallowed, so a blur request never crashes the
        // caller; the drawer just stays unblurred.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Radius scales linearly with progress, e.g. progress 0.5 gives 40; not blurring
                // always sets 0 so an earlier blur is cleared.
                activity.window.setBackgroundBlurRadius(if (blurring) (BLUR * progress).toInt() else 0)
            }
        } catch (_: Throwable) { }
    }
}

// Whether the system is actually blurring our window. Only true on API 31+ and
// while cross-window blur is enabled.
@Composable
fun rememberBlurAvailable(): Boolean {
    val context = LocalView.current.context
    // A context that isn't an Activity leaves wm null and the result stays false.
    val activity = context as? Activity
    var available by remember { mutableStateOf(false) }
    // Keyed on the activity so the listener is moved if the activity changes and removed on
    // leaving composition.
    DisposableEffect(activity) {
        val wm = activity?.getSystemService(WindowManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && wm != null) {
            // Seeded from the current setting before listening, since the listener only reports
            // later changes.
            available = wm.isCrossWindowBlurEnabled
            val listener = Consumer<Boolean> { available = it }
            wm.addCrossWindowBlurEnabledListener(listener)
            onDispose { wm.removeCrossWindowBlurEnabledListener(listener) }
        } else onDispose {}
    }
    return available
}
