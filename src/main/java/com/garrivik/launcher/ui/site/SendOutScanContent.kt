/*
 * Lets the user pick a line to send out, either by scanning a label or by typing a fleet number.
 * The typed text and the problem message are states passed in, so the caller keeps them across
 * recompositions. A typed number goes to sendOutTake, while a scan result arrives in the
 * launcher's own callback.
 */
package com.garrivik.launcher.ui.site

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garrivik.launcher.ui.estimates.EButton
import com.garrivik.launcher.ui.estimates.Field
import com.garrivik.launcher.ui.estimates.scanOptions
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

/** Scan card of the send-out screen: a button that opens the label scanner, and a row with a
 *  fleet number typed by hand next to an "Add" button that is enabled once the field has text. */
internal class SendOutScanContent(
    private val scanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val ctx: Ctx,
    private val typed: MutableState<String>,
    private val lines: SnapshotStateList<OutDraft>,
    private val problem: MutableState<String>,
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    EButton("Scan a label", Modifier.fillMaxWidth(), kind = "navy") {
      // Adds a prompt to the shared scanOptions that covers both machine labels and bundle tags.
      scanner.launch(scanOptions().setPrompt("Point at the label on the machine, or the tag on a bundle"))
    }
    Row(
      Modifier.fillMaxWidth().padding(top = 8.dp),
      verticalAlignment = Alignment.Bottom,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // A weight of 1 lets the field take the row width that the Add button leaves.
      Field(
        "Or type a fleet number",
        typed.value,
        { typed.value = it },
        hint = "EX-01",
        modifier = Modifier.weight(1f),
      )
      // isNotBlank keeps text made only of spaces from enabling Add.
      EButton(
        "Add",
        Modifier.padding(bottom = 8.dp),
        enabled = typed.value.isNotBlank(),
      ) {
        // Passes both the typed state and its current value, so sendOutTake can read the number
        // and change the state.
        sendOutTake(lines, ctx, problem, typed, typed.value)
      }
    }
  }
}
