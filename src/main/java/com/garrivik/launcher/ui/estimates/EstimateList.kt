package com.garrivik.launcher.ui.estimates

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.estimates.EstScreen
import com.garrivik.launcher.estimates.EstTab
import com.garrivik.launcher.estimates.EstimateBook
import com.garrivik.launcher.estimates.EstimatesState
import com.garrivik.launcher.estimates.Pricing
import com.garrivik.launcher.ui.muted
import com.garrivik.launcher.ui.navy
import com.garrivik.launcher.ui.segment

/** The estimates kept on this phone, by tab, with the way to a new one and to the profile. */
@Composable
fun EstimateList(st: EstimatesState, onHome: () -> Unit) {
    val today = EstimateBook.today()
    val profile = st.profile

    Column(Modifier.fillMaxSize()) {
        TopBar("Home", onHome, "Estimates", profile?.tradingName ?: profile?.name, "Profile") {
            st.screen = EstScreen.PROFILE
        }
        // Open / Accepted / All.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp).clip(RoundedCornerShape(12.dp))
                .background(segment).padding(3.dp),
        ) {
            EstTab.entries.forEach { t ->
                Text(
                    t.title,
                    Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                        .background(if (st.tab == t) Color.White else Color.Transparent)
                        .clickable { st.tab = t }.padding(vertical = 8.dp),
                    color = if (st.tab == t) navy else muted, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
        }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            if (profile == null) {
                ECard("No business profile yet", "Copy it", { st.screen = EstScreen.PROFILE }) {
                    Text(
                        "Estimates are written from the till's price list. Copy the business profile from Decima POS first.",
                        color = muted, fontSize = 13.sp,
                    )
                }
            }
            val shown = st.visible(today)
            if (shown.isEmpty()) Text("No estimates here yet.", color = muted, fontSize = 13.sp)
            shown.forEach { q ->
                ECard {
                    Row(Modifier.fillMaxWidth().clickable { st.open(q) }, verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(q.who, color = navy, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text(
                                "${q.number}, ${q.currency} ${Pricing.money(q.total)}" +
                                    (shortDate(q.createdAt)?.let { ", $it" } ?: ""),
                                color = muted, fontSize = 12.5.sp,
                            )
                        }
                        Pill(q.shownStatus(today))
                    }
                }
            }
        }
        EButton("New estimate", Modifier.fillMaxWidth().padding(14.dp), "navy", profile != null) { st.newEstimate() }
    }
}
