/*
 * Shows when the line went out and its meter at dispatch as fixed rows, then collects the current
 * reading as text into a caller-owned MutableState; nothing here parses or checks the typed
 * number.
 */
package com.garrivik.launcher.ui.site

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.garrivik.launcher.site.OpenLine
import com.garrivik.launcher.site.OpenNote
import com.garrivik.launcher.site.showHours
import com.garrivik.launcher.ui.estimates.Field
import com.garrivik.launcher.ui.estimates.KV
import com.garrivik.launcher.ui.estimates.shortDate

// Card body for a meter reading: when the line went out, the meter then, and the reading now.
internal class MeterReadingContent(
    private val note: OpenNote,
    private val line: OpenLine,
    private val reading: MutableState<String>,
) {

    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        // Falls back to the raw outAt text when shortDate returns null, so a value it cannot
        // format still shows as stored.
        KV("Out at", "" + note.number + ", " + (shortDate(note.outAt) ?: note.outAt))
        // A missing dispatch reading shows "Not read" rather than hiding the row.
        KV("Meter when it went out", line.hoursOutTenths?.let { "${showHours(it)} h" } ?: "Not read")
        Field(
            label = "Reading now",
            value = reading.value,
            onValue = { reading.value = it },
            hint = "5,200",
            numeric = true,
        )
    }
}
