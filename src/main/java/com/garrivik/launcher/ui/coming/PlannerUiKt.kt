package com.garrivik.launcher.ui.coming

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.coming.Client
import com.garrivik.launcher.coming.ComingTab
import com.garrivik.launcher.coming.PlanScreen
import com.garrivik.launcher.coming.PlannerState
import com.garrivik.launcher.ui.muted
import com.garrivik.launcher.ui.navy
import com.garrivik.launcher.ui.segment
import com.garrivik.launcher.ui.estimates.TopBar
import java.time.LocalDate

// This part of the file holds the ComingScreen composable: its top bar, the
// tab row that filters the coming items, the item list and the business dialog.
// Members declared in other parts of the class that this part uses:
//   private fun comingListContent(st: PlannerState, shown: List<ComingItem>, ask: ManagedActivityResultLauncher<String, Boolean>, today: LocalDate, lazyListScope: LazyListScope)
//   private fun ClientDialog(c: Client, isNew: Boolean, onSave: (Client) -> Unit, onDelete: () -> Unit, onClose: () -> Unit, title: String, canDelete: Boolean)
@Composable
private fun ComingScreen(
    st: PlannerState,
    posBusinessName: String?,
    onHome: () -> Unit,
) {
    // Read once per composition and passed to the list, so all rows compare against the same day.
    val today = LocalDate.now()
    // The permission result is ignored. refresh() runs whether the permission was granted or
    // denied, so the state is reloaded either way.
    val ask = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { st.refresh() }

    Column(Modifier.fillMaxSize()) {
        // The action opens the client list when clients are enabled. Otherwise it opens the
        // own-business dialog. When neither is enabled the label is null, and the click would
        // still set BUSINESS.
        TopBar(
            "Home",
            onHome,
            "Coming up",
            actionLabel = if (st.withClients) "Clients"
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
            // One equal-width segment per ComingTab entry, in declaration order. A tap only sets
            // st.tab.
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

        // The filter is recomputed on every recomposition from st.coming and st.tab. TAX and
        // MEETINGS split the items by isTax, so every item shows in exactly one of them, and ALL
        // shows them all.
        val shown = st.coming.filter {
            when (st.tab) {
                ComingTab.ALL -> true
                ComingTab.TAX -> it.isTax
                ComingTab.MEETINGS -> !it.isTax
            }
        }

        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
            comingListContent(st, shown, ask, today, this)
        }
    }

    // Drawn after the Column so the dialog sits over the list. Without a saved own business, a
    // blank client is prefilled with the point-of-sale name, or an empty name when that is null.
    // Delete is disabled, and both save and close return to the coming screen.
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
