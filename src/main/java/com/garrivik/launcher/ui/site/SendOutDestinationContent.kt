/*
 * Renders the send-out destination section as a composable called on a column scope, reading and
 * writing MutableState holders that the caller owns. The key stored in dest decides which extra
 * rows appear: a customer picker, a contract picker plus a bill picker when that contract has
 * bills, or a free-text repairer field. Picker rows only set picking to "customer", "contract" or
 * "bill" and leave the actual selection to whatever observes that state. The due-back date is kept
 * as a string, shown through shortDate and set through pickDate.
 */
package com.garrivik.launcher.ui.site

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.ui.blue
import com.garrivik.launcher.ui.estimates.Field
import com.garrivik.launcher.ui.estimates.shortDate

/** Send-out card: where the equipment goes and when it is due back. */
internal class SendOutDestinationContent(
    private val ctx: Ctx,
    private val context: Context,
    private val dest: MutableState<String>,
    private val customer: MutableState<String>,
    private val picking: MutableState<String>,
    private val contract: MutableState<String>,
    private val bill: MutableState<Int?>,
    private val repairer: MutableState<String>,
    private val siteName: MutableState<String>,
    private val dueBack: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val destChoices: List<Pair<String, String>> = listOf(
            "customer" to "On hire to a customer",
            "contract" to "To a contract",
            "repair" to "To repair",
            "other" to "Elsewhere"
        )
        // Choices stores the first element of each pair in dest, so the when below matches on
        // those keys; "other" or any unlisted key shows none of its branches.
        Choices(options = destChoices, chosen = dest.value, onChoose = { dest.value = it })
        when (dest.value) {
            "customer" -> {
                // The label is null when no customer id equals the stored value, for example
                // before one is picked.
                val customerLabel = ctx.site.customers.firstOrNull { c -> c.id == customer.value }?.name
                PickRow(label = "Customer", value = customerLabel, onClick = { picking.value = "customer" })
            }

            "contract" -> {
                val chosenContract = ctx.site.contracts.firstOrNull { c -> c.id == contract.value }
                val contractLabel = chosenContract?.label
                PickRow(label = "Contract", value = contractLabel, onClick = { picking.value = "contract" })
                // A missing contract is treated like one with no bills, so the bill row stays
                // hidden until a contract with bills is chosen.
                val chosenBills = chosenContract?.bills ?: emptyList()
                if (chosenBills.isNotEmpty()) {
                    val theBill = chosenBills.find { b -> b.number == bill.value }
                    // When no bill number equals bill.value, billDetail is null and PickRow gets
                    // the "Not to a bill" hint.
                    val billDetail = theBill?.let { b -> "Bill " + b.number + " " + b.title }
                    PickRow(label = "Bill it is charged to", value = billDetail, hint = "Not to a bill", onClick = { picking.value = "bill" })
                }
            }

            "repair" -> {
                Field(label = "Repaired by", value = repairer.value, onValue = { repairer.value = it }, capitalize = true)
            }
        }
        // The site field is hidden only for repair and shows for every other key, including
        // "other" and unknown keys.
        if (dest.value != "repair") {
            Field(label = "Site", value = siteName.value, onValue = { siteName.value = it }, hint = "Where on the ground")
        }
        // A null date gives a null label, which PickRow receives with its hint.
        val dueBackLabel: String? = dueBack.value?.let { date -> shortDate(date) }
        PickRow(label = "Due back", value = dueBackLabel, hint = "When the work is done", onClick = { pickDueBack(context, dueBack) })
        if (dueBack.value != null) {
            // Clears the due-back date
            Text(
                text = "No date",
                modifier = Modifier.clickable { dueBack.value = null }.padding(bottom = 8.dp),
                color = blue,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }

    private fun pickDueBack(context: Context, dueBack: MutableState<String?>) {
        // The current date string is passed to pickDate, and the callback writes the chosen value
        // back into the same state.
        pickDate(context, dueBack.value) { dueBack.value = it }
    }
}
