@file:JvmName("GlassKt")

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
import androidx.compose.ui.platform.LocalView
import java.util.function.Consumer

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
