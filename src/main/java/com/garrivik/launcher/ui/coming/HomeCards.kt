/*
 * Builds two home-screen pieces in Compose from the shared LauncherViewModel: a "coming up" card
 * over the planner state, and a sideways-scrolling row of shortcut chips. Navigation is done by
 * writing state rather than calling anything: a handler sets the planner's screen and then
 * vm.layer. The card shows upcoming entries, an empty notice or setup prompts, and its calendar
 * permission request refreshes the planner when it returns. The chips keep local picker and dialog
 * flags that show ClientPicker or CommunityDialog until a pick, save or close clears them, and
 * Reach results decide whether say shows a toast.
 */
package com.garrivik.launcher.ui.coming

import android.Manifest
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.LauncherViewModel
import com.garrivik.launcher.Layer
import com.garrivik.launcher.coming.PlanScreen
import com.garrivik.launcher.coming.PlannerState
import com.garrivik.launcher.coming.Reach
import com.garrivik.launcher.ui.blue
import com.garrivik.launcher.ui.green
import com.garrivik.launcher.ui.montserrat
import com.garrivik.launcher.ui.muted
import com.garrivik.launcher.ui.navy
import java.time.LocalDate

/** Home card: what is coming up, read from the planner that is already
 *  running, plus the setup steps and the calendar grant it still needs.
 *  Tapping the card opens the Planner.
 */
@Composable
fun HomeComing(vm: LauncherViewModel) {
    val st = vm.planner
    // Read once per composition, so the filter below and each ComingRow measure against the same
    // day.
    val today = LocalDate.now()
    // Only what is still ahead, at most three entries
    val next = st.coming
        .filterNot { it.date.isBefore(today) }
        .take(3)

    // The callback ignores the granted flag and refreshes either way, so a denial also re-reads
    // planner state.
    val ask = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { st.refresh() }

    // Setup steps this configuration still lacks.
    val needsBusiness = st.withOwnBusiness && st.ownBusiness == null
    // A step is missing only when its feature is switched on, so a setup without clients never
    // asks for them.
    val needsClients = st.withClients && st.clients.isEmpty()

    // The whole card is for one thing: opening up what is coming
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .clickable {
                // The screen is chosen before the layer switches, so the Planner opens straight on
                // the coming list.
                st.screen = PlanScreen.COMING
                vm.layer = Layer.PLANNER
            }
            .padding(horizontal = 13.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weight takes the spare width, which pushes "Calendar" to the right edge.
            Text("COMING UP", Modifier.weight(1f), color = muted, fontSize = 10.5.sp,
                fontWeight = FontWeight.SemiBold, fontFamily = montserrat, letterSpacing = 0.8.sp)
            // no arrow: the whole card opens it
            Text("Calendar", color = blue, fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold)
        }
        when {
            // Branch order matters: any entry ahead wins, so setup links stay hidden while
            // something is listed, even if clients are still missing. The empty notice needs the
            // calendar grant too, because without it an empty list proves nothing.
            next.isNotEmpty() -> next.forEach { c -> ComingRow(c, today) }
            // Nothing left to set up and the calendar came up empty.
            !needsBusiness && !needsClients && st.hasCalendar ->
                Text("Nothing in the next 60 days.",
                    Modifier.padding(top = 6.dp), color = muted, fontSize = 13.sp)
            else -> {
                // Say only what this setup will show.
                val say = when {
                    // Both flags are tested first, since either single test would also match when
                    // both are on.
                    st.withOwnBusiness && st.withClients ->
                        "Your business's and your clients' tax dates, and your meetings, in one place."
                    st.withOwnBusiness ->
                        "Your business's tax dates and your meetings, in one place."
                    st.withClients ->
                        "Your clients' tax dates and your meetings, in one place."
                    else -> "Your meetings, from your calendar."
                }
                Text(say, Modifier.padding(top = 6.dp), color = navy, fontSize = 13.sp)
                // Each link is shown on its own. For example, with setup done but no calendar
                // grant, only "Allow calendar" appears.
                Row(
                    Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    if (needsBusiness) {
                        Text("Your business", color = blue, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.clickable {
                                // The business is set up in the Planner.
                                st.screen = PlanScreen.BUSINESS
                                vm.layer = Layer.PLANNER
                            })
                    }
                    if (needsClients) {
                        Text("Add clients", color = blue, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.clickable {
                                st.screen = PlanScreen.CLIENTS
                                vm.layer = Layer.PLANNER
                            })
                    }
                    if (!st.hasCalendar) {
                        Text("Allow calendar", color = blue, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.clickable {
                                // The answer comes back through the callback of ask, which
                                // refreshes the planner.
                                ask.launch(Manifest.permission.READ_CALENDAR)
                            })
                    }
                }
            }
        }
    }
}

/** Shortcut chips on the home screen: a note, an estimate, reaching
 *  a client and the community link.
 */
@Composable
fun QuickActions(vm: LauncherViewModel, light: Boolean) {
    val st = vm.planner
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Null means no picker is open. The string is both the open flag and the verb the picker acts
    // on.
    var picking by remember { mutableStateOf<String?>(null) } // "WhatsApp" or "Call"
    var askingLink by remember { mutableStateOf(false) }

    Row(
        Modifier.fillMaxWidth().horizontalScroll(androidx.compose.foundation.rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A new note is created before the Planner layer is shown, so the Planner opens on that
        // note.
        Chip("+ Note", light, primary = true) {
            st.newNote()
            vm.layer = Layer.PLANNER
        }
        // Without a profile the chip still opens the Estimates layer, just without starting an
        // estimate.
        if (vm.usesPos) Chip("New estimate", light) {
            // Start a new estimate only once a profile exists
            if (vm.estimates.profile != null) vm.estimates.newEstimate()
            vm.layer = Layer.ESTIMATES
        }
        if (vm.usesPractice) Chip("WhatsApp a client", light) { picking = "WhatsApp" }
        if (vm.usesPractice) Chip("Call a client", light) { picking = "Call" }
        Chip("Community", light) {
            // No saved group conversation means asking for the link,
            // not failing in silence.
            if (st.communityLink.isBlank() || !Reach.open(ctx, st.communityLink)) askingLink = true
        }
    }

    // Every path out of the picker clears picking, which removes it. For "other", getPackageInfo
    // throws for an app that is not installed, and runCatching turns that into a failed check, so
    // WhatsApp Business is tried before WhatsApp. A call with no matching app falls back to an
    // empty dialler. The launch itself is wrapped, so a failure there shows nothing. NEW_TASK is
    // added because the context here is not required to be an Activity.
    picking?.let { verb ->
        ClientPicker(
            title = if (verb == "WhatsApp") "WhatsApp a client" else "Call a client",
            clients = st.clients,
            onPick = { c ->
                picking = null
                val ok = if (verb == "WhatsApp") Reach.whatsApp(ctx, c.phone) else Reach.dial(ctx, c.phone)
                if (!ok) say(ctx, "That number could not be used. Check it under Coming up, Clients.")
            },
            onOther = {
                picking = null
                // WhatsApp Business first, then WhatsApp; otherwise the dialler.
                val app = if (verb == "WhatsApp") listOf("com.whatsapp.w4b", "com.whatsapp")
                    .firstOrNull { runCatching { ctx.packageManager.getPackageInfo(it, 0) }.isSuccess } else null
                val intent = if (app != null) ctx.packageManager.getLaunchIntentForPackage(app)
                    else Intent(Intent.ACTION_DIAL)
                runCatching { ctx.startActivity(intent!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            },
            onClose = { picking = null }
        )
    }
    // On save, the link is stored first and then read back from state before opening, so what
    // opens is what was saved. The dialog closes whether or not it opens.
    if (askingLink) {
        CommunityDialog(
            current = st.communityLink,
            onSave = { url ->
                st.setCommunity(url)
                askingLink = false
                if (!Reach.open(ctx, st.communityLink)) say(ctx, "That link could not be opened.")
            },
            onClose = { askingLink = false }
        )
    }
}

/**
 * Colours come in three cases. A primary chip has a green fill, a full green border and navy text.
 * A light chip has navy at 8% with a navy border at 20%. Otherwise the chip uses white at 14% with
 * a white border at 20% and white text. The .copy(.2f) binds only to the inner if, which is why
 * the primary border stays fully green.
 */
@Composable
private fun Chip(text: String, light: Boolean, primary: Boolean = false, onClick: () -> Unit) {
    val bg = if (primary) green else (if (light) navy.copy(.08f) else Color.White.copy(.14f))
    Text(text,
        Modifier.clip(RoundedCornerShape(22.dp))
            .background(bg)
            .border(1.dp, if (primary) green else (if (light) navy else Color.White).copy(.2f),
                RoundedCornerShape(22.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (primary || light) navy else Color.White,
        fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Every call here comes from a click handler, so the toast is created on the main thread.
 */
private fun say(ctx: android.content.Context, text: String) {
    android.widget.Toast.makeText(ctx, text, android.widget.Toast.LENGTH_LONG).show()
}
