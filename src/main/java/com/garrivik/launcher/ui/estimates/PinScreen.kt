/*
 * Gates the owner's pages behind a PIN. The screen decides once, when first composed, whether it
 * is setting a new PIN or checking an existing one, and keeps the typed digits and any error
 * message in remembered state. When setting, the digits are checked with OwnerPin.problem before
 * EstimatesState.setPin is called. When unlocking, the digits go to EstimatesState.unlock, and the
 * box is emptied if that returns false.
 */
package com.garrivik.launcher.ui.estimates

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.estimates.EstimatesState
import com.garrivik.launcher.estimates.OwnerPin
import com.garrivik.launcher.ui.danger
import com.garrivik.launcher.ui.muted

/**
 * The owner PIN gate in front of estimates, shops and contracts: sets a PIN of four to eight digits
 * when none is set yet, otherwise unlocks with it.
 */
@Composable
fun PinScreen(st: EstimatesState, onLeave: () -> Unit) {
    // This is remembered without a key, so the screen keeps its mode for as long as it stays
    // composed: after st.setPin the title and button still read as setting, not Unlock.
    val setting = remember { !st.pin.isSet() }
    var entered by remember { mutableStateOf("") }
    var problem by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize()) {
        TopBar("Home", onLeave, if (setting) "Set the owner PIN" else "Owner PIN")
        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp)) {
            ECard {
                Text(
                    if (setting) "Estimates, shop figures and contracts are kept behind a PIN only the owner knows. " +
                        "Choose four to eight digits."
                    else "Enter the owner PIN to open estimates, shop figures and contracts.",
                    color = muted, fontSize = 13.sp,
                )
                Spaced(10)
                // Every edit keeps only digits and at most eight of them, so pasting
                // "12-34-5678-9" leaves "12345678". Any edit also clears the last error message.
                Field("PIN", entered, { entered = it.filter { ch -> ch.isDigit() }.take(8); problem = null }, numeric = true)
                problem?.let { Text(it, color = danger, fontSize = 13.sp) }
                Spaced(6)
                EButton(if (setting) "Set PIN" else "Unlock", Modifier.fillMaxWidth(), "navy") {
                    if (setting) {
                        // A non-null result is the message to show, and in that case the PIN is
                        // not stored.
                        problem = OwnerPin.problem(entered)
                        if (problem == null) st.setPin(entered)
                    } else if (!st.unlock(entered)) {
                        problem = "That is not the PIN."
                        // After a wrong PIN the box is emptied, so the next try does not start
                        // from the wrong digits.
                        entered = ""
                    }
                }
            }
        }
    }
}
