package com.garrivik.launcher.ui.site

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.site.OpenLine
import com.garrivik.launcher.site.showHours
import com.garrivik.launcher.ui.muted
import com.garrivik.launcher.ui.estimates.Field

/** The fields for receiving a line back. */
@Composable
internal fun ColumnScope.BackDraftFields(
    line: OpenLine,
    draft: BackDraft,
    charges: Boolean
) {
    // The label shows the outstanding count as a guide, and nothing here holds the entered
    // quantity to it.
    Field(label = "Back now, of ${line.outstanding} out",
        value = draft.qty, onValue = { draft.qty = it }, numeric = true)
    // Counted lines skip hours and fuel entirely; only uncounted lines show them.
    if (line.counted) {
        // A counted line also records how many of those came back damaged.
        Field("Of those, damaged", draft.damaged, { draft.damaged = it }, "0", numeric = true)
    } else {
        // Otherwise: the hour meter reading, when the line tracks hours, and the fuel level.
        if (line.hoursOutTenths != null || line.byHours) {
            // The "out at" hint appears only when a start reading exists; a byHours line without
            // one still asks for the meter.
            val out = line.hoursOutTenths?.let { ", out at ${showHours(it)}" }.orEmpty()
            Field("Hours on the meter$out", draft.hours, { draft.hours = it }, numeric = true)
        }
        Text("Fuel", color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 4.dp))
        // Picking the selected fuel level again clears it.
        Choices(FUEL.map { it to it }, draft.fuel,
            { draft.fuel = if (draft.fuel == it) "" else it })
    }
    Field("Condition", draft.condition, { draft.condition = it },
        "Good, or what is wrong with it")
    // The two-way choice maps onto the toRepair boolean through the "yes" and "no" keys.
    Choices(listOf("no" to "Back to the yard", "yes" to "Straight to repair"),
        if (draft.toRepair) "yes" else "no",
        { draft.toRepair = it == "yes" })
    // Charge fields appear only when charges is set; otherwise draft.damage and draft.fuelCharge
    // are left as they are.
    if (charges) {
        Field("Damage charged", draft.damage, { draft.damage = it }, "0.00", numeric = true)
        Field("Fuel charged", draft.fuelCharge, { draft.fuelCharge = it }, "0.00", numeric = true)
    }
}
