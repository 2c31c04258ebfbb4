/*
 * Lays out the site home's four actions, and each tap sets vm.siteScreen to a different screen.
 * Subtitles come from c.site's open notes, the unsigned count passed in, and c.site.metered().
 * Apart from "Send out", each action's done flag is true only when there is something to act on.
 */
package com.garrivik.launcher.ui.site

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.garrivik.launcher.LauncherViewModel
import com.garrivik.launcher.SiteScreen

/** What happens day to day on the site, each one a single tap away. */
internal class SiteHomeActions(
    private val vm: LauncherViewModel,
    private val c: Ctx,
    private val unsigned: Int,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Click lambdas are remembered per vm, so Action gets the same instance on each
        // recomposition.
        val sendOut = remember(vm) { { vm.siteScreen = SiteScreen.SEND_OUT } }
        val outCount = c.site.open.size
        // Plural by count: 1 gives "1 note still out", and 3 gives "3 notes still out".
        val outSub = if (outCount == 0) "Nothing is out"
            else "$outCount ${if (outCount == 1) "note" else "notes"} still out"
        Action("Send out", "Scan what is leaving the yard, say where, and sign",
            onClick = sendOut)

        val bringBack = remember(vm) { { vm.siteScreen = SiteScreen.BRING_BACK } }
        Action("Bring back", outSub, done = outCount > 0, onClick = bringBack)

        val receivedSub = if (unsigned == 0) "Everything out is signed for"
            else "$unsigned not signed for on site"
        val received = remember(vm) { { vm.siteScreen = SiteScreen.RECEIVED } }
        Action("Sign for delivery", receivedSub, done = unsigned > 0, onClick = received)

        // Called once, and the result drives both the subtitle and the done flag.
        val machines = c.site.metered()
        val meterSub = if (machines.isEmpty()) "No machine out by the hour meter"
            else "${machines.size} on the hour meter"
        val meter = remember(vm) { { vm.siteScreen = SiteScreen.METER } }
        Action("Read a meter", meterSub, done = machines.isNotEmpty(), onClick = meter)
    }
}
