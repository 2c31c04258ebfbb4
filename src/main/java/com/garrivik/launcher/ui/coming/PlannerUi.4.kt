package com.garrivik.launcher.ui.coming

import android.content.Intent
import android.provider.ContactsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.coming.Client
import com.garrivik.launcher.coming.Obligations
import com.garrivik.launcher.ui.blue
import com.garrivik.launcher.ui.estimates.Field
import com.garrivik.launcher.ui.green
import com.garrivik.launcher.ui.montserrat
import com.garrivik.launcher.ui.muted
import com.garrivik.launcher.ui.navy
import com.garrivik.launcher.ui.segment
import java.time.YearMonth
import java.util.Locale

/**
 * The position in this list plus one is the month number used for the year end.
 */
private val MONTHS = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

// The client dialog lets the user edit a client's name, phone, VAT category, payroll flag and
// year end, pick a phone contact, and save or delete the client.
@Composable
private fun ClientDialog(
    c: Client,
    isNew: Boolean,
    onSave: (Client) -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
    title: String? = null,
    canDelete: Boolean = true,
) {
    // These states are seeded from c only once, because remember has no keys. If a different
    // client is passed while the dialog stays shown, the fields keep the old values.
    var name by remember { mutableStateOf(c.name) }
    var phone by remember { mutableStateOf(c.phone ?: "") }
    var vat by remember { mutableStateOf(c.vatCategory) }
    var payroll by remember { mutableStateOf(c.operatesPayroll) }
    // yearEnd is read as "MM-DD", and the month is the part before the dash. A value without a
    // numeric month there throws here. On save it is written back as "MM-DD" using the last day of
    // the chosen month, e.g. June gives "06-30". February is always saved as "02-28".
    var month by remember { mutableStateOf(c.yearEnd.substringBefore("-").toInt()) }

    val context = LocalContext.current
    // The query asks for the phone number first and the display name second, so cursor indexes 0
    // and 1 depend on that order. A cancelled pick has no data and changes nothing. runCatching
    // swallows query failures, which leaves both fields as they were.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        r.data?.data?.let { uri ->
            runCatching {
                context.contentResolver.query(
                    uri, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME), null, null, null
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        phone = cursor.getString(0) ?: ""
                        // The contact's name only fills an empty name, so a name the user already
                        // typed is never overwritten.
                        if (name.isBlank()) name = cursor.getString(1) ?: ""
                    }
                }
            }
        }
    }

    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(title ?: if (isNew) "New client" else "Client", fontFamily = montserrat, fontSize = 18.sp) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Save stays disabled while the name is blank. The name and phone are trimmed on
                // save, and an empty phone is stored as null.
                Field("Name", name, { name = it }, capitalize = true)
                Field("Phone, for calls and WhatsApp", phone, { phone = it })
                Text(
                    "Choose from contacts",
                    modifier = Modifier
                        .padding(bottom = 10.dp)
                        .clickable { pick.launch(Intent(Intent.ACTION_PICK).setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE)) },
                    color = blue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                )

                Text("VAT category, from their registration letter", color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp)
                        .clip(RoundedCornerShape(10.dp)).background(segment).padding(3.dp)
                ) {
                    // The leading null becomes the "None" option, shown before every VatCategory
                    // in declaration order. Picking it saves vatCategory as null.
                    for (cat in listOf<Obligations.VatCategory?>(null) + Obligations.VatCategory.entries) {
                        val selected = cat == vat
                        Text(
                            cat?.name ?: "None",
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (selected) Color.White else Color.Transparent)
                                .clickable { vat = cat }
                                .padding(vertical = 7.dp),
                            color = if (selected) navy else muted,
                            fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center
                        )
                    }
                }
                // The null case gets its own text because only a chosen category carries a note.
                Text(
                    vat?.note ?: "Not registered for VAT, so no VAT dates.",
                    color = muted, fontSize = 12.sp, lineHeight = 16.sp
                )

                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Runs a payroll (PAYE dates)", color = navy, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Switch(payroll, { payroll = it }, colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = green))
                }

                Text("Financial year ends at the end of", color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                // Two rows of six months each. The month number is row * 6 + col + 1, e.g. row 1,
                // col 2 gives 9 (Sep). This relies on MONTHS being in calendar order starting at
                // January.
                MONTHS.chunked(6).forEachIndexed { row, group ->
                    Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        group.forEachIndexed { col, m ->
                            val mm = row * 6 + col + 1
                            val selected = mm == month
                            Text(
                                m,
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (selected) green else segment)
                                    .clickable { month = mm }
                                    .padding(vertical = 6.dp),
                                color = if (selected) navy else muted,
                                fontSize = 12.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center
                            )
                        }
                    }
                }
                // Removal is offered only for an existing client. canDelete lets a caller hide it
                // even then.
                if (!isNew && canDelete) {
                    Text(
                        "Remove this client",
                        modifier = Modifier.padding(top = 14.dp).clickable(onClick = onDelete),
                        color = Color(0xFFC0392B), fontSize = 13.sp
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val day = if (month == 2) 28 else YearMonth.of(2027, month).lengthOfMonth()
                    onSave(c.copy(name = name.trim(), phone = phone.trim().ifEmpty { null }, vatCategory = vat, operatesPayroll = payroll, yearEnd = "%02d-%02d".format(Locale.UK, month, day)))
                },
                enabled = name.isNotBlank()
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClose) { Text("Cancel") } }
    )
}
