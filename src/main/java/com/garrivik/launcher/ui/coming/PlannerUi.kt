/*
 * Compose screens for a planner: PlannerRoot takes the PlannerState from the view model and shows
 * the screen that its editing and screen fields select. Each screen reads that shared state and
 * writes to it directly, so moving between screens is only an assignment to st.screen or
 * st.editing. Coming up lists the upcoming items through the selected tab, with prompt cards above
 * them. The Clients screen and ClientDialog edit clients, and the Notes screen and NoteEditor
 * handle notes. ClientPicker and CommunityDialog are separate dialogs that report back only
 * through their callbacks.
 */
package com.garrivik.launcher.ui.coming

import android.Manifest
import android.content.Intent
import android.provider.ContactsContract
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.LauncherViewModel
import com.garrivik.launcher.coming.Client
import com.garrivik.launcher.coming.ComingItem
import com.garrivik.launcher.coming.ComingTab
import com.garrivik.launcher.coming.Note
import com.garrivik.launcher.coming.Obligations
import com.garrivik.launcher.coming.PlanScreen
import com.garrivik.launcher.coming.PlannerState
import com.garrivik.launcher.ui.blue
import com.garrivik.launcher.ui.danger
import com.garrivik.launcher.ui.noteText
import com.garrivik.launcher.ui.noteIcon
import com.garrivik.launcher.ui.noteTextDim
import com.garrivik.launcher.ui.estimates.ECard
import com.garrivik.launcher.ui.estimates.Field
import com.garrivik.launcher.ui.estimates.TopBar
import com.garrivik.launcher.ui.green
import com.garrivik.launcher.ui.line
import com.garrivik.launcher.ui.montserrat
import com.garrivik.launcher.ui.muted
import com.garrivik.launcher.ui.navy
import com.garrivik.launcher.ui.page
import com.garrivik.launcher.ui.segment
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * The locale is fixed at UK so weekday and month names stay English whatever the device language.
 * A date formats as, for example, "Tue 4 Mar". Both dateHeader and noteDate use it.
 */
internal val DAY = DateTimeFormatter.ofPattern("EEE d MMM", Locale.UK)
/**
 * Fixed English abbreviations so the tile does not depend on device locale.
 * The position in this list plus one is the month number used for the year end.
 */
private val MONTHS = listOf(
    "Jan",
    "Feb",
    "Mar",
    "Apr",
    "May",
    "Jun",
    "Jul",
    "Aug",
    "Sep",
    "Oct",
    "Nov",
    "Dec"
)

// Surfaces
@Composable
fun PlannerRoot(vm: LauncherViewModel) {
    // st is the state every screen below reads and mutates, so the branch chosen further down
    // follows whatever st.screen and st.editing hold at each recomposition.
    val st = vm.planner
    // Back handling: editor → list; sub-screens (clients/notes) → Planner home.
    // On the Planner home itself back is not intercepted.
    val canIntercept = st.screen != PlanScreen.COMING || st.editing != null
    // NoteEditor registers its own BackHandler later in composition. The dispatcher calls the most
    // recently added enabled callback, so back from the editor runs its leave() rather than this
    // branch. This handler still closes a sub-screen, and the business dialog too, since that
    // dialog is shown only while st.screen is BUSINESS.
    BackHandler(enabled = canIntercept) {
        when {
            st.editing != null -> st.editing = null
            else               -> st.screen = PlanScreen.COMING
        }
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(page)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Editing takes priority over st.screen, so a note stays open even after the screen field
        // changes. PlanScreen.BUSINESS has no branch here and falls to ComingScreen, which draws
        // the business dialog over the list.
        when {
            st.editing != null -> NoteEditor(st)
            st.screen == PlanScreen.CLIENTS -> ClientsScreen(st)
            st.screen == PlanScreen.NOTES   -> NotesScreen(st)
            else -> ComingScreen(
                st = st,
                posBusinessName = vm.estimates.profile?.name,
                onHome = { vm.goHome() },
            )
        }
    }
}

// Day tile
@Composable
fun DateBox(d: LocalDate) {
    Column(
        Modifier
            .width(42.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(page)
            .padding(vertical = 3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text("${d.dayOfMonth}", color = navy, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, fontFamily = montserrat)
        // monthValue runs 1..12, so subtracting one gives the index into MONTHS. For March, 3 - 1
        // = 2 gives "Mar", shown as "MAR".
        Text(MONTHS[d.monthValue - 1].uppercase(), color = muted, fontSize = 9.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp)
    }
}

// The ComingScreen composable: its top bar, the tab row that filters the coming items, the item
// list and the business dialog.
@Composable
private fun ComingScreen(
    st: PlannerState,
    posBusinessName: String?,
    onHome: () -> Unit,
) {
    // Today is read once per composition and passed down, so the headers and day counts in one
    // frame all compare against the same date.
    val today = LocalDate.now()
    // Calling refresh whatever the permission result means the list is rebuilt both when access is
    // granted and when it is refused.
    val ask = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { st.refresh() }

    Column(Modifier.fillMaxSize()) {
        // The action leads to Clients when clients are enabled; otherwise it opens the
        // own-business dialog by setting BUSINESS. Whether the action shows at all depends only on
        // the label, which is null when neither option is on.
        TopBar(
            "Home",
            onHome,
            "Coming up",
            action = if (st.withClients) "Clients"
            else if (st.withOwnBusiness) "Your business" else null,
        ) { st.screen = if (st.withClients) PlanScreen.CLIENTS else PlanScreen.BUSINESS }

        // Tabs that filter the coming items
        Row(
            Modifier
                .padding(horizontal = 14.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(segment)
                .padding(3.dp)
        ) {
            // There is one segment for each ComingTab entry, in declaration order. The selected
            // one gets a white background and navy text, and a tap stores the tab in st.tab, which
            // re-filters the list below.
            ComingTab.entries.forEach { t ->
                val on = t == st.tab
                Text(
                    t.title,
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (on) Color.White else Color.Transparent)
                        .clickable { st.tab = t }
                        .padding(vertical = 7.dp),
                    color = if (on) navy else muted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // ALL keeps everything, TAX keeps items with isTax set, and MEETINGS keeps the rest. The
        // when is exhaustive over ComingTab, so a new tab fails to compile until it is handled
        // here.
        val shown = st.coming.filter {
            when (st.tab) {
                ComingTab.ALL -> true
                ComingTab.TAX -> it.isTax
                ComingTab.MEETINGS -> !it.isTax
            }
        }

        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
            comingScreenItems(st, shown, ask, today)
        }
    }

    // The dialog starts from the saved own business. If there is none yet, it starts from a blank
    // client named after the estimates profile, or with an empty name. Deleting is switched off
    // and the delete callback does nothing. Save and close both return to COMING.
    if (st.screen == PlanScreen.BUSINESS) {
        ClientDialog(
            c = st.ownBusiness ?: Client.blank().copy(
                name = posBusinessName ?: ""
            ),
            isNew = false,
            onSave = { st.saveOwnBusiness(it); st.screen = PlanScreen.COMING },
            onDelete = {},
            onClose = { st.screen = PlanScreen.COMING },
            title = "Your business",
            canDelete = false,
        )
    }
}

/**
 * This is a 24-hour clock, for example "14:05". ComingRow and noteDate both use it.
 */
private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.UK)
@Composable
fun ComingRow(item: ComingItem, today: LocalDate) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        DateBox(item.date)
        Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
            Text(
                text = item.title,
                color = navy, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            // The time comes first, then ", ", then the detail. An empty detail on a non-tax item
            // becomes "In your calendar", so 09:30 with no detail reads "09:30, In your calendar".
            val line = buildString {
                item.time?.let { append(it.format(TIME)); append(", ") }
                append(item.detail.ifEmpty { if (item.isTax) "" else "In your calendar" })
            }
            Text(
                text = line, color = muted, fontSize = 11.5.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 2,
            )
        }
        // Days-until label, shown for tax entries only.
        val days = ChronoUnit.DAYS.between(today, item.date)
        if (item.isTax) {
            // The count is whole days from today to the item's date: 0 gives "Today", 1 gives
            // "Tomorrow", and 12 gives "12 days".
            val label = when (days) { 0L -> "Today"; 1L -> "Tomorrow"; else -> "$days days" }
            // Counts of three or fewer, negative ones included, are drawn in the darker amber
            // colour instead of muted.
            val color = if (days <= 3) Color(0xFF9A6412) else muted
            Text(label, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 6.dp))
        }
    }
}

// ── Coming up ──────────────────────────────────────────────────────────────

private fun LazyListScope.comingScreenItems(
    st:
    PlannerState,
    shown: List<ComingItem>,
    ask: ManagedActivityResultLauncher<String, Boolean>,
    today: LocalDate
) {
    // The calendar banner is not shown on the Tax tab, because that tab never lists calendar
    // items.
    if (!st.hasCalendar && st.tab != ComingTab.TAX) {
        item {
            comingAskBanner(ask)
        }
    }

    // The own-business prompts and the quiet state are not shown on the
    // Meetings tab.
    if (st.tab != ComingTab.MEETINGS) {
        val own =
            st.ownBusiness

        // Own business is enabled but not yet set up, so a card asks for it to be set up.
        if (st.withOwnBusiness && own ==
            null
        ) {
            item {
                ownBusinessPrompt(
                    st
                )
            }
        }

        // With clients enabled, the top bar leads to the client list, so this card is the only way
        // to the own-business dialog.
        if (st.withOwnBusiness && own !=
            null && st.withClients
        ) {
            item {
                ownBusinessClients(st, own)
            }
        }

        // With neither option enabled, the quiet card points the user to Settings.
        if (!st.withOwnBusiness &&
            !st.withClients
        ) {
            item {
                QuietState()
            }
        }
    }

    // Clients are enabled but none exist yet. Like the cards above, this card is hidden on the
    // Meetings tab.
    if (st.withClients &&
        st.clients.isEmpty() &&
        st.tab != ComingTab.MEETINGS
    ) {
        item {
            noClientsPrompt(
                st
            )
        }
    }

    // Items, with a date header before each new date.
    var last: LocalDate? = null

    // A header is added whenever the date changes from the previous item, so items are expected to
    // be grouped by date. For example, dates 4 Mar, 4 Mar, 5 Mar produce: header, row, row,
    // header, row. If items of one date are not adjacent, that date gets a second header.
    for (it in shown) {
        if (it.date != last) {
            last = it.date

            item {
                dateHeader(
                    it,
                    today
                )
            }
        }

        item {
            ComingRow(
                it,
                today
            )
        }
    }

    // The empty message appears only when there is at least one source of dates (clients, own
    // business or calendar). Without one, the prompt cards above already explain why the list is
    // empty.
    if (shown.isEmpty() && (st.clients.isNotEmpty() || st.ownBusiness !=
        null || st.hasCalendar)
    ) {
        item { ComingEmpty() }
    }

    // Trailing space at the end of the list.
    item { Spacer(Modifier.height(60.dp)) }
}

// Asks for calendar access; the launcher's callback refreshes the list whatever the answer.
@Composable
private fun comingAskBanner(ask: ManagedActivityResultLauncher<String, Boolean>) {
    PromptCard("Your meetings", "Allow calendar access to see your meetings here too.", "Allow") {
        ask.launch(Manifest.permission.READ_CALENDAR)
    }
}

@Composable
private fun ownBusinessPrompt(st: PlannerState) {
    PromptCard("Your business", "Set up your business's VAT category, payroll and year end to see its tax dates.", "Set up") {
        st.screen = PlanScreen.BUSINESS
    }
}

// While clients are shown the top bar leads to them, so your own business is reached from here.
@Composable
private fun ownBusinessClients(st: PlannerState, own: Client) {
    // The summary reads, for example, "No VAT · Year end 31 Mar" for a year end stored as "03-31".
    val sub = listOf(
        own.vatCategory?.let { "VAT category ${it.name}" } ?: "No VAT",
        "Year end ${yearEndText(own.yearEnd)}",
    ).joinToString(" · ")
    // If Obligations reports that the profile cannot be scheduled, its message goes on a new line;
    // otherwise nothing is added.
    val gap = Obligations.cannotSchedule(own.profile)?.let { "\n$it" }.orEmpty()
    PromptCard("Your business", "${own.name}\n$sub$gap", "Edit") { st.screen = PlanScreen.BUSINESS }
}

// Neither product is chosen, so there are no tax dates to work out.
@Composable
private fun QuietState() {
    PromptCard("Your products", "Choose your products in Settings to see your business's or your clients' tax dates here.")
}

@Composable
private fun noClientsPrompt(st: PlannerState) {
    PromptCard("Clients", "Add your clients to see their tax dates here.", "Add clients") {
        st.screen = PlanScreen.CLIENTS
    }
}

// The cards above the list: a line of text and the one step it asks for, if any.
@Composable
private fun PromptCard(title: String, text: String, action: String? = null, onAction: () -> Unit = {}) {
    Column(Modifier.padding(top = 10.dp)) {
        ECard(title, action, onAction) { Text(text, color = navy, fontSize = 13.sp, lineHeight = 18.sp) }
    }
}

// A day heading in the list, e.g. "Today, Tue 4 Mar".
@Composable
private fun dateHeader(item: ComingItem, today: LocalDate) {
    val day = item.date.format(DAY)
    // The date is compared by value, so an item dated tomorrow gets "Tomorrow, Wed 5 Mar" and any
    // later date shows the bare day.
    val label = when (item.date) {
        today -> "Today, $day"
        today.plusDays(1) -> "Tomorrow, $day"
        else -> day
    }
    Text(label, Modifier.padding(top = 14.dp, bottom = 2.dp), color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun ComingEmpty() {
    Text("Nothing in the next 60 days.", Modifier.padding(vertical = 30.dp), color = muted, fontSize = 13.sp)
}

// ── Clients & deadlines ────────────────────────────────────────────────────

@Composable
private fun ClientsScreen(st: PlannerState) {
    // This holds the client open in the dialog; null means no dialog. It is local to this screen,
    // so it is lost when the user leaves Clients.
    var editing by remember { mutableStateOf<Client?>(null) }

    Column(Modifier.fillMaxSize()) {
        TopBar(
            back = "Coming up",
            onBack = {
                st.screen = PlanScreen.COMING
            },
            title = "Clients",
            action = "+ Add",
            onAction = {
                editing =
                    Client.blank()
            }
        )

        LazyColumn(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (st.clients.isEmpty()) {
                item {
                    ClientsEmpty()
                }
            }

            // Rows are keyed by client id, so an edited client keeps its row identity as the list
            // changes.
            items(
                st.clients,
                key = { it.id }
            ) { c ->
                ClientRow(c =
                    c, setEdit = { editing = it })
            }
        }
    }

    // A client counts as new when its id is not in st.clients, for example one just made by "+
    // Add". That hides the remove link in the dialog. Save, delete and close all clear editing,
    // which dismisses the dialog.
    editing?.let { c ->
        val isNew = st.clients.none {
            it.id == c.id
        }

        ClientDialog(
            c,
            isNew,
            {
                st.saveClient(it)

                editing = null
            },
            onDelete = {
                st.deleteClient(c)

                editing = null
            },
            onClose = {
                editing = null
            }
        )
    }
}

private fun yearEndText(mmdd: String): String {
    // The input is expected as "MM-DD". A part that is not a number throws NumberFormatException,
    // and a string without "-" fails the two-part destructuring.
    val (m, d) = mmdd.split("-").map { it.toInt() }

    // For example, "12-31" gives m = 12, d = 31 and the text "31 Dec".
    return "$d ${MONTHS[m - 1]}"
}

@Composable
private fun ClientsEmpty() {
    Text(
        "No clients yet. Tap + Add to add one; their tax dates then show under Coming up.",
        Modifier.padding(vertical = 30.dp), color = muted, fontSize = 13.sp,
    )
}

// One client: name, then phone, VAT category and year end. A tap opens it for editing.
@Composable
private fun ClientRow(c: Client, setEdit: (Client) -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp)).background(Color.White)
            .border(1.dp, line, RoundedCornerShape(13.dp))
            .clickable { setEdit(c) }.padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        Text(c.name, color = navy, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        // listOfNotNull drops a null phone, so a client without one shows only the VAT and
        // year-end parts.
        val sub = listOfNotNull(
            c.phone,
            c.vatCategory?.let { "VAT category ${it.name}" } ?: "No VAT",
            "Year end ${yearEndText(c.yearEnd)}",
        ).joinToString(" · ")
        Text(sub, color = muted, fontSize = 12.sp, maxLines = 1)
        Obligations.cannotSchedule(c.profile)?.let { Text(it, color = muted, fontSize = 12.sp) }
    }
}

// The client dialog lets the user edit a client's name, phone, VAT category, payroll flag and
// year end, pick a phone contact, and save or delete the client.
@Composable
private fun ClientDialog(
    c: Client,
    isNew: Boolean,
    onSave: (Client) -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
    title: String? = null,
    canDelete: Boolean = true,
) {
    // These fields are seeded from c only the first time the dialog is composed. Edits stay local
    // until Save builds a copy of c.
    var name by remember { mutableStateOf(c.name) }
    var phone by remember { mutableStateOf(c.phone ?: "") }
    var vat by remember { mutableStateOf(c.vatCategory) }
    var payroll by remember { mutableStateOf(c.operatesPayroll) }
    // The month is taken from the "MM" part of yearEnd, so "03-31" starts with March selected.
    var month by remember { mutableStateOf(c.yearEnd.substringBefore("-").toInt()) }

    val context = LocalContext.current
    // The picker returns a URI for the chosen entry. It is queried for the number in column 0 and
    // the display name in column 1. runCatching swallows any failure of the query, such as a
    // SecurityException, and leaves the fields as they were.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        r.data?.data?.let { uri ->
            runCatching {
                context.contentResolver.query(
                    uri, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME), null, null, null
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        phone = cursor.getString(0) ?: ""
                        // The contact's name fills the field only when it is still blank, so a
                        // name already typed is kept.
                        if (name.isBlank()) name = cursor.getString(1) ?: ""
                    }
                }
            }
        }
    }

    // Save trims the name, and a phone that is blank after trimming becomes null. The year end is
    // stored as "MM-DD" with the last day of the chosen month: February always gets 28, and other
    // months get their month length, so April saves "04-30". Save stays disabled while the name is
    // blank.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(title ?: if (isNew) "New client" else "Client", fontFamily = montserrat, fontSize = 18.sp) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Field("Name", name, { name = it }, capitalize = true)
                Field("Phone, for calls and WhatsApp", phone, { phone = it })
                Text(
                    "Choose from contacts",
                    modifier = Modifier
                        .padding(bottom = 10.dp)
                        .clickable { pick.launch(Intent(Intent.ACTION_PICK).setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE)) },
                    color = blue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                )

                Text("VAT category, from their registration letter", color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp)
                        .clip(RoundedCornerShape(10.dp)).background(segment).padding(3.dp)
                ) {
                    // Null comes first as "None", followed by every VatCategory entry. Tapping one
                    // only changes the local vat until Save.
                    for (cat in listOf<Obligations.VatCategory?>(null) + Obligations.VatCategory.entries) {
                        val selected = cat == vat
                        Text(
                            cat?.name ?: "None",
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (selected) Color.White else Color.Transparent)
                                .clickable { vat = cat }
                                .padding(vertical = 7.dp),
                            color = if (selected) navy else muted,
                            fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center
                        )
                    }
                }
                // The explanation follows the selected category, and "None" gets the
                // not-registered text.
                Text(
                    vat?.note ?: "Not registered for VAT, so no VAT dates.",
                    color = muted, fontSize = 12.sp, lineHeight = 16.sp
                )

                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Runs a payroll (PAYE dates)", color = navy, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Switch(payroll, { payroll = it }, colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = green))
                }

                Text("Financial year ends at the end of", color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                // chunked(6) splits the twelve months into two rows of six. The month number is
                // rebuilt from row and column: row 1, column 2 gives 1*6 + 2 + 1 = 9, which is
                // Sep.
                MONTHS.chunked(6).forEachIndexed { row, group ->
                    Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        group.forEachIndexed { col, m ->
                            val mm = row * 6 + col + 1
                            val selected = mm == month
                            Text(
                                m,
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (selected) green else segment)
                                    .clickable { month = mm }
                                    .padding(vertical = 6.dp),
                                color = if (selected) navy else muted,
                                fontSize = 12.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center
                            )
                        }
                    }
                }
                // Removal is offered only for a client already in the list, and only where the
                // caller allows it. The own-business dialog passes canDelete = false.
                if (!isNew && canDelete) {
                    Text(
                        "Remove this client",
                        modifier = Modifier.padding(top = 14.dp).clickable(onClick = onDelete),
                        color = danger, fontSize = 13.sp
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val day = if (month == 2) 28 else YearMonth.of(2027, month).lengthOfMonth()
                    onSave(c.copy(name = name.trim(), phone = phone.trim().ifEmpty { null }, vatCategory = vat, operatesPayroll = payroll, yearEnd = "%02d-%02d".format(Locale.UK, month, day)))
                },
                enabled = name.isNotBlank()
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClose) { Text("Cancel") } }
    )
}

// --- NOTES ------------------------------------------------------------------
@Composable
private fun NotesScreen(st: PlannerState) {
    // The list and the floating "+ New note" button share one Box, so the button sits over the
    // bottom-end corner of the list.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            TopBar("Coming up", { st.screen = PlanScreen.COMING }, "Notes")
            LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (st.notes.isEmpty()) item { Text("No notes yet — tap + to add one.", color = noteTextDim.copy(alpha = .6f), fontSize = 13.sp, modifier = Modifier.padding(vertical = 30.dp)) }
                // A tap on the row opens the note through st.openNote, and the close icon deletes
                // it straight away.
                items(st.notes, key = { it.id }) { n ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp)).background(Color.White.copy(alpha = .03f))
                            .clickable { st.openNote(n) }.padding(start = 12.dp, end = 4.dp, top = 10.dp, bottom = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(noteTitle(n), color = noteText, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                            // Empty parts are dropped, and the line is hidden when nothing is
                            // left.
                            val sub = listOfNotNull(noteDate(n), noteClient(st, n)).joinToString(" · ")
                            if (sub.isNotEmpty()) Text(sub, color = noteTextDim, fontSize = 12.sp, maxLines = 1)
                        }
                        PlainIconButton(Icons.Default.Close, "Delete", noteIcon) { st.deleteNote(n) }
                    }
                }
                // This extra space lets the last note scroll up clear of the floating button.
                item { Spacer(Modifier.height(90.dp)) }
            }
        }
        Text(
            "+ New note", Modifier.align(Alignment.BottomEnd).padding(18.dp)
                .clip(RoundedCornerShape(18.dp)).background(green).clickable { st.newNote() }.padding(horizontal = 18.dp, vertical = 14.dp),
            color = navy, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold,
        )
    }
}

private fun noteTitle(n: Note): String = n.title

// When the note was last saved, e.g. "Tue 4 Mar, 14:05".
private fun noteDate(n: Note): String =
    Instant.ofEpochMilli(n.updatedAt).atZone(ZoneId.systemDefault()).toLocalDateTime()
        .let { "${it.format(DAY)}, ${it.format(TIME)}" }

// A note holds only its id, text and time, so it names no client.
private fun noteClient(st: PlannerState, n: Note): String? = null

// An icon with a round touch target and no background of its own.
@Composable
private fun PlainIconButton(icon: ImageVector, contentDescription: String, tint: Color, onClick: () -> Unit) {
    Box(
        Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription, Modifier.size(18.dp), tint = tint) }
}

// Editor for the note being edited: a top bar with Done (and Delete for a note that
// already has text), and a text field with a hint while it is empty.
@Composable
private fun NoteEditor(st: PlannerState) {
    val n = st.editing ?: return
    // Keyed on the note id, so opening a different note starts from that note's text, not from
    // text typed earlier.
    val text = remember(n.id) { mutableStateOf(n.text) }
    // Leaving deletes a note whose trimmed text is empty, and saves only when the trimmed text
    // differs from what the note held. Either way it clears st.editing, which returns PlannerRoot
    // to its previous screen.
    fun leave() {
        val t = text.value.trim()
        if (t.isEmpty()) st.deleteNote(n)
        else if (t != n.text) st.saveNote(t)
        st.editing = null
    }
    BackHandler { leave() }
    Column(Modifier.fillMaxSize().imePadding()) {
        TopBar(
            back = "Done",
            onBack = { leave() },
            title = if (n.text.isEmpty()) "New note" else "Note",
            action = if (n.text.isEmpty()) null else "Delete",
            onAction = { st.deleteNote(n) }
        )
        BasicTextField(
            value = text.value,
            onValueChange = { text.value = it },
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp)
                .padding(bottom = 14.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                .border(1.dp, line, RoundedCornerShape(14.dp))
                .padding(14.dp),
            textStyle = TextStyle(color = navy, fontSize = 16.sp, lineHeight = 23.sp),
            cursorBrush = SolidColor(blue),
            decorationBox = { inner ->
                Box {
                    // The hint is drawn in the same Box as the field, underneath the input, and
                    // only while the text is empty.
                    if (text.value.isEmpty()) {
                        Text(
                            "Write it down. It stays on this phone.",
                            color = muted, fontSize = 16.sp
                        )
                    }
                    inner()
                }
            }
        )
    }
}

private fun noteEditorText(textState: MutableState<String>): String = textState.value

private fun setNoteEditorText(textState: MutableState<String>, s: String) {
    textState.value = s
}

private fun saveNoteOnClick(st: PlannerState, textState: MutableState<String>) {
    st.saveNote(noteEditorText(textState))
}

private fun saveNoteOnDone(st: PlannerState, textState: MutableState<String>) {
    st.saveNote(noteEditorText(textState))
}

// Dialog listing only the clients that have a phone number.
@Composable
fun ClientPicker(
    title: String,
    clients: List<Client>,
    onPick: (Client) -> Unit,
    onOther: (() -> Unit)?,
    onClose: () -> Unit,
) {
    // Clients with a null, empty or whitespace-only phone are left out, since a pick is only
    // useful with a number.
    val withPhone = clients.filter { !it.phone.isNullOrBlank() }
    // The confirm slot holds Close, and the dismiss slot holds the optional "Other number" action,
    // which appears only when onOther is given.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("CLOSE") } },
        dismissButton = {
            if (onOther != null) {
                TextButton(onClick = onOther) { Text("OTHER NUMBER") }
            }
        },
        title = { Text(title, fontSize = 18.sp, fontFamily = montserrat) },
        text = {
            Column {
                if (withPhone.isEmpty()) {
                    Text(
                        "Clients with a phone number appear here. Add them under Coming up, Clients.",
                        color = muted,
                        fontSize = 13.sp,
                    )
                }
                // The list is capped at 360dp of height, so a long client list scrolls inside the
                // dialog.
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    // Items are addressed by index into withPhone and keyed by client id.
                    // ClientPickerItem reads the same list, so both must be given the filtered
                    // list.
                    items(withPhone.size, key = { withPhone[it].id }) { i ->
                        ClientPickerItem(withPhone, onPick, i)
                    }
                }
            }
        },
    )
}

// One client in the picker: name and phone; a tap picks them.
@Composable
private fun ClientPickerItem(clients: List<Client>, onPick: (Client) -> Unit, index: Int) {
    // The index comes from items(withPhone.size), so it is always within the list passed in.
    val c = clients[index]
    Column(Modifier.fillMaxWidth().clickable { onPick(c) }.padding(vertical = 10.dp)) {
        Text(c.name, color = navy, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(c.phone.orEmpty(), color = muted, fontSize = 12.5.sp)
    }
}

// Dialog for entering the community's invite link; saving is only enabled for a non-blank link.
@Composable
fun CommunityDialog(current: String, onSave: (String) -> Unit, onClose: () -> Unit) {
    // Seeded once from current. The link is passed to onSave exactly as typed, without trimming.
    var link by remember { mutableStateOf(current) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Set the staff community's invite link") },
        text = {
            Column {
                Text(
                    "Paste the Community's invite link, from WhatsApp: the group's info, Invite via link, Copy link.",
                    color = muted, fontSize = 13.sp, lineHeight = 18.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                Field("Link", link, { link = it }, "https://chat.whatsapp.com/...")
            }
        },
        confirmButton = { TextButton(onClick = { onSave(link) }, enabled = link.isNotBlank()) { Text("Save") } },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
    )
}
