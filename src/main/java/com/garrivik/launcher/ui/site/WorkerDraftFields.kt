/*
 * Edits one worker draft in a column, writing each change straight into the draft's properties.
 * The staff or casual choice decides whether an employee picker or free-text name and ID fields
 * show. The employee, grade and bill rows put their field key and the draft into the shared
 * picking state.
 */
package com.garrivik.launcher.ui.site

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrivik.launcher.site.ContractChoice
import com.garrivik.launcher.ui.estimates.Field

@Composable
internal fun ColumnScope.WorkerDraftFields(
    draft: WorkerDraft,
    ctx: Ctx,
    contract: ContractChoice?,
    picking: MutableState<Pair<String, WorkerDraft?>>,
    ) {
    // The choice maps the draft's boolean to a key and back, so any key other than casual makes
    // the worker staff.
    Choices(
        listOf("staff" to "On the payroll", "casual" to "A casual"),
        if (draft.casual) "casual" else "staff",
    ) { draft.casual = it == "casual" }

    if (!draft.casual) {
        // Looks up the stored employee id in the site list; with no match the row shows a null
        // value.
        val employee = ctx.site.employees.firstOrNull { it.id == draft.employee }
        PickRow("Employee", employee?.name) { picking.value = "employee" to draft }
    } else {
        Field("Name", draft.casualName, { draft.casualName = it }, capitalize = true)
        Field("ID number", draft.casualId, { draft.casualId = it })
    }

    val grade = ctx.site.grades.firstOrNull { it.id == draft.grade }
    PickRow("Grade", grade?.name, hint = "Their last rate, if they have one") {
        picking.value = "grade" to draft
    }

    // The bill row appears only when a contract is chosen and has bills; otherwise draft.bill is
    // neither shown nor changed.
    if (contract != null && contract.bills.isNotEmpty()) {
        val bill = contract.bills.firstOrNull { it.number == draft.bill }
        PickRow(
            "Bill",
            bill?.let { "Bill ${it.number} ${it.title}" },
            hint = "Not to a bill",
        ) {
            picking.value = "bill" to draft
        }
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Equal weights split the row width evenly between hours and overtime.
        Field("Hours", draft.hours, { draft.hours = it },
            numeric = true, modifier = Modifier.weight(1f))
        Field("Overtime", draft.overtime, { draft.overtime = it },
            hint = "0", numeric = true,
            modifier = Modifier.weight(1f))
    }
}
