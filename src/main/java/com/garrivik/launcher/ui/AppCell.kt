/*
 * Draws launcher app tiles with their long-press menus, and lays tiles out in a grid. AppRows
 * splits a list into fixed-width rows of AppCell. Each AppCell records its window bounds after
 * layout, passes them to vm.launch on tap, and opens AppMenu on long press. AppMenu chooses
 * entries by the Place the tile is shown in and by the app's current home, dock and work
 * membership. Every entry goes through Item, which closes the menu before running its action.
 */
package com.garrivik.launcher.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garrivik.launcher.AppEntry
import com.garrivik.launcher.LauncherPrefs
import com.garrivik.launcher.LauncherViewModel

@Composable
fun AppCell(
    app: AppEntry, vm: LauncherViewModel, place: Place, onWallpaper: Boolean,
    modifier: Modifier = Modifier, showLabel: Boolean = true, iconSize: Dp = 54.dp,
) {
    // Keyed on app.key, so a cell reused for a different app starts with its menu closed instead
    // of inheriting the open flag.
    var menu by remember(app.key) { mutableStateOf(false) }
    // Stays null until the first layout pass, so a tap before that passes null bounds to launch.
    var bounds by remember { mutableStateOf<android.graphics.Rect?>(null) }
    val haptics = LocalHapticFeedback.current

    Box(modifier) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .onGloballyPositioned { c ->
                    val r = c.boundsInWindow()
                    // Float window coordinates are truncated toward zero by toInt, so a left edge
                    // of 10.7 becomes 10.
                    bounds = android.graphics.Rect(r.left.toInt(), r.top.toInt(), r.right.toInt(), r.bottom.toInt())
                }
                .combinedClickable(
                    onClick = { vm.launch(app.key, bounds) },
                    onLongClick = { haptics.performHapticFeedback(HapticFeedbackType.LongPress); menu = true },
                    onLongClickLabel = "Options",
                )
                .padding(vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AppIcon(vm, app, iconSize)
            if (showLabel) {
                Spacer(Modifier.height(5.dp))
                // White text with a shadow is used only over a dark wallpaper; in every other case
                // the label is navy with the default style.
                Text(
                    app.label, Modifier.padding(horizontal = 2.dp), textAlign = TextAlign.Center,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 12.sp,
                    color = if (onWallpaper && !vm.wallpaperLight) Color.White else navy,
                    style = if (onWallpaper && !vm.wallpaperLight) TextStyle(shadow = onWallpaperShadow) else TextStyle.Default,
                )
            }
        }
        // Sits in the same Box as the tile, so the dropdown is anchored to this cell.
        AppMenu(menu, { menu = false }, app, vm, place)
    }
}

@Composable
private fun AppMenu(open: Boolean, close: () -> Unit, app: AppEntry, vm: LauncherViewModel, place: Place) {
    DropdownMenu(open, close) {
        Text(app.label, Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            fontSize = 12.sp, color = muted, fontFamily = montserrat)
        // These membership flags are read only in the DRAWER branch.
        val inHome = vm.home.contains(app.key)
        val inDock = vm.dock.contains(app.key)

        when (place) {
            Place.HOME -> {
                // The offsets are -1 and +1, one step each way; how a move at either end of the
                // list is handled is left to the view model.
                Item("Move earlier", close) { vm.moveInHome(app.key, -1) }
                Item("Move later", close) { vm.moveInHome(app.key, 1) }
                Item("Remove from home", close) { vm.toggleHome(app.key) }
            }
            Place.DOCK -> {
                Item("Move left", close) { vm.moveInDock(app.key, -1) }
                Item("Move right", close) { vm.moveInDock(app.key, 1) }
                Item("Remove from dock", close) { vm.toggleDock(app.key) }
            }
            Place.DRAWER -> {
                // From the drawer, an app already on home can only be removed, so no limit check
                // is needed.
                if (inHome) Item("Remove from home", close) { vm.toggleHome(app.key) }
                else {
                    // The check uses >=, so once home holds HOME_LIMIT keys the entry reads "Home
                    // page is full" and is shown disabled, not hidden.
                    val full = vm.home.size >= LauncherPrefs.HOME_LIMIT
                    Item(if (full) "Home page is full" else "Add to home", close, enabled = !full) { vm.toggleHome(app.key) }
                }
                if (inDock) Item("Remove from dock", close) { vm.toggleDock(app.key) }
                else {
                    // Same rule as home: at DOCK_LIMIT keys the add entry stays visible but cannot
                    // be clicked.
                    val full = vm.dock.size >= LauncherPrefs.DOCK_LIMIT
                    Item(if (full) "Dock is full" else "Add to dock", close, enabled = !full) { vm.toggleDock(app.key) }
                }
            }
        }
        HorizontalDivider(color = line)
        // The label flips on current membership in workKeys, and one toggle call handles both
        // directions.
        Item(if (vm.workKeys.contains(app.key)) "Move to Personal" else "Move to Work", close) { vm.toggleWork(app.key) }
        Item("App info", close) { vm.repo.openAppInfo(app.key) }
        // System apps get no Uninstall entry.
        if (!vm.repo.isSystemApp(app.key)) Item("Uninstall", close) { vm.repo.uninstall(app.key) }
    }
}

@Composable
private fun Item(text: String, close: () -> Unit, enabled: Boolean = true, action: () -> Unit) {
    // close runs first, so the menu is dismissed even if the action opens another screen.
    DropdownMenuItem(text = { Text(text) }, onClick = { close(); action() }, enabled = enabled)
}

@Composable
fun AppRows(
    apps: List<AppEntry>, vm: LauncherViewModel, place: Place,
    onWallpaper: Boolean, columns: Int = 4,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        // With 10 apps and 4 columns, chunked yields rows of 4, 4 and 2. columns must be positive,
        // because chunked throws for zero or less.
        apps.chunked(columns).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top) {
                // Weight 1f on every cell splits the row width equally among the columns.
                row.forEach { AppCell(it, vm, place, onWallpaper, Modifier.weight(1f)) }
                // pad a short last row so cells keep the same width
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
