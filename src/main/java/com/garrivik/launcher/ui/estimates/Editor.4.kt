package com.garrivik.launcher.ui.estimates

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.AppCatalog
import com.garrivik.launcher.estimates.Customer
import com.garrivik.launcher.estimates.EstimateLine
import com.garrivik.launcher.estimates.EstimatesStore
import com.garrivik.launcher.ui.muted

@Composable
private fun LineDialog(
    initial: EstimateLine?,
    onSave: (EstimateLine) -> Unit,
    onDone: () -> Unit,
) {
    // The description is held as a State object rather than delegated. That is why the save lambda
    // and the field read it through desc.value.
    val desc = remember { mutableStateOf(initial?.description.orEmpty()) }
    var qty by remember { mutableStateOf(initial?.qty?.toString() ?: "1") }
    // The price is seeded through money(), so the field opens with the same text the totals use. A
    // new line starts at money(0.0).
    var price by remember { mutableStateOf(EstimatesStore.money(initial?.unitPrice ?: 0.0)) }
    var discount by remember { mutableStateOf(initial?.discount?.toString() ?: "0") }

    // Save needs a non-blank description and a quantity that parses. Price and discount are not
    // checked here, so text that does not parse is saved as 0.0 below.
    val canSave = desc.value.isNotBlank() && (EstimatesStore.parseQty(qty) != null)
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(if (initial == null) "Add line" else "Edit line", fontWeight = FontWeight.Bold, fontSize = 16.sp) },
        confirmButton = {
            TextButton(enabled = canSave, onClick = {
                onSave(EstimateLine(
                    id = initial?.id ?: EstimatesStore.newLineId(),
                    description = desc.value,
                    qty = EstimatesStore.parseQty(qty) ?: 1.0,
                    unitPrice = EstimatesStore.parseQty(price) ?: 0.0,
                    discount = EstimatesStore.parseQty(discount) ?: 0.0,
                ))
            }) { Text("Save", fontWeight = FontWeight.Bold) }
        },
        dismissButton = { TextButton(onClick = onDone) { Text("Cancel", color = muted) } },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                Field("Description", desc.value, { desc.value = it })
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                    Box(Modifier.weight(1f)) { Field("Qty", qty, { qty = it }, keyboard = KeyboardType.Decimal) }
                    Box(Modifier.weight(1f)) { Field("Unit price", price, { price = it }, keyboard = KeyboardType.Decimal) }
                }
                Field("Discount %", discount, { discount = it }, keyboard = KeyboardType.Decimal)
                // The preview treats a quantity that does not parse as 0, but Save falls back to
                // 1.0. The shown total can therefore differ from what would be stored, though Save
                // is disabled while the quantity is unparsable.
                val q = EstimatesStore.parseQty(qty) ?: 0.0
                val p = EstimatesStore.parseQty(price) ?: 0.0
                val d = EstimatesStore.parseQty(discount) ?: 0.0
                // Discount is a percentage taken off the quantity times the price. For example, 2
                // × 50.0 with 10 gives 2 × 50.0 × 0.9 = 90.0. A discount over 100 makes the total
                // negative.
                Text("Line total: ${EstimatesStore.money(q * p * (1 - d / 100))}", color = muted, fontSize = 13.sp)
            }
        },
    )
}

@Composable
private fun CustomerPicker(
    all: List<Customer>,
    onPick: (Customer) -> Unit,
    onNone: () -> Unit,
    onClose: () -> Unit,
) {
    var q by remember { mutableStateOf("") }
    // Customers whose folded name contains the folded search text.
    val shown = all.filter { AppCatalog.fold(it.name).contains(AppCatalog.fold(q)) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Customer", fontWeight = FontWeight.Bold, fontSize = 16.sp) },
        confirmButton = { TextButton(onClick = onClose) { Text("Done", fontWeight = FontWeight.Bold) } },
        dismissButton = { TextButton(onClick = onNone) { Text("No customer") } },
        text = {
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                // The search box appears only when there are customers, and the hint only when
                // there are none.
                if (all.isEmpty()) {
                    Text("Customers added on this phone appear here. Add one with New customer.",
                        color = muted, fontSize = 13.sp)
                } else {
                    Field("Search", q, { q = it })
                }
                // The height is capped at 340dp so a long list scrolls inside the dialog instead
                // of pushing the buttons off screen.
                LazyColumn(Modifier.heightIn(max = 340.dp)) {
                    // Rows are keyed by customer id, so the ids are expected to be unique within
                    // the list.
                    items(shown, key = { it.id }) { c ->
                        Row(Modifier
                            .fillMaxWidth()
                            .clickable { onPick(c) }
                            .padding(vertical = 10.dp)) {
                            Column {
                                Text(c.name, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                                // Blank phone or address values are dropped so the subtitle has no
                                // stray separators. When both are blank, no subtitle row is shown.
                                val sub = listOfNotNull(
                                    c.phone.takeIf { it.isNotBlank() },
                                    c.address.takeIf { it.isNotBlank() },
                                ).joinToString(" · ")
                                if (sub.isNotBlank()) Text(sub, color = muted, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
        },
    )
}
