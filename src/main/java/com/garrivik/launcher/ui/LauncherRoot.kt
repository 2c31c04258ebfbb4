/*
 * Builds the launcher's root screen. The home screen is always drawn at the bottom, and the
 * drawer, settings, wallpaper and work screens are stacked above it as animated overlays. Each
 * overlay is visible only while `vm.layer` names it, and back always returns to the home layer
 * through `vm.goHome`. `LauncherRoot` turns the current layer into window blur or a static frosted
 * image, a haptic tick, toasts from relay messages and system-bar icon colours. `HomeScreen` draws
 * the greeting, date, optional estimates chip, product question or home cards, home apps and dock,
 * and turns vertical swipes into the drawer or the notification shade.
 */
package com.garrivik.launcher.ui

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.garrivik.launcher.AppCatalog
import com.garrivik.launcher.DecimaProduct
import com.garrivik.launcher.LauncherViewModel
import com.garrivik.launcher.Layer
import com.garrivik.launcher.SystemActions
import com.garrivik.launcher.estimates.QuoteStatus
import com.garrivik.launcher.ui.coming.HomeComing
import com.garrivik.launcher.ui.coming.PlannerRoot
import com.garrivik.launcher.ui.coming.QuickActions
import com.garrivik.launcher.ui.estimates.EstimatesRoot
import com.garrivik.launcher.ui.shops.ShopsRoot
import com.garrivik.launcher.ui.shops.ShopsToday
import com.garrivik.launcher.ui.site.ContractsRoot
import com.garrivik.launcher.ui.site.HomeContractCards
import com.garrivik.launcher.ui.site.SiteRoot
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Formats the date as the full weekday name, the day number without padding and the full month
 * name. `Locale.UK` keeps the names in English whatever the device locale is.
 */
private val DATE = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.UK)

/**
 * Stacks the home screen and every overlay in one full-screen `Box`, then syncs window-level
 * effects (blur, haptics, toasts, bar icon colours) through keyed `LaunchedEffect`s that rerun
 * only when their keys change.
 */
@Composable
fun LauncherRoot(vm: LauncherViewModel) {
    // Any back press lands at home.
    BackHandler(enabled = true) { vm.goHome() }

    // Chooses between the two glass modes: live window blur through `Glass.apply`, or a static
    // frosted copy drawn as an image.
    val blurring = rememberBlurAvailable()
    // Drives the glass progress animation and the haptic tick, and decides whether the drawer
    // overlay is shown.
    val drawerActive = vm.layer == Layer.DRAWER

    // Progress of the glass + fade. Animates 0→1 as the drawer opens.
    val progress by animateFloatAsState(
        targetValue = if (drawerActive) 1f else 0f,
        animationSpec = tween(320),
        label = "glass",
    )

    // The host view supplies both the `Activity` used for window blur and the insets controller
    // used for system-bar icon colours.
    val view = LocalView.current
    // Dark system-bar icons on a light wallpaper and on the full-screen layers.
    val workLayer = vm.layer == Layer.ESTIMATES || vm.layer == Layer.PLANNER ||
        vm.layer == Layer.SHOPS || vm.layer == Layer.SITE ||
        vm.layer == Layer.CONTRACTS
    // `true` here later sets `isAppearanceLightStatusBars`, which asks for dark icons. On a dark
    // wallpaper with the home layer showing, both flags are false, so the icons stay white.
    val darkStatus = vm.wallpaperLight || vm.layer == Layer.SETTINGS ||
        vm.layer == Layer.WALLPAPERS || workLayer
    // The navigation bar goes dark one case more often than the status bar. With the drawer open
    // over a dark wallpaper, `darkNav` is true while `darkStatus` stays false.
    val darkNav = (vm.layer == Layer.DRAWER) || darkStatus

    // Re-blur only when the wallpaper actually changes — the open/close
    // animation just fades between two static captures, so it stays smooth.
    val ctx = LocalContext.current
    // Without live blur, a static blurred copy of the wallpaper stands in.
    val glass = remember(vm.wallpaperColor, blurring) {
        // The frosted copy is loaded only when live blur is unavailable. It is reloaded when the
        // wallpaper colour or blur support changes, not on every frame of the open or close
        // animation.
        if (blurring) null else GlassCopy.load(ctx)
    }

    // Apply the window blur as the drawer animates.
    LaunchedEffect(progress, blurring) {
        (view.context as? Activity)?.let { Glass.apply(it, progress, blurring) }
    }

    // Haptic tick when the drawer opens, so the gesture feels confirmed.
    val haptics = LocalHapticFeedback.current
    // Keyed on `drawerActive`, so the effect runs on every change, but the check means the tick
    // fires only when the drawer opens, not when it closes.
    LaunchedEffect(drawerActive) {
        if (drawerActive) haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    }

    // Children draw in declaration order, so each later overlay sits above the home screen and the
    // glass image.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        HomeScreen(vm)

        // Frosted wallpaper that fades in over the home screen.
        if (glass != null && progress > 0f) {
            // The image's alpha follows `progress`, so the frosting fades in with the drawer. It
            // is removed from composition once `progress` returns to exactly 0 after closing.
            Image(
                bitmap = glass,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = progress },
                contentScale = ContentScale.Crop,
                filterQuality = FilterQuality.High,
            )
        }

        // The drawer enters and leaves sliding by a third of its own height, a longer travel than
        // the quarter used by the other overlays.
        AnimatedVisibility(
            visible = drawerActive,
            enter = slideInVertically { it / 3 } + fadeIn(),
            exit = slideOutVertically { it / 3 } + fadeOut(),
        ) {
            // Tells the drawer whether any glass backdrop exists, either live blur or a loaded
            // static copy.
            Drawer(vm, blurring || glass != null)
        }

        // `vm.layer` holds a single value, so at most one of the overlays below is visible at a
        // time, though an exit and an enter animation can overlap during a switch.
        AnimatedVisibility(
            visible = vm.layer == Layer.SETTINGS,
            enter = slideInVertically { it / 4 } + fadeIn(),
            exit = slideOutVertically { it / 4 } + fadeOut(),
        ) { SettingsScreen(vm) }

        AnimatedVisibility(
            visible = vm.layer == Layer.WALLPAPERS,
            enter = slideInVertically { it / 4 } + fadeIn(),
            exit = slideOutVertically { it / 4 } + fadeOut(),
        ) { WallpaperScreen(vm) }

        AnimatedVisibility(
            visible = vm.layer == Layer.ESTIMATES,
            enter = slideInVertically { it / 4 } + fadeIn(),
            exit = slideOutVertically { it / 4 } + fadeOut(),
        ) { EstimatesRoot(vm) }

        AnimatedVisibility(
            visible = vm.layer == Layer.PLANNER,
            enter = slideInVertically { it / 4 } + fadeIn(),
            exit = slideOutVertically { it / 4 } + fadeOut(),
        ) { PlannerRoot(vm) }

        AnimatedVisibility(
            visible = vm.layer == Layer.SHOPS,
            enter = slideInVertically { it / 4 } + fadeIn(),
            exit = slideOutVertically { it / 4 } + fadeOut(),
        ) { ShopsRoot(vm) }

        AnimatedVisibility(
            visible = vm.layer == Layer.SITE,
            enter = slideInVertically { it / 4 } + fadeIn(),
            exit = slideOutVertically { it / 4 } + fadeOut(),
        ) { SiteRoot(vm) }

        AnimatedVisibility(
            visible = vm.layer == Layer.CONTRACTS,
            enter = slideInVertically { it / 4 } + fadeIn(),
            exit = slideOutVertically { it / 4 } + fadeOut(),
        ) { ContractsRoot(vm) }
    }

    // Show relay messages as a toast, then clear them.
    LaunchedEffect(vm.relay.message) {
        // After a message is shown, the effect's key becomes null. A later message reads as a new
        // key even if its text matches the last one, so it is shown again.
        vm.relay.message?.let {
            Toast.makeText(ctx, it, Toast.LENGTH_LONG).show()
            // Clearing the message stops the same toast from reappearing when this effect restarts
            // with the same non-null key.
            vm.relay.message = null
        }
    }

    // Match the system-bar icon colours to the visible screen.
    LaunchedEffect(darkStatus, darkNav) {
        (view.context as? Activity)?.let { act ->
            act.window?.let { window ->
                val c = WindowCompat.getInsetsController(window, view)
                // The value is written only when the flags change, because the effect is keyed on
                // `darkStatus` and `darkNav`.
                c.isAppearanceLightStatusBars = darkStatus
                c.isAppearanceLightNavigationBars = darkNav
            }
        }
    }
}

/**
 * Draws the home layer. It holds its own clock and menu state, while layer changes and product
 * choices are written back to the view model.
 */
@Composable
private fun HomeScreen(vm: LauncherViewModel) {
    val ctx = LocalContext.current
    val density = LocalDensity.current
    // The swipe distance needed to trigger an action. At density 3, 56dp becomes 168 px.
    val threshold = with(density) { 56.dp.toPx() }
    var now by remember { mutableStateOf(LocalDateTime.now()) }
    var menu by remember { mutableStateOf(false) }

    // The clock ticks exactly on minute boundaries. If `currentTimeMillis % 60000` is 45000, the
    // loop waits 15000 ms, updates `now` on the minute, then waits a full minute. The loop ends
    // when the home screen leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            now = LocalDateTime.now()
            delay(60_000 - (System.currentTimeMillis() % 60_000))
        }
    }

    // On a light wallpaper the text turns navy; on a dark one it stays white
    // with a shadow.
    val light = vm.wallpaperLight
    // Navy text without a shadow on light wallpapers, and white text with `onWallpaperShadow` on
    // dark ones. The greeting, date and hints all share these two values.
    val txt = if (light) navy else Color.White
    val shadow = if (light) TextStyle.Default else TextStyle(shadow = onWallpaperShadow)

    Column(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Upward drags add negative amounts, so at density 3 a 200 px upward swipe ends at
                // -200, which is below -168, and opens the drawer. A downward swipe past 168 px
                // expands notifications. Anything in between does nothing.
                var accum = 0f
                detectVerticalDragGestures(
                    onDragStart = { accum = 0f },
                    onDragEnd = {
                        when {
                            accum < -threshold -> vm.layer = Layer.DRAWER
                            accum > threshold -> SystemActions.expandNotifications(ctx)
                        }
                    },
                    onVerticalDrag = { _, drag -> accum += drag },
                )
            }
            // Long-press anywhere on the wallpaper opens the home menu.
            .pointerInput(Unit) {
                // This sits in a separate `pointerInput` from the drag detector, so a long press
                // and a vertical swipe are recognised independently.
                detectTapGestures(onLongPress = { menu = true })
            }
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Breathing room so the greeting isn't flush against the status bar.
        Spacer(Modifier.height(18.dp))
        // Greeting, with the hidden home-screen menu anchored beneath it.
        Box(contentAlignment = Alignment.TopStart) {
            Column {
                // The greeting text comes from the current hour. The name is appended after a
                // comma only when it is not blank.
                Text(
                    text = AppCatalog.greeting(now.hour) +
                        if (vm.name.isNotBlank()) ", ${vm.name}" else "",
                    color = txt,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = montserrat,
                    lineHeight = 31.sp,
                    style = shadow,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    now.format(DATE),
                    color = txt.copy(alpha = 0.85f),
                    fontSize = 15.sp,
                    style = shadow,
                )
                // The estimates chip appears only for POS users. Tapping it switches to the
                // estimates layer.
                if (vm.usesPos) {
                    Spacer(Modifier.height(12.dp))
                    // Only quotes whose status is exactly `OPEN` are counted. The list is
                    // rescanned on each recomposition.
                    val open = vm.estimates.quotes.count { it.status == QuoteStatus.OPEN }
                    Row(
                        Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(if (light) navy else Color.White.copy(alpha = 0.16f))
                            .clickable { vm.layer = Layer.ESTIMATES }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Estimates", color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                        // The count is added only when at least one quote is open, so zero shows
                        // just the label.
                        if (open > 0) Text("  $open open", color = green, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // Anchored inside the greeting's `Box`, so the menu opens below the greeting rather
            // than where the long press happened.
            DropdownMenu(
                expanded = menu,
                onDismissRequest = { menu = false },
            ) {
                DropdownMenuItem(
                    text = { Text("Settings") },
                    onClick = { menu = false; vm.layer = Layer.SETTINGS },
                )
                DropdownMenuItem(
                    text = { Text("Change wallpaper") },
                    onClick = { menu = false; SystemActions.pickWallpaper(ctx) },
                )
                // This item is offered only while another app is the default home. The check runs
                // again on every recomposition.
                if (!SystemActions.isDefaultHome(ctx)) {
                    DropdownMenuItem(
                        text = { Text("Set as default home app") },
                        onClick = { menu = false; SystemActions.chooseHomeApp(ctx) },
                    )
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        // Product multi-select, shown until the products are chosen.
        val hasProducts = vm.products != null
        // A null product set means the question hasn't been answered. `picked` lives only while
        // the question is shown, starts empty, and Done passes whatever is selected to
        // `vm.chooseProducts`, even an empty set.
        if (!hasProducts) {
            var picked by remember { mutableStateOf<Set<DecimaProduct>>(emptySet()) }
            ProductsQuestion(
                chosen = picked,
                onToggle = { p -> picked = if (p in picked) picked - p else picked + p },
                onDone = { vm.chooseProducts(picked) },
            )
        } else {
            // Contract cards and today's shops need both POS use and at least one shop from the
            // relay. Otherwise only the upcoming section is shown.
            if (vm.usesPos && vm.relay.shops.isNotEmpty()) {
                HomeContractCards(vm)
                ShopsToday(vm)
                Spacer(Modifier.height(10.dp))
            }
            HomeComing(vm)
        }
        Spacer(Modifier.height(10.dp))
        QuickActions(vm, light)

        // Home apps anchor to the bottom of the screen, so pinning one
        // doesn't shove the rest of the layout around.
        Spacer(Modifier.weight(1f))
        // `vm.home` is resolved into app entries through `byKey`.
        val homeApps = vm.byKey(vm.home)
        // Waiting for `vm.loaded` keeps the empty-home hint from flashing while the app list is
        // still loading.
        if (vm.loaded && homeApps.isEmpty()) {
            Text(
                "Long press any app in the app list to add it here.",
                color = txt.copy(alpha = 0.8f),
                fontSize = 13.sp,
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                textAlign = TextAlign.Center,
                style = shadow,
            )
        }
        // `onWallpaper = true` tells the rows they are drawn directly over the wallpaper.
        AppRows(homeApps, vm, Place.HOME, onWallpaper = true)
        Spacer(Modifier.height(10.dp))
        // Tappable hint that opens the drawer.
        Text(
            "Swipe up for apps",
            color = txt.copy(alpha = 0.65f),
            fontSize = 11.sp,
            style = shadow,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().clickable { vm.layer = Layer.DRAWER }.padding(vertical = 6.dp),
        )

        // Dock of pinned apps.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(26.dp))
                .background(if (light) navy.copy(alpha = 0.08f) else Color.White.copy(alpha = 0.14f))
                .border(1.dp, if (light) navy.copy(alpha = 0.1f) else Color.White.copy(alpha = 0.22f), RoundedCornerShape(26.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `vm.dock` is resolved into app entries through `byKey`. With no dock apps, the row
            // shows a hint instead.
            val dockApps = vm.byKey(vm.dock)
            if (dockApps.isEmpty()) {
                Text(
                    "Long press an app in the app list and choose Add to dock",
                    color = txt.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(14.dp),
                )
            }
            // Each dock cell gets `weight(1f)`, so the apps share the row's width equally; four
            // apps each take a quarter.
            dockApps.forEach { app ->
                AppCell(app, vm, Place.DOCK, true, Modifier.weight(1f), false)
            }
        }
        // Bottom margin between the dock and the navigation-bar padding.
        Spacer(Modifier.height(10.dp))
    }
}
