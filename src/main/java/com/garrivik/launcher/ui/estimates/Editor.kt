package com.garrivik.launcher.ui.estimates

import android.app.DatePickerDialog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.estimates.Customer
import com.garrivik.launcher.estimates.Draft
import com.garrivik.launcher.estimates.EstimateBook
import com.garrivik.launcher.estimates.EstimatesState
import com.garrivik.launcher.estimates.Pricing
import com.garrivik.launcher.estimates.Profile
import com.garrivik.launcher.estimates.QuoteLine
import com.garrivik.launcher.ui.blue
import com.garrivik.launcher.ui.montserrat
import com.garrivik.launcher.ui.muted
import com.garrivik.launcher.ui.navy
import java.time.LocalDate

// The estimate editor: the top bar, the scrolling cards for the customer,
// items, totals, validity, lead time and notes, and the pickers and dialogs
// that sit over them.
@Composable
fun EditorScreen(st: EstimatesState) {
    // Nothing is drawn until both a draft and a profile exist; the editor has no empty state of
    // its own.
    val d = st.draft ?: return
    val p = st.profile ?: return

    // Every edit replaces the whole draft. The lambdas below copy from the d captured in this
    // composition, so each change starts from the draft as it was last drawn.
    fun set(change: Draft) {
        st.draft = change
    }

    var picking by remember { mutableStateOf(false) }
    var editingLine by remember { mutableStateOf<Int?>(null) }
    var choosingCustomer by remember { mutableStateOf(false) }
    var newCustomer by remember { mutableStateOf<Customer?>(null) }
    val ctx = LocalContext.current

    Column(Modifier.fillMaxSize().imePadding()) {
        // The title shows the estimate number once the draft has one.
        TopBar(
            back = "Back",
            onBack = { st.back() },
            title = d.number ?: "New estimate",
            subtitle = if (d.number == null) "EST-M" else null,
        )
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {

            // The customer card shows the chosen customer, or a name for an
            // enquiry when there is none.
            ECard(
                "Prepared for",
                if (d.customer != null) "Change" else "Customers",
                onAction = { choosingCustomer = true },
            ) {
                val c = d.customer
                if (c != null) {
                    Text(c.name, color = navy, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // Missing contact fields are skipped, so the commas only ever join values that
                    // are present.
                    val detail = listOfNotNull(c.phone, c.address, c.city, c.vatNumber?.let { "VAT $it" })
                        .joinToString(", ")
                    // With no contact details at all, the detail line is left out instead of
                    // showing as an empty row.
                    if (detail.isNotEmpty()) {
                        Text(detail, color = muted, fontSize = 12.5.sp)
                    }
                    Text(
                        "Edit details",
                        color = blue,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 6.dp).clickable { newCustomer = c },
                    )
                } else {
                    Field(
                        label = "A name for an enquiry",
                        value = d.customerName,
                        onValue = { text -> set(d.copy(customerName = text)) },
                        hint = "For example Chiedza Builders",
                        capitalize = true,
                    )
                    // This explains the choice between a plain enquiry name and a saved customer.
                    Text(
                        "Or add them as a customer, so the till puts the sale on their account.",
                        color = muted, fontSize = 12.sp,
                    )
                    Text(
                        "+ New customer",
                        color = blue, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 6.dp).clickable {
                            // Starts from the name typed so far.
                            newCustomer = Customer(EstimateBook.newId(), d.customerName.trim())
                        },
                    )
                }
            }

            // Items
            ECard("Items", "Price list", onAction = { picking = true }) {
                if (d.lines.isEmpty()) {
                    Text("No items yet.", color = muted, fontSize = 13.sp)
                }
                // The row remembers its index so the line dialog edits that same position in the
                // list.
                d.lines.forEachIndexed { i, line ->
                    Row(
                        Modifier.fillMaxWidth().clickable { editingLine = i }.padding(vertical = 7.dp),
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(line.name, color = navy, fontSize = 13.5.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // Quantity, the price, any discount and the tax.
                            val discount = if (line.discount > 0L) ", less " + Pricing.money(line.discount) else ""
                            Text(
                                Pricing.formatQty(line.quantityMilli) + " x " +
                                    Pricing.money(line.basePrice) + discount +
                                    "  " + taxLabel(line, p),
                                color = muted, fontSize = 11.5.sp,
                            )
                        }
                        Text(
                            Pricing.money(line.lineTotal),
                            color = navy, fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                }
                Text(
                    "+ Add an item",
                    color = blue, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 6.dp).clickable { picking = true },
                )
            }

            // Totals
            ECard {
                // A profile that is not VAT registered shows only the single estimated total, with
                // no VAT breakdown.
                if (p.vatRegistered) {
                    // d.total already includes VAT, so the net amount is the difference. A total
                    // of 1150 with VAT of 150 shows 1000 excluding VAT.
                    KV("Total excluding VAT", Pricing.money(d.total - d.vat))
                    KV("VAT", Pricing.money(d.vat))
                }
                Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Estimated total", Modifier.weight(1f), color = muted, fontSize = 13.sp)
                    Text(
                        "${p.currency} " + Pricing.money(d.total),
                        color = navy, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold,
                        fontFamily = montserrat,
                    )
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                // The date the estimate holds until, if any.
                Column(Modifier.weight(1f)) {
                    ECard(
                        "Valid until",
                        if (d.validUntil != null) "None" else null,
                        { set(d.copy(validUntil = null)) },
                    ) {
                        Text(
                            d.validUntil?.let { longDate(it) } ?: "No stated expiry",
                            modifier = Modifier.fillMaxWidth().clickable {
                                // validUntil is held as an ISO date string. When it is null or
                                // does not parse, the picker opens thirty days from today.
                                val current = runCatching { LocalDate.parse(d.validUntil) }
                                    .getOrDefault(LocalDate.now().plusDays(30))
                                // DatePickerDialog counts months from 0 while LocalDate counts
                                // from 1. That is why the month is reduced going in and increased
                                // coming out: March is passed as 2 and comes back as m = 2, which
                                // gives month 3.
                                DatePickerDialog(
                                    ctx, { _, y, m, day ->
                                        set(d.copy(validUntil = LocalDate.of(y, m + 1, day).toString()))
                                    }, current.year, current.monthValue - 1, current.dayOfMonth,
                                ).show()
                            }.padding(vertical = 4.dp),
                            color = navy, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }

            ECard("Lead time and notes") {
                Field(
                    label = "How long the work takes once accepted",
                    value = d.leadTime,
                    onValue = { text -> set(d.copy(leadTime = text)) },
                    hint = "For example 2 days from deposit",
                )
                Field(
                    label = "Notes printed on the estimate",
                    value = d.notes,
                    onValue = { text -> set(d.copy(notes = text)) },
                    lines = 3,
                )
            }
            Spaced(4)
        }
        Row(Modifier.fillMaxWidth().padding(14.dp)) {
            EButton(
                label = "Save and preview",
                Modifier.fillMaxWidth(),
                kind = "navy",
                enabled = d.lines.isNotEmpty(),
                onClick = { st.saveDraft() },
            )
        }
    }

    if (picking) {
        // The new line is appended, and d.lines.size is read from the list before the append. That
        // size is therefore the index of the new line, which the line dialog opens on. With two
        // lines already, the new one sits at index 2.
        ProductPicker(
            p,
            onPick = { item ->
                // Add the picked product and open it in the line dialog.
                set(d.copy(lines = d.lines + Pricing.lineFor(item, p)))
                picking = false
                editingLine = d.lines.size
            },
            onDismiss = { picking = false },
        )
    }

    // A tapped line opens in the line dialog; a line that has gone away
    // closes it.
    val lineIndex = editingLine
    if (lineIndex != null) {
        // This reads st.draft rather than d, and uses getOrNull, so an index past the current list
        // is treated as a line that has gone away.
        val line = st.draft?.lines?.getOrNull(lineIndex)
        // Clearing the index here causes another composition, in which the dialog is no longer
        // shown.
        if (line == null) editingLine = null
        else {
            // This is null when the line's product is not in the profile's product list;
            // LineDialog receives that null as it is.
            val item = p.products.firstOrNull { it.id == line.productId }
            LineDialog(
                line = line,
                item = item,
                profile = p,
                onChange = { changed ->
                    st.draft = st.draft!!.copy(lines = st.draft!!.lines.toMutableList().also { it[lineIndex] = changed })
                    editingLine = null
                },
                onDelete = {
                    st.draft = st.draft!!.copy(lines = st.draft!!.lines.filterIndexed { i, _ -> i != lineIndex })
                    editingLine = null
                },
                onDismiss = { editingLine = null },
            )
        }
    }

    // Picking sets the customer on the draft. Clearing removes it and leaves customerName as it
    // was.
    if (choosingCustomer) {
        CustomerPicker(
            st.customers,
            onPick = { c ->
                set(d.copy(customer = c))
                choosingCustomer = false
            },
            onClear = {
                // Drop the customer and go back to a plain enquiry.
                set(d.copy(customer = null))
                choosingCustomer = false
            },
            onDismiss = { choosingCustomer = false },
        )
    }

    // Saving also copies the customer's name into customerName. This keeps the enquiry name in
    // step with the chosen customer's name.
    newCustomer?.let { customer ->
        CustomerDialog(
            customer = customer,
            onSave = { saved ->
                set(d.copy(customer = saved, customerName = saved.name))
                newCustomer = null
            },
            onDismiss = { newCustomer = null },
        )
    }
}

/** The tax the line carries, as it appears on the estimate itself. */
fun taxLabel(line: QuoteLine, p: Profile): String = when {
    // When the profile is not registered, every line reads as exempt, whatever rate the line
    // carries.
    !p.vatRegistered || line.vatRate == 0 -> "Exempt of VAT"
    line.priceIncludes -> "VAT ${line.vatRate} per cent included"
    else -> "VAT ${line.vatRate} per cent added"
}
