/*
 * Shows the business profile and price list held in EstimatesState, and offers two ways to copy
 * them from the till. A scanned QR code's contents go to st.copyFromCode, and a picked document's
 * uri goes to st.readProfile. While st.copying is true, both buttons are disabled and a spinner
 * shows. st.profileNote carries any message to show under the buttons. With no profile yet, only
 * the copy card and a line saying so appear.
 */
package com.garrivik.launcher.ui.estimates

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.estimates.EstimatesState
import com.garrivik.launcher.estimates.Pricing
import com.garrivik.launcher.ui.greenDark
import com.garrivik.launcher.ui.muted
import com.garrivik.launcher.ui.navy
import com.journeyapps.barcodescanner.ScanContract

/** The business profile and price list held on the phone, and the ways to copy them from the till. */
@Composable
fun ProfileScreen(st: EstimatesState) {
    val p = st.profile
    // The scanner's contents are passed on as they come, which is null when the scan is cancelled.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { st.copyFromCode(it.contents) }
    // A cancelled picker gives a null uri, which is ignored here.
    val file = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) st.readProfile(uri)
    }

    Column(Modifier.fillMaxSize()) {
        // The subtitle prefers the trading name and falls back to the name; with no profile there
        // is no subtitle.
        TopBar("Estimates", { st.back() }, "Business profile", p?.tradingName ?: p?.name)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            ECard("Copy from Decima POS") {
                Text(
                    "At the till: Estimates, Copy profile for the phone. Scan the code it shows while both are " +
                        "on the shop's Wi-Fi, or open the file it saved.",
                    color = muted, fontSize = 13.sp,
                )
                Spaced(8)
                // The spinner appears only while a copy is running, the same condition that
                // disables both buttons.
                if (st.copying) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = greenDark, strokeWidth = 2.dp)
                        Text("  Copying from the till…", color = navy, fontSize = 13.sp)
                    }
                    Spaced(8)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    EButton("Scan the till's code", Modifier.weight(1f), "navy", !st.copying) {
                        scanner.launch(scanOptions().setPrompt("Point at the code on the till: Estimates, Copy profile for the phone"))
                    }
                    EButton("Open a file", Modifier.weight(1f), enabled = !st.copying) {
                        // The picker offers documents of any of these three MIME types.
                        file.launch(arrayOf("application/json", "application/octet-stream", "text/plain"))
                    }
                }
                st.profileNote?.let {
                    Spaced(8)
                    Text(it, color = muted, fontSize = 12.5.sp)
                }
            }
            if (p == null) {
                Text("No profile on this phone yet.", color = muted, fontSize = 13.sp)
            } else {
                ECard("Business") {
                    KV("Name", p.name)
                    KV("Trading as", p.tradingName)
                    KV("Currency", p.currency)
                    // The rate is held in hundredths of a per cent, so a value of 2000 shows as
                    // "20.0 per cent".
                    KV("VAT", if (p.vatRegistered) "Registered, ${p.standardRateBp / 100.0} per cent" else "Not registered")
                    KV("Prices", if (p.pricesIncludeVat) "Including VAT" else "Excluding VAT")
                    // An empty exportedAt becomes null, so KV shows a dash. Otherwise longDate
                    // formats its first ten characters as a date, or shows the raw text if they do
                    // not parse.
                    KV("Copied", p.exportedAt.ifEmpty { null }?.let { longDate(it) })
                }
                // The title counts the items, and each row shows the profile's currency code
                // before the amount formatted by Pricing.money.
                ECard("Price list, ${p.products.size} items") {
                    p.products.forEach { item ->
                        KV(item.name, "${p.currency} ${Pricing.money(item.price)}")
                    }
                }
            }
            Spaced(8)
        }
    }
}
