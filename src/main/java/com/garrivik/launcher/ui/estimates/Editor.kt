/*
 * Edits one estimate draft held in EstimatesState, drawing it as cards over a scroll and writing
 * every change back as a whole new Draft copy through st.draft. Four remembered flags decide which
 * overlay sits on top of the cards: the product picker, the line dialog for one line index, the
 * customer picker, or the customer details dialog. Picking a product appends a priced line and
 * opens it by index in the line dialog. That dialog parses the typed quantity, price and discount
 * into a preview line and hands it back only when every check passes. The customer dialog
 * validates and trims its fields before the customer goes onto the draft, and the private helpers
 * at the end read and write the same kinds of state holders directly.
 */
package com.garrivik.launcher.ui.estimates

import android.app.DatePickerDialog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.AppCatalog
import com.garrivik.launcher.estimates.Customer
import com.garrivik.launcher.estimates.Draft
import com.garrivik.launcher.estimates.EstimateBook
import com.garrivik.launcher.estimates.EstimatesState
import com.garrivik.launcher.estimates.PriceItem
import com.garrivik.launcher.estimates.Pricing
import com.garrivik.launcher.estimates.Profile
import com.garrivik.launcher.estimates.QuoteLine
import com.garrivik.launcher.ui.blue
import com.garrivik.launcher.ui.danger
import com.garrivik.launcher.ui.montserrat
import com.garrivik.launcher.ui.muted
import com.garrivik.launcher.ui.navy
import java.time.LocalDate

// The estimate editor: the top bar, the scrolling cards for the customer,
// items, totals, validity, lead time and notes, and the pickers and dialogs
// that sit over them.
@Composable
fun EditorScreen(st: EstimatesState) {
    // With no draft or no profile there is nothing to edit, so the screen draws nothing at all.
    val d = st.draft ?: return
    val p = st.profile ?: return

    // Every edit goes through here as a full Draft copy; d is the draft seen by this composition,
    // so a change built from it replaces st.draft with that snapshot plus the change.
    fun set(change: Draft) {
        st.draft = change
    }

    // Shows the product picker over the editor while true.
    var picking by remember { mutableStateOf(false) }
    // Index into the draft's lines of the line open in the line dialog, or null when none is open.
    var editingLine by remember { mutableStateOf<Int?>(null) }
    var choosingCustomer by remember { mutableStateOf(false) }
    // The customer being created or edited in the customer dialog; a non-null value means the
    // dialog is showing.
    var newCustomer by remember { mutableStateOf<Customer?>(null) }
    val ctx = LocalContext.current

    Column(Modifier.fillMaxSize().imePadding()) {
        // A draft without a number is titled as a new estimate.
        TopBar(
            back = "Back",
            onBack = { st.back() },
            title = d.number ?: "New estimate",
            subtitle = if (d.number == null) "EST-M" else null,
        )
        // The weight lets the cards scroll while the save button stays pinned below them.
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
                    // Only the fields that are present are joined, with the VAT number prefixed,
                    // so a customer with just a phone and a city shows those two separated by a
                    // comma.
                    val detail = listOfNotNull(c.phone, c.address, c.city, c.vatNumber?.let { "VAT $it" })
                        .joinToString(", ")
                    // When every detail is null the joined text is empty and the line is left out.
                    if (detail.isNotEmpty()) {
                        Text(detail, color = muted, fontSize = 12.5.sp)
                    }
                    // Opens the customer dialog on the current customer; saving there replaces it
                    // on the draft.
                    Text(
                        "Edit details",
                        color = blue,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 6.dp).clickable { newCustomer = c },
                    )
                } else {
                    // With no customer, the free-text name is kept on the draft as customerName.
                    Field(
                        label = "A name for an enquiry",
                        value = d.customerName,
                        onValue = { text -> set(d.copy(customerName = text)) },
                        hint = "For example Chiedza Builders",
                        capitalize = true,
                    )
                    Text(
                        "Or add them as a customer, so the till puts the sale on their account.",
                        color = muted, fontSize = 12.sp,
                    )
                    // Creates a customer with a fresh id from EstimateBook, which opens the
                    // customer dialog for it.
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
                // Each row captures its own index, so tapping it opens the line dialog for that
                // position in the list.
                d.lines.forEachIndexed { i, line ->
                    Row(
                        Modifier.fillMaxWidth().clickable { editingLine = i }.padding(vertical = 7.dp),
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(line.name, color = navy, fontSize = 13.5.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // Quantity, the price, any discount and the tax.
                            val discount = if (line.discount > 0L) ", less " + Pricing.money(line.discount) else ""
                            // The discount part is only added for a positive discount, and the tax
                            // wording comes from taxLabel with the profile.
                            Text(
                                Pricing.formatQty(line.quantityMilli) + " x " +
                                    Pricing.money(line.basePrice) + discount +
                                    "  " + taxLabel(line, p),
                                color = muted, fontSize = 11.5.sp,
                            )
                        }
                        // The right-hand amount is the line's own total as the line already holds
                        // it.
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
                // Only a VAT-registered profile splits out the tax; otherwise only the estimated
                // total shows.
                if (p.vatRegistered) {
                    // d.total includes the VAT, so the net is the difference: a total of 11500
                    // with 1500 VAT shows 10000 before formatting.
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
                    // The "None" action only appears while a date is set, and clears it back to no
                    // stated expiry.
                    ECard(
                        "Valid until",
                        if (d.validUntil != null) "None" else null,
                        { set(d.copy(validUntil = null)) },
                    ) {
                        Text(
                            d.validUntil?.let { longDate(it) } ?: "No stated expiry",
                            modifier = Modifier.fillMaxWidth().clickable {
                                // A missing or unparseable date makes LocalDate.parse throw, which
                                // runCatching turns into a default of 30 days from today.
                                val current = runCatching { LocalDate.parse(d.validUntil) }
                                    .getOrDefault(LocalDate.now().plusDays(30))
                                // The platform picker counts months from zero while LocalDate
                                // counts from one, so March goes in as 2 and a picked month of 2
                                // comes back as 3; the date is stored as its ISO text.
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
            // Saving is only possible once the draft has at least one line.
            EButton(
                label = "Save and preview",
                Modifier.fillMaxWidth(),
                kind = "navy",
                enabled = d.lines.isNotEmpty(),
                onClick = { st.saveDraft() },
            )
        }
    }

    // The picked item becomes a line priced by Pricing.lineFor; d.lines.size is the size before
    // the append, so it is exactly the new line's index, e.g. two existing lines give index 2.
    if (picking) {
        ProductPicker(
            p,
            onPick = { item ->
                // Add the picked product and open it in the line dialog.
                set(d.copy(lines = d.lines + Pricing.lineFor(item, p)))
                picking = false
                editingLine = d.lines.size
            },
            onClose = { picking = false },
        )
    }

    // A tapped line opens in the line dialog; a line that has gone away
    // closes it.
    val lineIndex = editingLine
    if (lineIndex != null) {
        // The line is read from the current st.draft rather than d, so a removed line or a shorter
        // list gives null.
        val line = st.draft?.lines?.getOrNull(lineIndex)
        // Clearing the index during composition makes the next pass draw no dialog.
        if (line == null) editingLine = null
        else {
            // The product is looked up on the price list by id; a null item lets the dialog remove
            // the line but not change it.
            val item = p.products.firstOrNull { it.id == line.productId }
            // Save and remove both rebuild the line list from st.draft at the moment of the click,
            // replacing or dropping the entry at lineIndex, and then close the dialog.
            LineDialog(
                line = line,
                item = item,
                profile = p,
                onSave = { changed ->
                    st.draft = st.draft!!.copy(lines = st.draft!!.lines.toMutableList().also { it[lineIndex] = changed })
                    editingLine = null
                },
                onRemove = {
                    st.draft = st.draft!!.copy(lines = st.draft!!.lines.filterIndexed { i, _ -> i != lineIndex })
                    editingLine = null
                },
                onClose = { editingLine = null },
            )
        }
    }

    // Picking sets the customer on the draft; "No customer" clears it, which brings back the
    // enquiry name field.
    if (choosingCustomer) {
        CustomerPicker(
            st.customers,
            onPick = { c ->
                set(d.copy(customer = c))
                choosingCustomer = false
            },
            onNone = {
                // Drop the customer and go back to a plain enquiry.
                set(d.copy(customer = null))
                choosingCustomer = false
            },
            onClose = { choosingCustomer = false },
        )
    }

    // On save the customer goes onto the draft and its trimmed name also becomes customerName, so
    // the enquiry name matches if the customer is later dropped.
    newCustomer?.let { customer ->
        CustomerDialog(
            c = customer,
            onSave = { saved ->
                set(d.copy(customer = saved, customerName = saved.name))
                newCustomer = null
            },
            onClose = { newCustomer = null },
        )
    }
}

/** The tax the line carries, as it appears on the estimate itself. */
fun taxLabel(line: QuoteLine, p: Profile): String = when {
    // A profile that is not VAT-registered shows every line as exempt, whatever rate the line
    // carries.
    !p.vatRegistered || line.vatRate == 0 -> "Exempt of VAT"
    // The rate is held in hundredths of a per cent, so 1500 reads as "15.0 per cent".
    line.priceIncludes -> "VAT ${line.vatRate / 100.0} per cent included"
    else -> "VAT ${line.vatRate / 100.0} per cent added"
}

/**
 * These helpers get and set Compose state holders through value directly, rather than through
 * property delegates as EditorScreen does.
 */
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

/**
 * Takes a non-null Customer, unlike the nullable customer state in EditorScreen.
 */
private fun setNewCustomer(newCustomerDelegate: MutableState<Customer>, value: Customer) {
    newCustomerDelegate.value = value
}

/**
 * The same whole-draft write as set in EditorScreen, for code outside that composable.
 */
private fun setDraft(st: EstimatesState, change: Draft) {
    st.draft = change
}

/**
 * Closes the picker, appends the chosen price-list item as a new line at its list price
 * and opens that line for editing.
 */
private fun pickProduct(d: Draft, p: Profile, pickingDelegate: MutableState<Boolean>, st: EstimatesState, editingLineDelegate: MutableState<Int?>, item: PriceItem) {
    setPicking(pickingDelegate, false)
    // 1000 thousandths is a quantity of one, at the item's list price with no discount.
    setDraft(st, d.copy(lines = d.lines + QuoteLine.priced(item, 1000, item.price, 0, p)))
    // d.lines is the list before the append, so its size is the index of the line just added.
    setEditingLine(editingLineDelegate, d.lines.size)
}

@Composable
private fun ProductPicker(p: Profile, onPick: (PriceItem) -> Unit, onClose: () -> Unit) {

    // Search text, kept across recompositions of the dialog.
    var q by remember { mutableStateOf("") }
    // Matches the folded query against name, SKU or category
    val shown = remember(q) {
        // Folding is applied to both the query and each field, so matching follows
        // AppCatalog.fold, and a null category is treated as an empty string before folding.
        val s = AppCatalog.fold(q)
        // A query that folds to nothing shows the whole price list.
        if (s.isEmpty()) {
            p.products
        } else {
            p.products.filter { AppCatalog.fold(it.name).contains(s) || AppCatalog.fold(it.sku).contains(s) || AppCatalog.fold(it.category ?: "").contains(s)
            }
        }
    }
    // Dismissing or Done only closes; choosing a product goes through onPick, which closes the
    // picker in the caller.
    AlertDialog(onDismissRequest = onClose, confirmButton = { TextButton(onClose) { Text("Done") } }, title = { Text("Pick a product from the till") }, text = {
        Column {
            Field("Search", q, { q = it }, "Name, code or category")
            LazyColumn(Modifier.heightIn(max = 380.dp)) {
                // Rows are keyed by product id, and LazyColumn needs those keys to be unique
                // within the list.
                items(shown, key = { it.id }) { item ->
                    TextButton(onClick = { onPick(item) }) { Text(item.name) }
                }
            }
            // Shown under the list whenever the search, or the price list itself, yields nothing.
            if (shown.isEmpty()) Text("Nothing matches. Only products on the till's price list can be quoted, so the till can ring the estimate up.", color = muted, fontSize = 12.5.sp)
        }
    })
}

@Composable
private fun LineDialog(
    line: QuoteLine,
    item: PriceItem?,
    profile: Profile,
    onSave: (QuoteLine) -> Unit,
    onRemove: () -> Unit,
    onClose: () -> Unit,
) {
    // The three fields take the line's values once, when the dialog enters composition, and then
    // hold whatever is typed.
    var qty by remember { mutableStateOf(Pricing.formatQty(line.quantityMilli)) }
    // Commas are taken out of the formatted amount before it becomes editable text.
    var price by remember { mutableStateOf(Pricing.money(line.basePrice).replace(",", "")) }
    // A zero discount starts as an empty field rather than as an amount.
    var discount by remember {
        mutableStateOf(
            if (line.discount > 0L) Pricing.money(line.discount).replace(",", "") else "",
        )
    }
    // Each pass re-parses the text, and a null result marks that field as invalid.
    val qtyMilli = Pricing.parseQty(qty)
    val priceMinor = Pricing.parseMoney(price)
    // A blank discount counts as zero, so only non-blank text can fail to parse.
    val discountMinor = if (discount.isBlank()) 0L else Pricing.parseMoney(discount)

    // The preview is the repriced line itself and is what Apply hands back, so it exists only when
    // the product is still listed and all three numbers parse.
    val preview = if (item != null && qtyMilli != null && priceMinor != null && discountMinor != null) {
        QuoteLine.priced(item, qtyMilli, priceMinor, discountMinor, profile)
    } else {
        null
    }
    // The checks run in order and only the first failure is shown, so a missing product hides any
    // bad quantity.
    val issue = when {
        item == null -> "This product is no longer on the till's price list. It can be removed, but not changed."
        qtyMilli == null -> "Enter a quantity above nought."
        priceMinor == null -> "Enter the price each, such as 9.50."
        discountMinor == null -> "Enter the discount as an amount, such as 2.00, or leave it empty."
        // A discount larger than the priced line leaves a negative line total, which is refused.
        preview != null && preview.lineTotal < 0L -> "The discount is more than the line."
        else -> null
    }

    AlertDialog(
        onDismissRequest = onClose,
        title = {
            Text(line.name, fontFamily = montserrat, fontSize = 17.sp)
        },
        text = {
            Column(verticalArrangement = Arrangement.Top) {
                Field("Quantity", qty, { qty = it }, null, true)
                // The label states whether the typed price includes VAT, following the profile
                // setting.
                Field(
                    "Price each (${profile.currency}, ${if (profile.pricesIncludeVat) "including" else "excluding"} VAT)",
                    price,
                    { price = it },
                    null,
                    true,
                )
                Field(
                    "Discount on the line, optional",
                    discount,
                    { discount = it },
                    "0.00",
                    true,
                )
                // A note appears whenever the typed price differs from the price list, so an
                // override stays visible.
                if (item != null && priceMinor != null && priceMinor != item.price) {
                    Text(
                        "The price list says ${Pricing.money(item.price)}.",
                        color = muted,
                        fontSize = 12.sp,
                    )
                }
                // issue is null only when every input parsed and the item exists, which is exactly
                // when preview was built, so the assertion holds.
                val message = issue ?: buildString {
                    append("Line total ${Pricing.money(preview!!.lineTotal)}")
                    if (profile.vatRegistered) append(", VAT ${Pricing.money(preview.vatAmount)}")
                }
                // Problems show in the danger colour, a valid total in navy.
                Text(
                    message,
                    color = if (issue != null) danger else navy,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { if (preview != null) onSave(preview) }, enabled = issue == null) {
                Text("Apply", fontFamily = montserrat, color = navy)
            }
        },
        dismissButton = {
            TextButton(onClick = onRemove) { Text("Remove", fontFamily = montserrat, color = navy) }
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
    // Search text for the customer list.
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
                // With no customers at all there is nothing to search, so a hint replaces the
                // search field.
                if (all.isEmpty()) {
                    Text("Customers added on this phone appear here. Add one with New customer.",
                        color = muted, fontSize = 13.sp)
                } else {
                    Field("Search", q, { q = it })
                }
                LazyColumn(Modifier.heightIn(max = 340.dp)) {
                    // Tapping a row picks that customer; rows are keyed by customer id, which must
                    // be unique in the list.
                    items(shown, key = { it.id }) { c ->
                        Row(Modifier
                            .fillMaxWidth()
                            .clickable { onPick(c) }
                            .padding(vertical = 10.dp)) {
                            Column {
                                Text(c.name, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                                // Blank as well as null phone and address are left out, and the
                                // rest are joined with a middle dot.
                                val sub = listOfNotNull(
                                    c.phone?.takeIf { it.isNotBlank() },
                                    c.address?.takeIf { it.isNotBlank() },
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

@Composable
private fun CustomerDialog(c: Customer, onSave: (Customer) -> Unit, onClose: () -> Unit) {
    // Each field is held as text, with null fields starting empty, seeded once from c when the
    // dialog opens.
    val nameState = remember { mutableStateOf(c.name) }
    val phoneState = remember { mutableStateOf(c.phone.orEmpty()) }
    val emailState = remember { mutableStateOf(c.email.orEmpty()) }
    val tinState = remember { mutableStateOf(c.tin.orEmpty()) }
    val vatState = remember { mutableStateOf(c.vatNumber.orEmpty()) }
    val addressState = remember { mutableStateOf(c.address.orEmpty()) }
    val cityState = remember { mutableStateOf(c.city.orEmpty()) }
    // The first problem found blocks saving and is shown under the fields.
    val problem = if (nameState.value.isBlank()) "A customer needs a name."
    else Customer.tinProblem(tinState.value) ?: Customer.vatProblem(vatState.value)
    // Blank or whitespace-only text becomes null, so empty optional fields are stored as absent.
    fun trimOrNull(s: String) = s.trim().ifEmpty { null }

    // Save keeps c's other properties, including its id, through copy and replaces only the edited
    // fields.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(
                        c.copy(
                            name = nameState.value.trim(),
                            phone = trimOrNull(phoneState.value),
                            email = trimOrNull(emailState.value),
                            tin = trimOrNull(tinState.value),
                            vatNumber = trimOrNull(vatState.value),
                            address = trimOrNull(addressState.value),
                            city = trimOrNull(cityState.value),
                        ),
                    )
                },
                enabled = problem == null,
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
        title = { Text("Customer") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The name is trimmed only on save, and a blank name blocks saving.
                Field(
                    "Name", nameState.value,
                    { nameState.value = it },
                    singleLine = true,
                )
                Field("Phone", phoneState.value, { phoneState.value = it })
                Field("Email", emailState.value, { emailState.value = it })
                Field("Address", addressState.value, { addressState.value = it }, singleLine = true)
                Field("City", cityState.value, { cityState.value = it }, singleLine = true)
                // Registration numbers keep only their digits.
                Field(
                    "TIN, if they have one (10 digits)", tinState.value,
                    { tinState.value = it.filter { ch -> ch.isDigit() } }, numeric = true,
                )
                // Non-digits are dropped as they are typed, so "12-345" becomes "12345"; length is
                // left to Customer.vatProblem.
                Field(
                    "VAT number, if registered (9 digits)", vatState.value,
                    { vatState.value = it.filter { ch -> ch.isDigit() } }, numeric = true,
                )
                Text(
                    "Goes to the till with the estimate, and is added to its customers.",
                    color = muted,
                    fontSize = 12.sp,
                )
                // Only the first problem found is shown, and nothing shows when the form can be
                // saved.
                problem?.let {
                    Text(it, color = danger, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                }
            }
        },
    )
}
