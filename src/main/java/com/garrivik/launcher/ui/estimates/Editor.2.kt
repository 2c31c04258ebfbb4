package com.garrivik.launcher.ui.estimates

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.AppCatalog
import com.garrivik.launcher.estimates.Customer
import com.garrivik.launcher.estimates.Draft
import com.garrivik.launcher.estimates.EstimatesState
import com.garrivik.launcher.estimates.PriceItem
import com.garrivik.launcher.estimates.Pricing
import com.garrivik.launcher.estimates.Profile
import com.garrivik.launcher.estimates.QuoteLine
import com.garrivik.launcher.ui.muted
import java.util.Locale

private fun readPicking(pickingDelegate: MutableState<Boolean>): Boolean {
    return pickingDelegate.value
}

private fun setPicking(pickingDelegate: MutableState<Boolean>, value: Boolean) {
    pickingDelegate.value = value
}

private fun readEditingLine(editingLineDelegate: MutableState<Int?>): Int? {
    return editingLineDelegate.value
}

private fun setEditingLine(editingLineDelegate: MutableState<Int?>, value: Int?) {
    editingLineDelegate.value = value
}

private fun setChoosingCustomer(choosingCustomerDelegate: MutableState<Boolean>, value: Boolean) {
    choosingCustomerDelegate.value = value
}

private fun readChoosingCustomer(choosingCustomerDelegate: MutableState<Boolean>): Boolean {
    return choosingCustomerDelegate.value
}

private fun readNewCustomer(newCustomerDelegate: MutableState<Customer>): Customer {
    return newCustomerDelegate.value
}

private fun setNewCustomer(newCustomerDelegate: MutableState<Customer>, value: Customer) {
    newCustomerDelegate.value = value
}

private fun setDraft(st: EstimatesState, change: Draft) {
    st.draft = change
}

/**
 * Closes the picker, appends the chosen price-list item as a new line at its list price
 * and opens that line for editing.
 */
private fun pickProduct(d: Draft, p: Profile, pickingDelegate: MutableState<Boolean>, st: EstimatesState, editingLineDelegate: MutableState<Int?>, item: PriceItem) {
    // The picker is closed before the draft changes, so it is not left open over the line being
    // edited.
    setPicking(pickingDelegate, false)
    // The new line starts with quantity 1000 and the item's list price; QuoteLine.priced is passed
    // the profile so the line is built from its settings.
    setDraft(st, d.copy(lines = d.lines + QuoteLine.priced(item, 1000, item.price, 0, p)))
    // The index is read from d, the draft before the append, so d.lines.size is the position of
    // the line just added.
    setEditingLine(editingLineDelegate, d.lines.size)
}

private fun taxLabel(l: QuoteLine, p: Profile): String = when {
    // A profile that is not VAT registered shows no tax label on any line, whatever the line's VAT
    // code.
    !p.vatRegistered -> ""
    // The standard rate is held in basis points, so 2000 becomes "20.0%". Locale.UK keeps the
    // decimal point as a dot.
    l.vatCode == Pricing.VatCode.STANDARD -> "%.1f%%".format(Locale.UK, p.standardRateBp / 100.0)
    l.vatCode == Pricing.VatCode.ZERO_RATED -> "0%"
    else -> "Exempt"
}

@Composable
private fun ProductPicker(p: Profile, onPick: (PriceItem) -> Unit, onClose: () -> Unit) {

    var q by remember { mutableStateOf("") }
    // Matches the folded query against name, SKU or category
    val shown = remember(q) {
        val s = AppCatalog.fold(q)
        // An empty folded query lists the whole price list rather than filtering on an empty
        // string.
        if (s.isEmpty()) {
            p.products
        } else {
            // A product with no category is matched against an empty string, so only its name or
            // SKU can match it.
            p.products.filter { AppCatalog.fold(it.name).contains(s) || AppCatalog.fold(it.sku).contains(s) || AppCatalog.fold(it.category ?: "").contains(s)
            }
        }
    }
    AlertDialog(onDismissRequest = onClose, confirmButton = { TextButton(onClose) { Text("Done") } }, title = { Text("Pick a product from the till") }, text = {
        Column {
            Field("Search", q, { q = it }, "Name, code or category")
            LazyColumn(Modifier.heightIn(max = 380.dp)) {
                // Rows are keyed by product id so that rows keep their identity as the filter
                // changes.
                items(shown, key = { it.id }) { item ->
                    TextButton(onClick = { onPick(item) }) { Text(item.name) }
                }
            }
            if (shown.isEmpty()) Text("Nothing matches. Only products on the till's price list can be quoted, so the till can ring the estimate up.", color = muted, fontSize = 12.5.sp)
        }
    })
}
