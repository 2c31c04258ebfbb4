/*
 * Runs site mode. SiteRoot picks a shop from siteShops, builds a Ctx for it and shows the
 * sub-screen named by vm.siteScreen inside Page. Each sub-screen keeps its draft in remembered
 * state. When its main button is pressed, the draft is checked inside runCatching, a note is built
 * with a SiteNotes builder on top of c.base, and the note goes to c.send with a one-line summary.
 * Any message thrown by error() becomes that screen's red problem text. The bring-back, sign-for
 * and meter screens first show a list to choose from, and key their drafts on the chosen id.
 */
package com.garrivik.launcher.ui.site

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.LauncherViewModel
import com.garrivik.launcher.SiteScreen
import com.garrivik.launcher.estimates.Pricing
import com.garrivik.launcher.site.OpenNote
import com.garrivik.launcher.site.Photo
import com.garrivik.launcher.site.PhoneRole
import com.garrivik.launcher.site.SiteChecks
import com.garrivik.launcher.site.SiteNotes
import com.garrivik.launcher.site.minuteNow
import com.garrivik.launcher.site.parseHours
import com.garrivik.launcher.site.showHours
import com.garrivik.launcher.ui.danger
import com.garrivik.launcher.ui.estimates.ECard
import com.garrivik.launcher.ui.estimates.EButton
import com.garrivik.launcher.ui.estimates.Field
import com.garrivik.launcher.ui.estimates.Spaced
import com.garrivik.launcher.ui.estimates.TopBar
import com.garrivik.launcher.ui.estimates.shortDate
import com.garrivik.launcher.ui.muted
import com.garrivik.launcher.ui.navy
import com.garrivik.launcher.ui.page
import com.journeyapps.barcodescanner.ScanContract
import java.time.Instant
import java.time.LocalDate

/**
 * Site mode: the shop picked (the one site mode was opened for, else the first with site data),
 * and the screen [LauncherViewModel.siteScreen] names. Money fields show only on an owner's phone.
 */
@Composable
fun SiteRoot(vm: LauncherViewModel) {
    // Back leaves a sub-screen for the site home, and the site home for the home screen.
    BackHandler { if (vm.siteScreen != SiteScreen.HOME) vm.siteScreen = SiteScreen.HOME else vm.goHome() }

    // The status and navigation bar insets keep the content clear of the system bars.
    Box(Modifier.fillMaxSize().background(page).statusBarsPadding().navigationBarsPadding()) {
        val shops = siteShops(vm)
        // vm.siteShop is used only if it is among the shops siteShops returns; otherwise the first
        // of them is used, and with none the page says so.
        val chosen = shops.firstOrNull { it.first == vm.siteShop } ?: shops.firstOrNull()
        if (chosen == null) {
            Page({ TopBar("Home", { vm.goHome() }, "Site") }) {
                Text("No site data from the till yet. It comes with the till's next round.", color = muted, fontSize = 13.sp)
            }
            // Leaves the Box lambda early, so nothing below runs without a chosen shop.
            return@Box
        }
        val (shopId, shop) = chosen
        // c.money is true only when this phone's role for the shop is OWNER. Every screen uses it
        // to decide whether typed charges are read or sent as 0.
        val c = Ctx(vm, shopId, shop.site!!, shop.role == PhoneRole.OWNER)
        val toHome = { vm.siteScreen = SiteScreen.HOME }
        when (vm.siteScreen) {
            // Check now is hidden while vm.relay.busy is true, so a second round cannot be started
            // from this bar while one is running.
            SiteScreen.HOME -> Page({ TopBar("Home", { vm.goHome() }, "Site",
                vm.relay.shops.firstOrNull { it.shopId == shopId }?.name,
                action = if (vm.relay.busy) null else "Check now", onAction = { vm.relay.round() }) }) { SiteHome(c) }
            SiteScreen.SEND_OUT -> Page({ TopBar("Site", toHome, "Send out") }) { SendOut(c) }
            SiteScreen.BRING_BACK -> Page({ TopBar("Site", toHome, "Bring back") }) { BringBack(c) }
            SiteScreen.RECEIVED -> Page({ TopBar("Site", toHome, "Sign for delivery") }) { Received(c) }
            SiteScreen.METER -> Page({ TopBar("Site", toHome, "Read a meter") }) { Meter(c) }
            SiteScreen.REGISTER -> Page({ TopBar("Site", toHome, "Site register") }) { Register(c) }
        }
    }
}

/** A screen: its top bar over a scrolling column of cards. */
@Composable
private fun Page(top: @Composable () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize()) {
        top()
        // The content and a 24 dp space at its end scroll together under a top bar that stays
        // fixed.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp)) {
            content()
            Spaced(24)
        }
    }
}

/**
 * The site home: who is recording, the site work actions with the count of deliveries not yet
 * signed for, and the notes this phone has sent for the shop.
 */
@Composable
private fun ColumnScope.SiteHome(c: Ctx) {
    val vm = c.vm
    // Seeded once from vm.siteBy; later changes to vm.siteBy do not reset this remembered copy.
    val name = remember { mutableStateOf(vm.siteBy) }
    // The helper returns a ColumnScope extension, which is then called on the card's own scope.
    ECard("Recorded by") { SiteHomeNameAndSave(vm, name)(this) }
    ECard("Site work") {
        SiteHomeActions(vm, c, c.site.open.count { !it.signed })(this)
        SiteHomeRegisterAction(vm)(this)
    }
    // Only notes whose shopId matches the chosen shop are listed.
    val mine = vm.relay.siteNotes.filter { it.shopId == c.shopId }
    ECard("Notes from this phone") {
        if (mine.isEmpty()) Text("None yet.", color = muted, fontSize = 13.sp)
        SiteHomeEntryContent(mine, Instant.now(), vm)
    }
}

/** Checks a scanned or typed code and puts it on the note as a line, or says why it cannot go. */
internal fun sendOutTake(
    lines: SnapshotStateList<OutDraft>,
    ctx: Ctx,
    problem: MutableState<String>,
    typed: MutableState<String>,
    code: String,
) {
    // Rebuilds the lines already on the note so SiteChecks.scan can judge the new code against
    // them. A quantity that is not a whole number counts as 0 here.
    val already = lines.map { SiteNotes.OutLine(it.item, it.qty.toIntOrNull() ?: 0, parseHours(it.hours), it.fuel, it.condition) }
    // On success the item becomes a new draft line and both the typed code and the problem are
    // cleared. On failure the exception's message, or an empty string, becomes the problem.
    SiteChecks.scan(ctx.site, code, already)
        .onSuccess { lines.add(OutDraft(it)); typed.value = ""; problem.value = "" }
        .onFailure { problem.value = it.message.orEmpty() }
}

/**
 * Builds a dispatch note: scanned lines, photos, destination, transport and the site signature,
 * all held as remembered state until sent.
 */
@Composable
private fun ColumnScope.SendOut(c: Ctx) {
    val context = LocalContext.current
    val lines = remember { mutableStateListOf<OutDraft>() }
    val typed = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf("") }
    // Null contents, as from a cancelled scan, add nothing.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { r ->
        r.contents?.let { sendOutTake(lines, c, problem, typed, it) }
    }
    val photos = remember { mutableStateListOf<Photo>() }
    val dest = remember { mutableStateOf("customer") }
    val customer = remember { mutableStateOf("") }
    val picking = remember { mutableStateOf("") }
    val contract = remember { mutableStateOf("") }
    val bill = remember { mutableStateOf<Int?>(null) }
    val repairer = remember { mutableStateOf("") }
    val siteName = remember { mutableStateOf("") }
    val dueBack = remember { mutableStateOf<String?>(null) }
    val driver = remember { mutableStateOf("") }
    val vehicle = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val transport = remember { mutableStateOf("") }
    val drawn = remember { Drawn() }
    val receivedBy = remember { mutableStateOf("") }
    // Fixed when the screen is first composed and passed to c.base; the other screens pass
    // minuteNow() at the moment of sending.
    val startedAt = remember { minuteNow() }
    val sendProblem = remember { mutableStateOf("") }

    ECard("What is going out") {
        SendOutScanContent(scanner, c, typed, lines, problem)(this)
        Problem(problem.value)
    }
    // key(d) ties each card's state to its draft object, so taking one line off does not shift
    // other cards' state onto the wrong line.
    for (d in lines) key(d) {
        ECard("${d.item.fleetNo} ${d.item.name}", action = "Take off", onAction = { lines.remove(d) }) {
            SendOutDraftContent(d)(this)
        }
    }
    ECard("Photos") { SendOutPhotosContent(photos)(this) }
    ECard("Where it goes") {
        SendOutDestinationContent(c, context, dest, customer, picking, contract, bill, repairer, siteName, dueBack)(this)
    }
    ECard("Transport") { SendOutTransportContent(c, driver, vehicle, notes, transport)(this) }
    ECard("Received on site") { SendOutBody(lines, startedAt, drawn, siteName, receivedBy)(this) }

    // picking names the open pick dialog, with "" meaning none; a pick or a close always resets
    // it.
    val close = { picking.value = "" }
    // The bill list comes from the currently chosen contract and is empty without one. The bill
    // number is the option id and is turned back into an Int on pick, and "Not to a bill" gives
    // null.
    when (picking.value) {
        "customer" -> PickDialog("Customer", c.site.customers.map { it.id to it.name },
            onPick = { customer.value = it.orEmpty(); close() }, onClose = close)
        "contract" -> PickDialog("Contract", c.site.contracts.map { it.id to it.label },
            onPick = { contract.value = it.orEmpty(); close() }, onClose = close)
        "bill" -> PickDialog("Bill it is charged to",
            c.site.contracts.firstOrNull { it.id == contract.value }?.bills.orEmpty().map { "${it.number}" to "Bill ${it.number} ${it.title}" },
            none = "Not to a bill", onPick = { bill.value = it?.toInt(); close() }, onClose = close)
    }

    Problem(sendProblem.value)
    // Disabled until at least one line is on the note.
    EButton("Send it out", Modifier.fillMaxWidth(), kind = "green", enabled = lines.isNotEmpty()) {
        // Any error() inside, or any exception from the SiteNotes builder or c.send, is caught and
        // its message shown above the button, and nothing is sent.
        runCatching {
            // An uncounted item always goes as 1. A counted item needs a whole number above zero,
            // so "0" or "two" stops the send with a message naming the fleet number. hours() gives
            // null for a blank reading and throws for one that does not parse.
            val out = lines.map { d ->
                val qty = if (!d.item.counted) 1
                    else d.qty.trim().toIntOrNull()?.takeIf { it > 0 } ?: error("Say how many ${d.item.fleetNo} are going.")
                SiteNotes.OutLine(d.item, qty, hours(d.hours, d.item.fleetNo), d.fuel, d.condition)
            }
            val to = dest.value
            // Each destination field is sent only for its own kind. With dest "repair", for
            // example, customer, contract and bill are null and only repairer is set, while the
            // site name goes with every kind except "repair". The transport charge is parsed only
            // on an owner's phone.
            val note = SiteNotes.dispatch(
                c.base(SiteNotes.DISPATCH, startedAt, photos.toList(), drawn.signature(receivedBy.value)),
                destKind = to,
                customerId = customer.value.takeIf { to == "customer" && it.isNotEmpty() },
                contractId = contract.value.takeIf { to == "contract" && it.isNotEmpty() },
                jobBill = bill.value.takeIf { to == "contract" },
                repairer = repairer.value.takeIf { to == "repair" },
                site = siteName.value.takeIf { to != "repair" },
                dueBackOn = dueBack.value,
                driver = driver.value,
                vehicle = vehicle.value,
                receivedBy = receivedBy.value,
                notes = notes.value,
                transportMinor = if (c.money) charge(transport.value, "delivery") else 0L,
                lines = out,
            )
            // Counted items appear as fleet number and quantity, for example "P12 x 4", and other
            // items by fleet number alone.
            c.send(note, "Out: " + out.joinToString(", ") { if (it.item.counted) "${it.item.fleetNo} x ${it.qty}" else it.item.fleetNo })
        }.onFailure { sendProblem.value = it.message.orEmpty() }
    }
}

/**
 * Builds a return against one open note: a draft per line, photos, and collection details signed
 * by the person handing over.
 */
@Composable
private fun ColumnScope.BringBack(c: Ctx) {
    var chosen by remember { mutableStateOf<String?>(null) }
    // chosen holds a note id. If that id is not among the open notes, note is null and the list
    // shows instead.
    val note = c.site.open.firstOrNull { it.id == chosen }
    if (note == null) {
        ECard("Which note is coming back") {
            if (c.site.open.isEmpty()) Text("Nothing is out.", color = muted, fontSize = 13.sp)
            for (n in c.site.open) NoteRow(n) { chosen = n.id }
        }
        return
    }
    // These drafts and every field below are keyed on note.id, so choosing a different note starts
    // from empty drafts.
    val drafts = remember(note.id) { note.lines.map { BackDraft(it) } }
    val photos = remember(note.id) { mutableStateListOf<Photo>() }
    val collectedBy = remember(note.id) { mutableStateOf("") }
    val notes = remember(note.id) { mutableStateOf("") }
    val transport = remember(note.id) { mutableStateOf("") }
    val handedBy = remember(note.id) { mutableStateOf("") }
    val drawn = remember(note.id) { Drawn() }
    val problem = remember(note.id) { mutableStateOf("") }

    ECard(listOfNotNull(note.number, note.destination).joinToString(", "), action = "Another note", onAction = { chosen = null }) {
        NoteSummary(note)
    }
    for (d in drafts) ECard("${d.line.fleetNo} ${d.line.name}") { BackDraftFields(d.line, d, c.money) }
    ECard("Photos") { PhotoStripSection(photos) }
    ECard("Collection") { BringBackFieldsContent(collectedBy, notes, c, transport, handedBy, drawn)(this) }

    Problem(problem.value)
    // Needs both the collector's name and the name of the person handing over.
    EButton("Bring it back", Modifier.fillMaxWidth(), kind = "green",
        enabled = collectedBy.value.isNotBlank() && handedBy.value.isNotBlank()) {
        runCatching {
            val back = drafts.mapNotNull { d ->
                val line = d.line
                // Unlike sending out, 0 is accepted here; blank text, text that is not a whole
                // number, or a negative count stops the send.
                val qty = d.qty.trim().toIntOrNull()?.takeIf { it >= 0 } ?: error("Say how many ${line.fleetNo} are back.")
                // A line with none back stays out on the note.
                if (qty == 0) return@mapNotNull null
                // A reading is taken only for an uncounted line that went out with hours or is
                // charged by the hour. A message from SiteChecks.meter stops the send, with the
                // fleet number in front of it.
                val hoursIn = if (!line.counted && (line.hoursOutTenths != null || line.byHours)) {
                    val reading = parseHours(d.hours)
                    SiteChecks.meter(line, reading)?.let { error("${line.fleetNo}: $it") }
                    reading
                } else null
                // A blank damaged count means 0, and other text that is not a whole number stops
                // the send. The damage and fuel charges are parsed only on an owner's phone.
                SiteNotes.BackLine(
                    line = line,
                    qty = qty,
                    qtyDamaged = d.damaged.trim().ifEmpty { "0" }.toIntOrNull() ?: error("Say how many ${line.fleetNo} are damaged."),
                    hoursInTenths = hoursIn,
                    fuel = d.fuel,
                    condition = d.condition,
                    toRepair = d.toRepair,
                    damageMinor = if (c.money) charge(d.damage, "damage") else 0L,
                    fuelMinor = if (c.money) charge(d.fuelCharge, "fuel") else 0L,
                )
            }
            // If every line had 0 back, no note is sent and this message shows.
            if (back.isEmpty()) error("Nothing on the note is marked as back.")
            val sent = SiteNotes.returned(
                c.base(SiteNotes.RETURNED, minuteNow(), photos.toList(), drawn.signature(handedBy.value)),
                dispatchId = note.id,
                collectedBy = collectedBy.value,
                notes = notes.value,
                transportMinor = if (c.money) charge(transport.value, "collection") else 0L,
                lines = back,
            )
            c.send(sent, "Back: " + note.number)
        }.onFailure { problem.value = it.message.orEmpty() }
    }
}

/**
 * Signs for one delivery that is still unsigned: a name, a drawn signature and optional photos.
 */
@Composable
private fun ColumnScope.Received(c: Ctx) {
    val unsigned = c.site.open.filter { !it.signed }
    var chosen by remember { mutableStateOf<String?>(null) }
    val note = unsigned.firstOrNull { it.id == chosen }
    if (note == null) {
        ECard("Which delivery is being signed for") {
            if (unsigned.isEmpty()) Text("Everything out is signed for.", color = muted, fontSize = 13.sp)
            for (n in unsigned) NoteRow(n) { chosen = n.id }
        }
        return
    }
    val by = remember(note.id) { mutableStateOf("") }
    val drawn = remember(note.id) { Drawn() }
    val photos = remember(note.id) { mutableStateListOf<Photo>() }
    val problem = remember(note.id) { mutableStateOf("") }

    ECard(note.number, action = "Another note", onAction = { chosen = null }) { ReceivedSignatureContent(note, by, drawn)(this) }
    ECard("Photos") { ReceivedPhotosContent(photos)(this) }
    Problem(problem.value)
    // The button needs a name and some drawing. drawn.signature can still return null, which shows
    // its own message asking for a line rather than a dot.
    EButton("Signed for", Modifier.fillMaxWidth(), kind = "green", enabled = by.value.isNotBlank() && !drawn.empty) {
        val signature = drawn.signature(by.value)
        if (signature == null) problem.value = "Sign in the box, with a line rather than a dot."
        else c.send(SiteNotes.received(c.base(SiteNotes.RECEIVED, minuteNow(), photos.toList(), signature), note.id),
            "Signed for: " + note.number)
    }
}

/**
 * Sends an hour-meter reading for one machine, chosen from the (note, line) pairs that
 * c.site.metered returns.
 */
@Composable
private fun ColumnScope.Meter(c: Ctx) {
    val machines = c.site.metered()
    var chosen by remember { mutableStateOf<String?>(null) }
    val pick = machines.firstOrNull { it.second.id == chosen }
    if (pick == null) {
        ECard("Which machine") {
            if (machines.isEmpty()) Text("No machine is out by the hour meter.", color = muted, fontSize = 13.sp)
            for ((n, l) in machines) Action("${l.fleetNo} ${l.name}", listOfNotNull(n.number, n.destination).joinToString(", ")) { chosen = l.id }
        }
        return
    }
    val (note, line) = pick
    // Keyed on line.id, so choosing another machine clears the reading, photos and problem.
    val reading = remember(line.id) { mutableStateOf("") }
    val photos = remember(line.id) { mutableStateListOf<Photo>() }
    val problem = remember(line.id) { mutableStateOf("") }

    ECard("${line.fleetNo} ${line.name}", action = "Another machine", onAction = { chosen = null }) {
        MeterReadingContent(note, line, reading)(this)
    }
    ECard("Photo") { MeterPhotosContent(photos)(this) }
    Problem(problem.value)
    EButton("Send the reading", Modifier.fillMaxWidth(), kind = "green") {
        // parseHours gives tenths of an hour, so "5,200.5" becomes 52005, and text it cannot read
        // becomes null.
        val tenths = parseHours(reading.value)
        val wrong = SiteChecks.meter(line, tenths)
        // When the reading does not parse and SiteChecks.meter gives no message, the problem text
        // is set to empty and nothing is sent.
        if (wrong != null || tenths == null) problem.value = wrong.orEmpty()
        else c.send(SiteNotes.reading(c.base(SiteNotes.READING, minuteNow(), photos.toList(), null), line.id, tenths),
            "Meter: ${line.fleetNo} at ${showHours(tenths)}")
    }
}

/**
 * Sends a day's labour register for one contract, with one draft per worker.
 */
@Composable
private fun ColumnScope.Register(c: Ctx) {
    val context = LocalContext.current
    val contractId = remember { mutableStateOf<String?>(null) }
    val contract = c.site.contracts.firstOrNull { it.id == contractId.value }
    // picking pairs the dialog's name with the worker draft it fills, which is null for the
    // contract dialog; "" means no dialog is open.
    val picking = remember { mutableStateOf<Pair<String, WorkerDraft?>>("" to null) }
    // Defaults to today's date as ISO text.
    val day = remember { mutableStateOf(LocalDate.now().toString()) }
    // Starts with one blank worker. Since "Take off" shows only when there is more than one
    // worker, the list never drops below one.
    val workers = remember { mutableStateListOf(WorkerDraft()) }
    val notes = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf("") }

    ECard("The day") {
        RegisterDayFields(contract, context, picking, day)
        Field("Notes", notes.value, { notes.value = it }, lines = 2)
    }
    workers.forEachIndexed { i, w ->
        key(w) {
            ECard("Worker ${i + 1}", action = if (workers.size > 1) "Take off" else null, onAction = { workers.remove(w) }) {
                WorkerDraftFields(w, c, contract, picking)
            }
        }
    }
    EButton("Add a worker", Modifier.fillMaxWidth()) { workers.add(WorkerDraft()) }

    val (what, draft) = picking.value
    val close = { picking.value = "" to null }
    when (what) {
        "contract" -> PickDialog("Contract", c.site.contracts.map { it.id to it.label },
            onPick = { contractId.value = it; close() }, onClose = close)
        "employee" -> PickDialog("Employee", c.site.employees.map { it.id to it.name },
            onPick = { draft?.employee = it; close() }, onClose = close)
        "grade" -> PickDialog("Grade", c.site.grades.map { it.id to it.name }, none = "No grade",
            onPick = { draft?.grade = it; close() }, onClose = close)
        "bill" -> PickDialog("Bill", contract?.bills.orEmpty().map { "${it.number}" to "Bill ${it.number} ${it.title}" },
            none = "Not to a bill", onPick = { draft?.bill = it?.toInt(); close() }, onClose = close)
    }

    Problem(problem.value)
    // Enabled only once a contract is chosen.
    EButton("Send the register", Modifier.fillMaxWidth(), kind = "green", enabled = contract != null) {
        runCatching {
            val on = contract ?: error("Choose the contract.")
            // A listed worker needs an employee, and a casual worker needs a name. Hours are
            // parsed directly, so blank hours stop the send, while overtime goes through hours(),
            // where blank means 0.
            val lines = workers.mapIndexed { i, w ->
                val who = "worker ${i + 1}"
                if (!w.casual && w.employee == null) error("Choose the employee for $who.")
                if (w.casual && w.casualName.isBlank()) error("Give the name of $who.")
                SiteNotes.Worker(
                    employeeId = w.employee.takeUnless { w.casual },
                    casualName = w.casualName.takeIf { w.casual },
                    casualIdNo = w.casualId.takeIf { w.casual },
                    gradeId = w.grade,
                    // A bill of another contract, chosen before the contract changed, is not sent.
                    billNo = w.bill?.takeIf { b -> on.bills.any { it.number == b } },
                    hoursTenths = parseHours(w.hours) ?: error("The hours for $who are not a number of hours."),
                    overtimeTenths = hours(w.overtime, who) ?: 0,
                )
            }
            // A register carries no photos and no signature.
            val note = SiteNotes.register(c.base(SiteNotes.REGISTER, minuteNow(), emptyList(), null), on.id, day.value, notes.value, lines)
            // shortDate gives null for text that is not a date, and then the raw day text is used
            // in the summary.
            c.send(note, "Register: ${shortDate(day.value) ?: day.value}, ${on.label}")
        }.onFailure { problem.value = it.message.orEmpty() }
    }
}

/** An open note to choose: its number and where it went, then how long it has been out. */
@Composable
private fun ColumnScope.NoteRow(n: OpenNote, onClick: () -> Unit) {
    // The whole row is the tap target and calls onClick with nothing else.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 7.dp)) {
        Text(listOfNotNull(n.number, n.destination).joinToString(", "), color = navy, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        NoteSummary(n)
    }
}

/** What stops a note from going, in red; nothing when there is nothing. */
@Composable
private fun Problem(text: String) {
    if (text.isNotEmpty()) Text(text, color = danger, fontSize = 12.5.sp)
}

/** A typed meter reading in tenths; null when blank, and a problem when it is not a reading. */
private fun hours(text: String, of: String): Int? =
    if (text.isBlank()) null else parseHours(text) ?: error("The hours for $of are not a reading, for example 5,200.5.")

/** A typed charge in minor units; 0 when blank, and a problem when it is not an amount. */
private fun charge(text: String, what: String): Long =
    if (text.isBlank()) 0L else Pricing.parseMoney(text) ?: error("The $what charge is not an amount.")
