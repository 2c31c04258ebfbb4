package com.garrivik.launcher.ui.coming

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrivik.launcher.coming.Client
import com.garrivik.launcher.coming.ComingItem
import com.garrivik.launcher.coming.ComingTab
import com.garrivik.launcher.coming.PlanScreen
import com.garrivik.launcher.coming.PlannerState
import com.garrivik.launcher.ui.estimates.TopBar
import java.time.LocalDate

// ── Screen 1: Coming up ────────────────────────────────────────────────────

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

private fun LazyListScope.comingScreenItems(
    st:
    PlannerState,
    shown: List<ComingItem>,
    ask: ManagedActivityResultLauncher<Array<String>, Boolean>,
    today: LocalDate
) {
    // The calendar permission banner is skipped on the Tax tab only; every other tab asks when no
    // calendar is available.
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

        if (st.withOwnBusiness && own ==
            null
        ) {
            item {
                ownBusinessPrompt(
                    st
                )
            }
        }

        if (st.withOwnBusiness && own !=
            null && st.withClients
        ) {
            item {
                ownBusinessClients(st, own)
            }
        }

        if (!st.withOwnBusiness &&
            !st.withClients
        ) {
            item {
                QuietState()
            }
        }
    }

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

    // Relies on shown being ordered by date: a header is added only when the date differs from the
    // previous item's, so unsorted input would repeat headers for the same date.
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
            comingItemRow(
                it,
                today
            )
        }
    }

    // The empty message appears only when there is some source to draw from; with no clients, no
    // own business and no calendar, the prompts above already cover the screen.
    if (shown.isEmpty() && (st.clients.isNotEmpty() || st.ownBusiness !=
        null || st.hasCalendar)
    ) {
        item { ComingEmpty() }
    }

    // Bottom spacer keeps the last row clear of anything drawn over the list's end.
    item { Spacer(Modifier.height(60.dp)) }
}

// ── Screen 2: Clients & deadlines ──────────────────────────────────────────

@Composable
private fun ClientsScreen(st: PlannerState) {
    var editing by remember { mutableStateOf<Client?>(null) }

    Column(Modifier.fillMaxSize()) {
        TopBar(
            left = "Coming up",
            onLeft = {
                st.setScreen(PlanScreen.COMING)
            },
            title = "Clients",
            right = "+ Add",
            onRight = {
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

            // Keys by client id so rows keep their state when clients are added, removed or
            // reordered; ids must be unique.
            items(
                st.clients,
                key = { it.id }
            ) { c ->
                ClientRow(c =
                    c, setEdit = { editing = it })
            }
        }
    }

    // A client counts as new when its id is not yet in the list, so the blank client from "+ Add"
    // opens as new while a tapped row opens for editing.
    editing?.let { c ->
        val isNew = st.clients.none {
            it.id == c.id
        }

        ClientDialog(
            c,
            isNew,
            {
                // Each dialog action clears editing afterwards so the dialog closes once the
                // change is applied.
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
    // Expects month-day text such as "03-31": splits on "-" and parses both parts, so "03-31"
    // gives 31 Mar. Text with fewer than two numeric parts throws.
    val (m, d) = mmdd.split("-").map { it.toInt() }

    // Month is one-based, so it is shifted to index MONTHS; a month outside 1..12 throws.
    return "$d ${MONTHS[m - 1]}"
}
