/*
 * Summarises a delivery note, its items and place, above a name field and signature pad; the typed
 * name goes into a caller-owned MutableState and the strokes into the shared Drawn.
 */
package com.garrivik.launcher.ui.site

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garrivik.launcher.site.OpenNote
import com.garrivik.launcher.ui.muted
import com.garrivik.launcher.ui.navy
import com.garrivik.launcher.ui.estimates.Field

// Card body for receipt on site: what was delivered, where, and who signed for it.
internal class ReceivedSignatureContent(
    private val note: OpenNote,
    private val by: MutableState<String>,
    private val drawn: Drawn,
) {

    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        // Counted lines show a quantity, so fleet number "A12" with 3 outstanding reads "A12 x 3";
        // uncounted lines show only the fleet number.
        Text(
            note.lines.joinToString(", ") { if (it.counted) "${it.fleetNo} x ${it.outstanding}" else it.fleetNo },
            color = navy,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            listOfNotNull(note.destination, note.site).joinToString(", "),
            modifier = Modifier.padding(bottom = 8.dp),
            color = muted,
            fontSize = 12.sp,
        )
        Field(
            "Received by",
            by.value,
            { by.value = it },
            hint = "Name, and what they are on site",
            requiredField = true,
        )
        SignaturePad(drawn)
    }
}
