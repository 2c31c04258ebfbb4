package com.garrivik.launcher.ui.estimates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.estimates.PriceItem
import com.garrivik.launcher.estimates.Pricing
import com.garrivik.launcher.estimates.Profile
import com.garrivik.launcher.estimates.QuoteLine
import com.garrivik.launcher.ui.montserrat
import com.garrivik.launcher.ui.muted
import com.garrivik.launcher.ui.navy

/**
 * Edits one quote line; Apply saves a freshly priced copy, and Remove works even when the product
 * has left the price list.
 */
@Composable
private fun LineDialog(
    line: QuoteLine,
    item: PriceItem?,
    profile: Profile,
    onSave: (QuoteLine) -> Unit,
    onRemove: () -> Unit,
    onClose: () -> Unit,
) {
    var qty by remember { mutableStateOf(Pricing.formatQty(line.quantityMilli)) }
    // Grouping commas are stripped so the field holds a plain number that parseMoney can read back
    // when the user edits it.
    var price by remember { mutableStateOf(Pricing.money(line.basePrice).replace(",", "")) }
    // A zero discount starts empty rather than as 0.00, so the field shows its placeholder and a
    // blank entry counts as no discount.
    var discount by remember {
        mutableStateOf(
            if (line.discount > 0L) Pricing.money(line.discount).replace(",", "") else "",
        )
    }
    val qtyMilli = Pricing.parseQty(qty)
    val priceMinor = Pricing.parseMoney(price)
    // Blank means zero, while any other text that fails to parse stays null and blocks saving.
    val discountMinor = if (discount.isBlank()) 0L else Pricing.parseMoney(discount)

    val preview = if (item != null && qtyMilli != null && priceMinor != null && discountMinor != null) {
        QuoteLine.priced(item, qtyMilli, priceMinor, discountMinor, profile)
    } else {
        null
    }
    // Checks run in order and only the first problem is shown; an item gone from the price list
    // outranks every input error.
    val issue = when {
        item == null -> "This product is no longer on the till's price list. It can be removed, but not changed."
        qtyMilli == null -> "Enter a quantity above nought."
        priceMinor == null -> "Enter the price each, such as 9.50."
        discountMinor == null -> "Enter the discount as an amount, such as 2.00, or leave it empty."
        // A discount larger than the line would give a negative total, so it is rejected here
        // rather than saved.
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
                // Only shown when the typed price differs from the list price, as a reminder of
                // the usual figure.
                if (item != null && priceMinor != null && priceMinor != item.price) {
                    Text(
                        "The price list says ${Pricing.money(item.price)}.",
                        color = muted,
                        fontSize = 12.sp,
                    )
                }
                // Reaching this branch means issue is null, so item, quantity, price and discount
                // all parsed and preview was built; the !! relies on that and on keeping the
                // checks in step.
                val message = issue ?: buildString {
                    append("Line total ${Pricing.money(preview!!.lineTotal)}")
                    if (profile.vatRegistered) append(", VAT ${Pricing.money(preview.vatAmount)}")
                }
                Text(
                    message,
                    color = if (issue != null) Color(0xFFC0392B) else navy,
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
