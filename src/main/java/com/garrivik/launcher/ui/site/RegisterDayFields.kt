/*
 * Adds the register's contract and day picker rows to a column, and both write back through state
 * the caller owns.
 */
package com.garrivik.launcher.ui.site

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garrivik.launcher.site.ContractChoice
import com.garrivik.launcher.ui.estimates.shortDate

@Composable
internal fun ColumnScope.RegisterDayFields(
    contract: ContractChoice?,
    context: Context,
    picking: MutableState<Pair<String, WorkerDraft?>>,
    day: MutableState<String>,
    ) {
    // Only records a contract pick by key with a null draft; the chooser itself is not opened
    // here.
    PickRow("Contract", contract?.label) { picking.value = "contract" to null }
    // The date picker starts at the current day and writes the chosen value straight back into
    // day.
    PickRow("Day", shortDate(day.value)) {
        pickDate(context, day.value) { day.value = it }
    }
}
