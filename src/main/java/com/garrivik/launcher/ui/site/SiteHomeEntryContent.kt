/*
 * Renders each outbox entry as a row with its summary, its recorded time, an optional number and a
 * pill showing the entry's state at the given instant. Entries whose state is refused or not
 * collected also get their reason, when one is set, and two tappable actions. Each action hands
 * the entry to the view model's relay to send it again or discard it. Nothing is kept between
 * calls, so every recomposition recomputes each state from now.
 */
package com.garrivik.launcher.ui.site

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.LauncherViewModel
import com.garrivik.launcher.site.NoteState
import com.garrivik.launcher.site.OutboxEntry
import com.garrivik.launcher.ui.blue
import com.garrivik.launcher.ui.danger
import com.garrivik.launcher.ui.estimates.Pill
import com.garrivik.launcher.ui.muted
import com.garrivik.launcher.ui.navy
import java.time.Instant

@Composable
internal fun ColumnScope.SiteHomeEntryContent(
    mine: List<OutboxEntry>,
    now: Instant?,
    vm: LauncherViewModel,
) {
    for (e in mine) {
        // now is force-unwrapped here, so a null instant throws NullPointerException as soon as
        // the list is non-empty; an empty list never reaches this line.
        val state = e.state(now!!)
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weighting the text column makes it take the leftover width, which keeps the pill at
            // the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(e.summary, color = navy, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                // The T separator of the recorded timestamp becomes a space, and a null number is
                // dropped rather than joined, so the line ends in ", written as 42" only when
                // number is 42.
                val mid =
                    listOfNotNull(
                        e.recordedAt.replace('T', ' '),
                        e.number?.let {
                            "written as $it"
                        },
                    ).joinToString(", ")
                Text(mid, color = muted, fontSize = 11.5.sp)
            }
            Pill(state.title)
        }
        // Refused or uncollected notes offer "Send again" or "Discard".
        if (state == NoteState.REFUSED || state == NoteState.NOT_COLLECTED) {
            // Reading reason into a local allows the smart cast to non-null for Text.
            val reason = e.reason
            if (reason != null) {
                Text(
                    text = reason,
                    modifier = Modifier.padding(top = 2.dp),
                    color = danger,
                    fontSize = 12.sp,
                )
            }
            Row(
                modifier = Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = "Send again",
                    modifier =
                        Modifier.clickable { vm.relay.sendAgain(e) },
                    color = blue,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "Discard",
                    modifier =
                        Modifier.clickable { vm.relay.discard(e) },
                    color = danger,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
