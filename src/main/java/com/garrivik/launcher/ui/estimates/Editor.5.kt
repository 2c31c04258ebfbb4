package com.garrivik.launcher.ui.estimates

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.estimates.Customer
import com.garrivik.launcher.ui.muted

/**
 * Edits stay local to the dialog until Save, so Cancel or dismiss leaves the passed customer
 * unchanged.
 */
@Composable
private fun CustomerDialog(c: Customer, onSave: (Customer) -> Unit, onClose: () -> Unit) {
    val nameState = remember { mutableStateOf(c.name) }
    // Optional fields are edited as text, so a null starts as an empty string and goes back to
    // null on save.
    val phoneState = remember { mutableStateOf(c.phone.orEmpty()) }
    val emailState = remember { mutableStateOf(c.email.orEmpty()) }
    // The TIN and VAT checks see the text the user typed, which is already digits only but not yet
    // trimmed.
    val tinState = remember { mutableStateOf(c.tin.orEmpty()) }
    val vatState = remember { mutableStateOf(c.vatNumber.orEmpty()) }
    val addressState = remember { mutableStateOf(c.address.orEmpty()) }
    val cityState = remember { mutableStateOf(c.city.orEmpty()) }
    // The first problem found blocks saving and is shown under the fields.
    val problem = if (nameState.value.isBlank()) "A customer needs a name."
    else Customer.tinProblem(tinState.value) ?: Customer.vatProblem(vatState.value)
    // A field left empty or holding only spaces saves as null rather than an empty string.
    fun trimOrNull(s: String) = s.trim().ifEmpty { null }

    // Save is enabled only while there is no problem, so a saved customer always has a non-blank
    // name and passes both number checks.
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
                // The VAT filter matches the TIN one, so pasted spaces or dashes are dropped
                // before the checks run.
                Field(
                    "VAT number, if registered (9 digits)", vatState.value,
                    { vatState.value = it.filter { ch -> ch.isDigit() } }, numeric = true,
                )
                Text(
                    "Goes to the till with the estimate, and is added to its customers.",
                    color = muted,
                    fontSize = 12.sp,
                )
                // The message updates on every keystroke because the problem is recomputed on each
                // recomposition.
                problem?.let {
                    Text(it, color = Color(0xFFC0392B), fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                }
            }
        },
    )
}
