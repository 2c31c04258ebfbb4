/*
 * Builds the launcher's home cards and the read-only contracts screen from the shop readings held
 * by vm.relay. ownerSites and siteShops pick readings by role and content, and HomeContractCards
 * uses them to show a contracts card for OWNER readings and a site card for SITE readings. Taps
 * only write shared view-model state (vm.job, vm.layer, vm.siteScreen), and ContractsRoot reads
 * that state to choose between the job list and one job's detail. All figures sit behind the
 * estimates PIN: the home card shows counts until vm.estimates.unlocked is true, and ContractsRoot
 * shows PinScreen instead.
 */
package com.garrivik.launcher.ui.site

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.LauncherViewModel
import com.garrivik.launcher.Layer
import com.garrivik.launcher.SiteScreen
import com.garrivik.launcher.estimates.Pricing
import com.garrivik.launcher.site.JobFigures
import com.garrivik.launcher.site.NoteState
import com.garrivik.launcher.site.PhoneAlert
import com.garrivik.launcher.site.PhoneRole
import com.garrivik.launcher.site.ShopSite
import com.garrivik.launcher.ui.blue
import com.garrivik.launcher.ui.danger
import com.garrivik.launcher.ui.greenDark
import com.garrivik.launcher.ui.montserrat
import com.garrivik.launcher.ui.muted
import com.garrivik.launcher.ui.navy
import com.garrivik.launcher.ui.page
import com.garrivik.launcher.ui.estimates.ECard
import com.garrivik.launcher.ui.estimates.KV
import com.garrivik.launcher.ui.estimates.PinScreen
import com.garrivik.launcher.ui.estimates.TopBar
import com.garrivik.launcher.ui.estimates.shortDate
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Formats an amount in minor units, prefixed with the currency code unless it is USD. */
fun money(currency: String, minor: Long): String =
    (if (currency == "USD") "" else "$currency ") + Pricing.money(minor)

/**
 * Converts basis points to a percent with one decimal, for example 1250 gives "12.5%". Locale.UK
 * keeps the dot as the decimal separator whatever the device locale is. A null input gives null,
 * which lets callers skip the pill or fall back to other text.
 */
fun percent(bp: Int?): String? = bp?.let { String.format(Locale.UK, "%.1f%%", it / 100.0) }

/**
 * The three known statuses get fixed wording. Any other status has its underscores turned into
 * spaces and its first character capitalised, so "in_progress" becomes "In progress".
 */
private fun statusWords(s: String): String = when (s) {
    "signed" -> "Signed"
    "on_site" -> "On site"
    "practical" -> "Practical completion"
    else -> s.replace('_', ' ').replaceFirstChar { it.uppercase() }
}

/** Linked shops whose reading this phone holds as OWNER, with contracts attached. */
fun ownerSites(vm: LauncherViewModel): List<Pair<String, ShopSite>> =
    vm.relay.shops.mapNotNull { l ->
        vm.relay.siteFor(l.shopId)?.takeIf { it.role == PhoneRole.OWNER && it.contracts != null }?.let { l.shopId to it }
    }

/** Linked shops whose reading carries site data. */
fun siteShops(vm: LauncherViewModel): List<Pair<String, ShopSite>> =
    vm.relay.shops.mapNotNull { l ->
        vm.relay.siteFor(l.shopId)?.takeIf { it.site != null }?.let { l.shopId to it }
    }

/**
 * The cards on the home: the contracts card for OWNER readings and the site card for SITE readings.
 * The figures live one layer in, behind the estimates PIN.
 */
@Composable
fun HomeContractCards(vm: LauncherViewModel) {
    // ownerSites only requires contracts to be non-null, so an OWNER reading with an empty list
    // still brings up the contracts card, which then reads "0 jobs open" or the no-contract line.
    val owner = ownerSites(vm)
    // siteShops only checks for site data, so this filter keeps a reading with site data but an
    // OWNER role off the site card.
    val site = siteShops(vm).filter { it.second.role == PhoneRole.SITE }
    // The contracts card goes above the site card, and each card is followed by its own 10dp gap.
    if (owner.isNotEmpty()) { ContractsCard(vm, owner); Spacer(Modifier.height(10.dp)) }
    if (site.isNotEmpty()) { SiteCard(vm); Spacer(Modifier.height(10.dp)) }
}

@Composable
private fun ContractsCard(vm: LauncherViewModel, owner: List<Pair<String, ShopSite>>) {
    // This unlocked flag decides the whole body: counts only while locked, alerts and job rows
    // once the PIN has been entered.
    val open = vm.estimates.unlocked
    val alerts = owner.flatMap { it.second.alerts }
    // Each job is paired with its ShopSite, and orEmpty covers the nullable contracts list.
    val jobs = owner.flatMap { (_, s) -> s.contracts.orEmpty().map { s to it } }
    // Tapping the card clears vm.job first, so the contracts layer opens on the list and not on a
    // job left open earlier.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)
            .clickable { vm.job = null; vm.layer = Layer.CONTRACTS }
            .padding(horizontal = 13.dp, vertical = 11.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("CONTRACTS", Modifier.weight(1f), color = muted, fontSize = 10.5.sp,
                 fontWeight = FontWeight.SemiBold, fontFamily = montserrat, letterSpacing = 0.8.sp)
            // While unlocked, "Site notes" has its own clickable inside the card's, so a tap on
            // that text opens the site layer instead of contracts.
            if (!open) Text("Tap for figures", color = muted, fontSize = 12.sp)
            else Text("Site notes", Modifier.clickable { vm.siteScreen = SiteScreen.HOME; vm.layer = Layer.SITE },
                      color = blue, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
        }
        if (!open) {
            // With 3 jobs and 1 alert this gives "3 jobs open, 1 needs you". With no alerts the
            // suffix is empty, giving "3 jobs open".
            val needing = if (alerts.isEmpty()) "" else ", ${alerts.size} ${if (alerts.size == 1) "needs" else "need"} you"
            Text("${jobs.size} ${if (jobs.size == 1) "job" else "jobs"} open$needing",
                 Modifier.padding(top = 6.dp), color = navy, fontSize = 13.5.sp)
        } else {
            // Cross-job alerts on the collapsed card: two at the most, the rest behind the door.
            for (a in alerts.take(2)) AlertRow(a, compact = true)
            // With 5 alerts, two rows are shown and then "3 more need you".
            if (alerts.size > 2) Text("${alerts.size - 2} more need you", Modifier.padding(top = 4.dp),
                                      color = blue, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            // Only the first three jobs are listed here, with no count of the rest; the full list
            // is on the contracts layer.
            for ((_, j) in jobs.take(3)) {
                Row(Modifier.fillMaxWidth().padding(top = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("${j.number} ${j.title}", color = navy, fontSize = 14.sp,
                             fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // A job with a certifiedLabel reads, for example, "On site, X certified".
                        // Without one, only the status words appear.
                        Text(statusWords(j.status) + (j.certifiedLabel?.let { ", $it certified" } ?: ""),
                             color = muted, fontSize = 11.5.sp)
                    }
                    // The pill appears only when a forecast margin percentage exists. Its loss
                    // colouring follows the sign of forecastMarginMinor, not the basis points.
                    percent(j.forecastMarginBp)?.let { MarginPill(it, j.forecastMarginMinor < 0) }
                }
            }
            if (jobs.isEmpty()) Text("No contract is signed or on site.",
                                     Modifier.padding(top = 6.dp), color = muted, fontSize = 13.sp)
        }
    }
}

/** The forecast margin as a pill: red-tinted for a loss, green otherwise. */
@Composable
private fun MarginPill(text: String, loss: Boolean) {
    Text(text, Modifier.clip(RoundedCornerShape(20.dp))
             .background(if (loss) Color(0xFFFBE9E7) else Color(0xFFEEF6DC))
             .padding(horizontal = 8.dp, vertical = 2.dp),
         color = if (loss) danger else greenDark, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

/** One alert, with a dot for whether it is bad: red when bad, amber otherwise. */
@Composable
private fun AlertRow(a: PhoneAlert, compact: Boolean = false) {
    // The compact form, used on the home card, has tighter top padding and one line per text
    // instead of up to three.
    Row(Modifier.fillMaxWidth().padding(top = if (compact) 6.dp else 8.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.padding(top = 5.dp, end = 8.dp).size(8.dp).clip(CircleShape)
                .background(if (a.bad) danger else Color(0xFFE0A030)))
        Column(Modifier.weight(1f)) {
            Text(a.text, color = navy, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
                 maxLines = if (compact) 1 else 3, overflow = TextOverflow.Ellipsis)
            a.detail?.let { Text(it, color = muted, fontSize = 11.5.sp,
                                 maxLines = if (compact) 1 else 3, overflow = TextOverflow.Ellipsis) }
        }
        // The alert's area title sits at the right of the row, so alerts from different areas can
        // be told apart in one merged list.
        Text(a.areaTitle, Modifier.padding(start = 6.dp, top = 2.dp),
             color = muted, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The site card on the home: how many notes need a look or are waiting to send, and the doors
 * into the site screens.
 */
@Composable
private fun SiteCard(vm: LauncherViewModel) {
    val notes = vm.relay.siteNotes
    val now = Instant.now()
    // A single now is taken for the whole card, so every note's state is judged at the same
    // instant.
    val queued = notes.count { it.state(now) == NoteState.QUEUED }
    // Notes that were refused and notes that were not collected are counted together as needing a
    // look.
    val refused = notes.count { it.state(now) == NoteState.REFUSED
                                || it.state(now) == NoteState.NOT_COLLECTED }
    // go sets the site screen before switching the layer, so the site layer opens on the chosen
    // screen.
    fun go(s: SiteScreen) { vm.siteScreen = s; vm.layer = Layer.SITE }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)
            .clickable { go(SiteScreen.HOME) }.padding(horizontal = 13.dp, vertical = 11.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("SITE", Modifier.weight(1f), color = muted, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold,
                 fontFamily = montserrat, letterSpacing = 0.8.sp)
            // Only one status shows: the count needing a look wins over the count waiting to send,
            // and neither shows when both are zero.
            if (refused > 0) Text("$refused to look at", color = danger, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
            else if (queued > 0) Text("$queued waiting to send", color = Color(0xFF9A6412), fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
        }
        // The doors, in the words a yard speaks. One row of four keeps the card short.
        Row(Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            // Each label's own clickable opens its screen directly. A tap anywhere else on the
            // card falls through to the site HOME screen.
            for ((label, s) in listOf("Send out" to SiteScreen.SEND_OUT, "Bring back" to SiteScreen.BRING_BACK,
                "Meter" to SiteScreen.METER, "Register" to SiteScreen.REGISTER)) {
                Text(label, Modifier.clickable { go(s) }, color = blue, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
fun ContractsRoot(vm: LauncherViewModel) {
    val st = vm.estimates
    // Android back closes the open job first, then goes home.
    BackHandler { if (vm.job != null) vm.job = null else vm.goHome() }

    Box(Modifier.fillMaxSize().background(page).statusBarsPadding().navigationBarsPadding()) {
        // While locked, PinScreen replaces everything and return@Box skips the rest, so neither
        // the list nor a job detail can compose. The PIN screen's callback goes home.
        if (!st.unlocked) { PinScreen(st) { vm.goHome() }; return@Box }

        val owner = ownerSites(vm)
        // The selected job id is looked up across every owner reading's contracts, and the first
        // match wins. If no contract has that id, open is null and the list is shown.
        val open = vm.job?.let { id -> owner.firstNotNullOfOrNull { (_, s) -> s.contracts.orEmpty().firstOrNull { it.id == id }?.let { s to it } } }
        Column(Modifier.fillMaxSize()) {
            // With a job open, the bar's back control only clears vm.job. On the list, it goes
            // home, and "Check now" is hidden while the relay is busy.
            if (open != null) TopBar("Contracts", { vm.job = null }, open.second.number, open.second.title)
            else TopBar("Home", { vm.goHome() }, "Contracts",
                        action = if (vm.relay.busy) null else "Check now",
                        onAction = { vm.relay.round() })
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
                   verticalArrangement = Arrangement.spacedBy(9.dp)) {
                // The currency comes from the reading that holds the job, not from the job.
                if (open != null) JobDetail(open.first.currency, open.second)
                else {
                    // ACROSS jobs, the alerts first: the shopkeeper carries one phone and several live
                    // contracts, so "what needs me" must answer across all of them.
                    val alerts = owner.flatMap { it.second.alerts }
                    // The alerts are merged from every owner reading before any job rows are
                    // drawn.
                    if (alerts.isNotEmpty()) ECard("Needs you") { for (a in alerts) AlertRow(a) }
                    // Tapping a job stores only its id, and the lookup above resolves it on the
                    // next composition.
                    for ((_, site) in owner) for (j in site.contracts.orEmpty()) Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White)
                            .clickable { vm.job = j.id }.padding(horizontal = 13.dp, vertical = 11.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${j.number} ${j.title}", Modifier.weight(1f), color = navy, fontSize = 15.sp,
                                 fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            percent(j.forecastMarginBp)?.let { MarginPill(it, j.forecastMarginMinor < 0) }
                        }
                        Text(listOfNotNull(j.customer, statusWords(j.status)).joinToString(", "), color = muted, fontSize = 12.sp)
                        // A zero or negative owed amount both show as "Nothing".
                        KV("Owed by the client", if (j.owedMinor > 0) money(site.currency, j.owedMinor) else "Nothing")
                        KV("Cost to date", money(site.currency, j.costToDateMinor))
                    }
                    // This check is also true when there is no owner reading at all, so the empty
                    // message shows in that case as well.
                    if (owner.all { it.second.contracts.isNullOrEmpty() })
                        Text("No contract is signed or on site.", color = muted, fontSize = 13.sp)
                }
                Text("Read only. The figures are the till's own, as its job cost report and certificates have them, sent with each pulse.",
                     Modifier.padding(vertical = 8.dp), color = muted, fontSize = 12.sp, lineHeight = 17.sp)
            }
        }
    }
}

@Composable
private fun JobDetail(currency: String, j: JobFigures) {
    // Binds the reading's currency once, so every amount in the detail is formatted the same way.
    val m = { minor: Long -> money(currency, minor) }
    ECard("Money") {
        KV("Adjusted contract sum", m(j.adjustedMinor))
        KV("Certified to date" + (j.certifiedLabel?.let { ", $it" } ?: ""), m(j.certifiedGrossMinor))
        KV("Invoiced, with VAT", m(j.invoicedMinor))
        KV("Paid by the client", m(j.paidMinor))
        // When shortDate gives null for the due date, the ", due" part is left off.
        KV("Owed" + (shortDate(j.owedDueOn)?.let { ", due $it" } ?: ""), m(j.owedMinor))
        KV("Retention held by the client", m(j.retentionHeldMinor))
    }
    ECard("Cost") {
        KV("Cost to date", m(j.costToDateMinor))
        // A null margin shows "None yet" instead of a percentage.
        KV("Margin to date", percent(j.marginToDateBp) ?: "None yet")
        KV("Forecast margin", m(j.forecastMarginMinor) + (percent(j.forecastMarginBp)?.let { ", $it" } ?: ""))
        for (b in j.overBills) {
            // With no bill number the string would hold two spaces, as in "Bill  Title". The
            // replace folds them into one, and trim drops a trailing space.
            Text("Bill ${b.billNo ?: ""} ${b.title}".replace("  ", " ").trim(),
                 Modifier.padding(top = 6.dp), color = navy, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text("forecast ${m(b.forecastMinor)} against ${m(b.budgetMinor)}, ${m(b.overMinor)} over",
                 color = danger, fontSize = 12.sp)
        }
    }
    ECard("On site now") {
        // With no plant the loop below draws nothing, so this line is the card's only content.
        if (j.onSite.isEmpty()) Text("No plant out to this job.", color = muted, fontSize = 13.sp)
        for (o in j.onSite) Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${o.fleetNo} ${o.name}", color = navy, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                // When shortDate cannot format the date, the raw since value is shown as it is.
                Text("since ${shortDate(o.since) ?: o.since}, ${o.number}", color = muted, fontSize = 11.5.sp)
            }
            // Each plant item is labelled as owned ("Ours") or hired in, from its owned flag.
            Text(if (o.owned) "Ours" else "Hired in", color = muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}
