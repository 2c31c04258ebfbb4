/*
 * Shows the linked shops' latest till reports in two places: a compact summary card on the home
 * screen and a full-screen layer with one card per shop. Both views take the shop list from
 * vm.relay, drop shops whose site entry has role SITE, and look up each shop's latest Pulse by
 * shopId in vm.relay.pulses. Money is shown only while vm.estimates.unlocked is true, and the full
 * layer shows the PIN screen until it is. A pulse counts as today's only when its date text equals
 * LocalDate.now().toString(), which is the ISO yyyy-MM-dd form.
 */
package com.garrivik.launcher.ui.shops

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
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
import com.garrivik.launcher.estimates.Pricing
import com.garrivik.launcher.relay.LinkedShop
import com.garrivik.launcher.relay.Pulse
import com.garrivik.launcher.site.PhoneRole
import com.garrivik.launcher.ui.montserrat
import com.garrivik.launcher.ui.muted
import com.garrivik.launcher.ui.navy
import com.garrivik.launcher.ui.page
import com.garrivik.launcher.ui.estimates.ECard
import com.garrivik.launcher.ui.estimates.KV
import com.garrivik.launcher.ui.estimates.Pill
import com.garrivik.launcher.ui.estimates.PinScreen
import com.garrivik.launcher.ui.estimates.TopBar
import com.garrivik.launcher.ui.danger

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Gives a 24-hour time such as 09:05. Locale.UK is fixed, so the output does not follow the device
 * locale.
 */
private val HM = DateTimeFormatter.ofPattern("HH:mm", Locale.UK)

/** Home-screen summary of the linked shops; tapping it opens the shops layer. */
@Composable
fun ShopsToday(vm: LauncherViewModel) {
    val shops = vm.relay.shops.filter { vm.relay.siteFor(it.shopId)?.role != PhoneRole.SITE }
    // Emits nothing at all, so the home screen has no shops card when every shop is filtered out.
    if (shops.isEmpty()) return
    val pulses = vm.relay.pulses
    val open = vm.estimates.unlocked
    val today = LocalDate.now().toString()
    val now = Instant.now()
    // A combined total is only shown when all of today's pulses share one currency.
    val fresh = shops.mapNotNull { pulses[it.shopId] }.filter { it.date == today }
    // If today's pulses are USD and USD, this gives "USD". If they are USD and another code,
    // distinct leaves two values and singleOrNull gives null, so no total is shown. It is also
    // null when nothing arrived today.
    val oneCurrency = fresh.map { it.currency }.distinct().singleOrNull()
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .clickable { vm.layer = Layer.SHOPS }
            .padding(horizontal = 13.dp, vertical = 11.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "SHOPS TODAY", Modifier.weight(1f), color = muted,
                fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = montserrat, letterSpacing = .8.sp
            )
            // shops.size counts every listed shop, not only those with a pulse from today, so the
            // total can cover fewer shops than appear below it. With a single shop, its own row
            // already shows the figure.
            if (open && shops.size > 1 && oneCurrency != null) {
                Text(
                    "All  " + money(oneCurrency, fresh.sumOf { it.takingsMinor }),
                    color = navy, fontSize = 13.sp, fontWeight = FontWeight.Bold
                )
            } else if (!open) {
                // Figures stay hidden until the estimates PIN is entered.
                Text("Tap for figures", color = muted, fontSize = 12.sp)
            }
        }
        shops.forEach { s ->
            val p = pulses[s.shopId]
            Row(Modifier.fillMaxWidth().padding(top = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        p?.business ?: s.name, color = navy, fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    Text(asAt(p, now), color = muted, fontSize = 11.5.sp)
                }
                // A pulse from an earlier day shows only its time line and pill, never old
                // takings.
                if (open && p != null && p.date == today) {
                    Text(
                        money(p.currency, p.takingsMinor),
                        Modifier.padding(end = 6.dp), color = navy,
                        fontSize = 14.sp, fontWeight = FontWeight.Bold
                    )
                }
                shopState(p, now)?.let { Pill(it) }
            }
        }
    }
}

/**
 * USD gets a bare "$" prefix. Any other code is prefixed with the code and a space, for example
 * "ZAR " followed by Pricing.money(minor).
 */
private fun money(currency: String, minor: Long): String {
    val symbol = if (currency == "USD") "$" else "$currency "
    return symbol + Pricing.money(minor)
}

/** "as at 10:52" today, "late, last at 10:52" when overdue; "last seen yesterday" / "last seen 2 Jul" otherwise. */
fun asAt(p: Pulse?, now: Instant = Instant.now()): String {
    if (p == null) return "nothing from the till yet"
    val z = ZoneId.systemDefault()
    val at = p.at.atZone(z)
    // Counts calendar days in the system zone between the pulse time and today. A pulse stamped in
    // the future gives a negative gap and falls to the dated else branch.
    val dayGap = ChronoUnit.DAYS.between(at.toLocalDate(), LocalDate.now())
    return when {
        // The late check comes first, so a late pulse from today reads "late, last at 10:52"
        // instead of "as at".
        dayGap == 0L && !p.late(now) -> "as at " + at.format(HM)
        dayGap == 0L -> "late, last at " + at.format(HM)
        dayGap == 1L -> "last seen yesterday"
        else -> "last seen " + at.format(DateTimeFormatter.ofPattern("d MMM", Locale.UK))
    }
}

/** The pill that says what a shop needs from you, if it needs anything. */
fun shopState(p: Pulse?, now: Instant = Instant.now()): String? = when {
    p == null -> null
    // Late outranks fiscal state. A shop that is on time and has no fiscal data gets no pill. For
    // example, receiptsWaiting of 3 gives "3 waiting".
    p.late(now) -> "Late"
    p.fiscal == null -> null
    p.fiscal.receiptsWaiting > 0 -> "${p.fiscal.receiptsWaiting} waiting"
    else -> "All sent"
}

@Composable
fun ShopsRoot(vm: LauncherViewModel) {
    val st = vm.estimates
    // Back always returns home, including while the PIN screen is showing.
    BackHandler(enabled = true) { vm.goHome() }
    Box(
        Modifier
            .fillMaxSize()
            .background(page)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        if (!st.unlocked) {
            // Shop figures are behind the estimates PIN.
            PinScreen(st) { vm.goHome() }
            // Leaves the Box early, so no shop data is composed while figures are locked.
            return@Box
        }
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            // While vm.relay.busy is true no action is passed, so Check now is not offered while a
            // relay round is running.
            TopBar(
                back = "Home", onBack = { vm.goHome() },
                title = "Shops today", action = if (vm.relay.busy) null else "Check now", onAction = { vm.relay.round() }
            )
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 14.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                // The relay's last problem message, if any, is shown above the cards.
                vm.relay.problem?.let {
                    Text(it, color = danger, fontSize = 12.5.sp)
                }
                val shops = vm.relay.shops.filter { vm.relay.siteFor(it.shopId)?.role != PhoneRole.SITE }
                shops.forEach { s -> ShopCard(s, vm.relay.pulses[s.shopId]) }
                Text(
                    "Each till sends its figures every 15 minutes while it is on, sealed so only this phone can read them. A till that stops sending shows as late rather than as zero.",
                    Modifier.padding(vertical = 8.dp),
                    color = muted, fontSize = 12.sp, lineHeight = 17.sp
                )
            }
        }
    }
}

@Composable
private fun ShopCard(s: LinkedShop, p: Pulse?) {
    // One captured instant feeds both asAt and shopState, so the Late pill and the time line agree
    // within a frame.
    val now = Instant.now()
    ECard(p?.business ?: s.name) {
        if (p == null) {
            Text(
                "Nothing from the till yet. It sends within 15 minutes of being linked, while it is on.",
                color = muted, fontSize = 13.sp
            )
            // Without a pulse, the card shows only this note and no licence row.
            return@ECard
        }
        // This flag gates the takings, sales count, payment methods and kitchen rows. Fiscal and
        // licence rows appear whatever the pulse date.
        val today = p.date == LocalDate.now().toString()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (today) money(p.currency, p.takingsMinor) else "No sales today yet",
                Modifier.weight(1f), color = navy, fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold, fontFamily = montserrat
            )
            shopState(p, now)?.let { Pill(it) }
        }
        // Gives, for example, "as at 10:52, 1 sale" or "as at 10:52, 3 sales". For a pulse from an
        // earlier day only the time text is shown.
        Text(
            asAt(p, now) + if (today) ", ${p.salesCount} ${if (p.salesCount == 1) "sale" else "sales"}" else "",
            Modifier.padding(bottom = 6.dp), color = muted, fontSize = 12.sp
        )
        // Each amount is in minor units of the pulse's single currency.
        if (today) p.byMethod.forEach { (m, amount) -> KV(methodName(m), money(p.currency, amount)) }
        if (today) p.kitchen?.let { k ->
            fun bp(v: Int?): String? = v?.let { "%.1f%%".format(Locale.UK, it / 100.0) }
            // Plates are stored in thousandths. 12000 shows as "12" and 12500 shows as "12.5".
            val plates = k.platesMilli / 1000.0
            KV("Plates sold", if (plates % 1.0 == 0.0) plates.toLong().toString()
                else "%.1f".format(Locale.UK, plates))
            // A null realBp means no food cost is known yet, which shows as "Nothing sold yet".
            KV("Food cost today", bp(k.realBp)?.let { "$it, target ${bp(k.targetBp)}" } ?: "Nothing sold yet")
            KV("By the recipes", bp(k.recipeBp))
            KV("Tables open",
                if (k.openTables == 0) "None" else "${k.openTables}, ${money(p.currency, k.owedMinor)} owed"
            )
            KV("Food written off",
                if (k.wasteMinor == 0L) "None" else money(p.currency, k.wasteMinor)
            )
        }
        p.fiscal?.let { f ->
            KV("Fiscal day", if (f.dayNo != null) "${f.dayNo}, ${if (f.dayOpen) "open" else "closed"}" else "None opened")
            KV("Receipts waiting for ZIMRA", if (f.receiptsWaiting == 0) "None" else "${f.receiptsWaiting}")
            KV("Last receipt", f.lastReceiptAt?.let { iso ->
                runCatching {
                    Instant.parse(iso).atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale.UK))
                }.getOrNull()
            })
        }
        // A null status gives no value. "valid" with a day count gives "N days left". Any other
        // status, or "valid" without a count, is shown capitalised, for example "expired" becomes
        // "Expired".
        val licence = when {
            p.licenceStatus == null -> null
            p.licenceStatus == "valid" && p.licenceDaysLeft != null -> "${p.licenceDaysLeft} days left"
            else -> p.licenceStatus.replaceFirstChar { it.uppercase() }
        }
        KV("Licence", licence)
    }
}

/**
 * Known codes get fixed spellings. Any other code has underscores turned into spaces and its first
 * letter capitalised, so "mobile_money" becomes "Mobile money".
 */
private fun methodName(m: String) = when (m) {
    "cash" -> "Cash"
    "card" -> "Card"
    "ecocash" -> "EcoCash"
    "innbucks" -> "InnBucks"
    "other" -> "Other"
    else -> m.replace('_', ' ').replaceFirstChar { it.uppercase() }
}
