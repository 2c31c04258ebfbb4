/*
 * Renders the body of a send-out note in the caller's column: a one-line summary of the draft
 * lines, the site name with the start time, an editable received-by field and a signature pad. All
 * state lives in the constructor's lists and state objects, which the caller owns. This class only
 * reads them or writes to them, so entries survive recomposition.
 */
package com.garrivik.launcher.ui.site

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garrivik.launcher.ui.muted
import com.garrivik.launcher.ui.navy
import com.garrivik.launcher.ui.estimates.Field

import kotlin.collections.listOfNotNull

/** What is going out, where and when, who receives it on site, and their signature. */
internal class SendOutBody(
    private val lines: SnapshotStateList<OutDraft>,
    private val startedAt: String,
    private val drawn: Drawn,
    private val siteName: MutableState<String>,
    private val receivedBy: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Joins the lines with commas. A counted item shows its fleet number and quantity, so
        // fleet number A12 with qty 3 gives "A12 x 3". An uncounted item shows only its fleet
        // number.
        val lineText = buildString {
            for ((i, s) in lines.withIndex()) {
                if (i > 0) append(", ")
                append(if (s.item.counted) "${s.item.fleetNo} x ${s.qty}" else s.item.fleetNo)
            }
        }
        Text(lineText, fontSize = 14.sp, color = navy, fontWeight = FontWeight.SemiBold)
        val name = siteName.value
        // A blank site name becomes null and is dropped, so no leading comma appears.
        // substring(11) keeps startedAt from its twelfth character on, so a startedAt shorter than
        // 11 characters throws.
        Text(listOfNotNull(name.ifBlank { null }, "out at ${startedAt.substring(11)}").joinToString(", "),
            fontSize = 12.sp, color = muted, modifier = Modifier.padding(bottom = 8.dp))
        // Remembered with no key, so the lambda bound to the first receivedBy state it saw is
        // reused on every recomposition.
        val onReceivedBy = remember { { it: String -> receivedBy.value = it } }
        Field(
            label = "Received by",
            value = receivedBy.value,
            onValue = onReceivedBy,
            hint = "Name, and what they are on site",
            capitalize = true,
        )
        SignaturePad(drawn)
    }
}
