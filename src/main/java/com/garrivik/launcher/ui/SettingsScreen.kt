/*
 * Builds the launcher's settings page as one scrolling column of cards, each framed by the private
 * Card helper with a title, an explanatory sentence and a control. Every control reads from and
 * writes back to the LauncherViewModel: the name is saved on each keystroke, product taps pass a
 * whole new set, icon rows select a style, and the back row and wallpaper button change what the
 * launcher shows. The linked-shops card appears only when vm.usesPos is true; it drives vm.relay
 * and starts a barcode scan whose decoded text goes to relay.link. Button is a styled clickable
 * Text used for every action on the page.
 */
package com.garrivik.launcher.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.BuildConfig
import com.garrivik.launcher.GlyphCatalog
import com.garrivik.launcher.IconStyle
import com.garrivik.launcher.Layer
import com.garrivik.launcher.LauncherViewModel
import com.garrivik.launcher.SystemActions
import com.garrivik.launcher.ui.estimates.scanOptions
import com.garrivik.launcher.ui.estimates.shortDate
import com.journeyapps.barcodescanner.ScanContract

/** Decima Launcher settings. */
@Composable
fun SettingsScreen(vm: LauncherViewModel) {
    // The context is needed by SystemActions, both to check whether this app is the default home
    // and to open the chooser.
    val context = LocalContext.current
    // Local copy of the name, seeded once from vm.name. Because remember has no key, a later
    // change to vm.name does not overwrite what the field shows while this screen stays composed.
    var name by remember { mutableStateOf(vm.name) }

    // The background is applied before the bar insets, so the page colour also fills the area
    // under the status and navigation bars. The padding comes after verticalScroll, so it sits
    // inside the scrolled content and scrolls with it.
    Column(
        Modifier.fillMaxSize().background(page).statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // The whole row is the tap target, so both the arrow and the word return to the home page
        // through vm.goHome.
        Row(
            Modifier.clickable { vm.goHome() }.padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", Modifier.size(20.dp),
                tint = navy)
            Spacer(Modifier.width(8.dp))
            Text("Home", color = navy, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(
            "Launcher settings",
            modifier = Modifier.padding(top = 6.dp, bottom = 16.dp),
            color = navy, fontSize = 24.sp,
            fontWeight = FontWeight.ExtraBold, fontFamily = montserrat,
        )

        // Name shown in the home-screen greeting. Saved as the user types.
        Card("Your name", "Used in the greeting on the home page.") {
            // Input is cut to 30 characters before it is stored, so pasting a 40-character name
            // keeps the first 30. Every accepted change calls saveName at once; there is no
            // separate save step.
            BasicTextField(
                value = name,
                onValueChange = {
                    name = it.take(30)
                    vm.saveName(name)
                },
                textStyle = TextStyle(color = navy, fontSize = 16.sp),
                singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                cursorBrush = SolidColor(blue),
                decorationBox = { inner ->
                    Box(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                            .background(page).padding(horizontal = 12.dp, vertical = 11.dp),
                    ) { inner() }
                },
            )
        }

        // Default launcher: the one control that decides whether this launcher
        // is the home screen at all.
        val isDefault = SystemActions.isDefaultHome(context)
        // Both the sentence and the button label follow isDefault, which is read on each
        // recomposition. The button is green only while this launcher is not yet the home screen.
        Card(
            "Home screen",
            if (isDefault) "Decima Launcher is your home screen. To go back to the phone's own, choose it in the same place."
            else "Decima Launcher is installed but not yet your home screen.",
        ) {
            Button(
                if (isDefault) "Open home screen settings" else "Make Decima Launcher the home screen",
                green = !isDefault,
            ) { SystemActions.chooseHomeApp(context) }
        }

        Card(
            "Wallpapers",
            "The five Decima wallpapers, or your own photo under a navy veil, for the home screen, the lock screen or both.",
        ) {
            Button("Choose a wallpaper", green = true) {
                // This does not start a new screen. Assigning vm.layer switches the launcher to
                // its wallpaper layer.
                vm.layer = Layer.WALLPAPERS
            }
        }

        // The Decima products this phone runs; tapping one adds it to or
        // removes it from the chosen set.
        Card(
            "Your Decima products",
            "What the launcher shows follows from these, and can be changed any time. " +
                "Both for a shop and a practice; neither for a plain launcher.",
        ) {
            // A null product set is treated as empty, so the first tap yields a set holding just
            // that product.
            val held = vm.products ?: emptySet()
            // Tapping toggles one product. With held = {A}, tapping A passes an empty set and
            // tapping B passes {A, B}. The full new set is always handed to chooseProducts.
            ProductRows(held) { p -> vm.chooseProducts(if (p in held) held - p else held + p) }
        }

        // Shops this phone is linked to, and the control that links another.
        // Only offered when the phone uses the till.
        if (vm.usesPos) {
            // Scans the link code shown at the till and hands it to the relay.
            val scanner = rememberLauncherForActivityResult(
                contract = ScanContract(),
                onResult = { vm.relay.link(it.contents) },
            )
            // The scanner above is registered inside the usesPos branch, so the card and its
            // result callback exist only while the phone uses the till. The scan's decoded text
            // goes straight to relay.link.
            Card(
                "Linked shops",
                "A shop linked here sends its figures every 15 minutes and keeps the business profile " +
                    "current, and estimates go to its till through the Decima relay, sealed so only " +
                    "that till can read them. Link at the till: Settings, Phones and pulse, Link a phone.",
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One row per shop, in the order relay.shops holds them, each with its own
                    // Forget action.
                    vm.relay.shops.forEach { shop ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(shop.name, color = navy, fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold)
                                // The linked time is shown through shortDate, which formats
                                // shop.linkedAt.
                                Text("Linked " + shortDate(shop.linkedAt), color = muted, fontSize = 12.sp)
                            }
                            // Forget passes this shop to relay.forget. The note shown at the
                            // bottom of the card tells the user this does not unlink the phone at
                            // the till.
                            Text(
                                "Forget",
                                Modifier.clip(RoundedCornerShape(8.dp))
                                    .clickable { vm.relay.forget(shop) }
                                    .padding(horizontal = 8.dp, vertical = 8.dp),
                                color = danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    // The busy note and the problem text are checked separately, so both can show
                    // at once.
                    if (vm.relay.busy) {
                        Text("Talking to the relay.", color = muted, fontSize = 12.5.sp)
                    }
                    // The error line appears only while relay.problem is non-null, and shows its
                    // text as given.
                    vm.relay.problem?.let {
                        Text(it, color = danger, fontSize = 12.5.sp)
                    }
                    // The label changes once any shop is linked; the action, starting a scan, is
                    // the same either way.
                    Button(if (vm.relay.shops.isEmpty()) "Link a shop" else "Link another shop",
                        green = true) {
                        // The prompt is shown on the scanner's own screen. The result comes back
                        // through the onResult callback registered above.
                        scanner.launch(scanOptions().setPrompt(
                            "Point at the code on the till: Settings, Phones and pulse, Link a phone"))
                    }
                    // The warning appears only when there is at least one shop that could be
                    // forgotten.
                    if (vm.relay.shops.isNotEmpty()) {
                        Text(
                            "Forget only clears the shop from this phone. To cut the phone off, " +
                                "unlink it at the till.",
                            color = muted, fontSize = 12.sp, lineHeight = 17.sp,
                        )
                    }
                }
            }
        }

        // Which icons the launcher shows, for every app at once. An app
        // without a Decima drawing of its own still sits on a Decima tile.
        Card(
            "Icons",
            "Every icon changes at once. An app without a Decima drawing shows its own on a Decima tile.",
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // One row per IconStyle, in declaration order. The chosen style gets a thicker
                // green border and a tinted fill, and tapping any row calls selectIconStyle.
                IconStyle.entries.forEach { style ->
                    val chosen = style == vm.iconStyle
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                            .border(if (chosen) 2.dp else 1.dp, if (chosen) green else line,
                                RoundedCornerShape(12.dp))
                            .background(if (chosen) Color(0xFFF3F8E6) else page)
                            .clickable { vm.selectIconStyle(style) }
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(style.title, color = navy, fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold)
                            Text(style.note, color = muted, fontSize = 12.sp)
                        }
                        // A preview: the four modules as they would appear.
                        // "Original" has none.
                        if (style != IconStyle.ORIGINAL) {
                            // The preview colours depend on both the style and vm.wallpaperColor,
                            // so the sample tiles follow the current wallpaper.
                            val colours = tileColours(style, vm.wallpaperColor)
                            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                                // Three named modules plus the GlyphCatalog.DECIMA glyph make the
                                // four sample tiles, each 30 dp.
                                listOf("phone", "chat", "calendar", GlyphCatalog.DECIMA).forEach { mod ->
                                    GlyphTile(mod, colours, 30.dp)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Only work keys that match an installed app in vm.apps are counted. With three stored
        // keys of which two match apps, the text says 2.
        val workCount = vm.workKeys.count { k -> vm.apps.any { it.key == k } }
        // This card has no control; it only reports the count and explains how to move apps.
        Card(
            "Work and Personal",
            "$workCount apps are under Work. Long press any app in the app list and choose Move to Work or Move to Personal.",
        ) {}

        // The version text comes from BuildConfig, so it matches the installed build.
        Text(
            "Decima Launcher ${BuildConfig.VERSION_NAME}",
            modifier = Modifier.padding(top = 8.dp), color = muted, fontSize = 12.sp,
        )
    }
}

/** One settings card: a title, the sentence saying what it is for, and the control. */
@Composable
private fun Card(title: String, body: String, content: @Composable () -> Unit) {
    // The bottom padding is applied before clip and background, so the 12 dp gap between cards
    // stays unpainted. Clipping before the background gives the white fill its rounded corners.
    Column(
        Modifier.fillMaxWidth().padding(bottom = 12.dp).clip(RoundedCornerShape(16.dp))
            .background(Color.White).border(1.dp, line, RoundedCornerShape(16.dp))
            .padding(16.dp),
    ) {
        Text(title, color = navy, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = montserrat)
        Spacer(Modifier.height(4.dp))
        Text(body, color = muted, fontSize = 13.5.sp, lineHeight = 19.sp)
        Spacer(Modifier.height(10.dp))
        // The caller's control always sits below the title, the body text and a 10 dp gap.
        content()
    }
}

/**
 * A clickable Text styled as a pill, used in place of a Material button. Green marks the main
 * action; otherwise it uses the page colour with a line border.
 */
@Composable
private fun Button(text: String, green: Boolean = false, onClick: () -> Unit) {
    Text(
        text,
        Modifier.clip(RoundedCornerShape(12.dp))
            .background(if (green) com.garrivik.launcher.ui.green else page)
            .border(1.dp, if (green) com.garrivik.launcher.ui.green else line, RoundedCornerShape(12.dp))
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 11.dp),
        color = navy, fontSize = 14.sp, fontWeight = FontWeight.Bold,
    )
}
