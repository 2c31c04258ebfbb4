/*
 * Renders a form body whose inputs write straight back into MutableState holders passed in by the
 * caller, so the caller owns and reads every value after each edit. Signature strokes go to the
 * shared Drawn object through SignaturePad.
 */
package com.garrivik.launcher.ui.site

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.garrivik.launcher.ui.estimates.Field

// Card body for handing equipment back: who collected it, notes, the charge and the signature.
internal class BringBackFieldsContent(
    private val collectedBy: MutableState<String>,
    private val notes: MutableState<String>,
    private val c: Ctx,
    private val transport: MutableState<String>,
    private val handedBy: MutableState<String>,
    private val drawn: Drawn,
) {

    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        Field("Collected by", collectedBy.value, { collectedBy.value = it }, requiredField = true)
        Field("Notes", notes.value, { notes.value = it }, lines = 2)
        // The charge field appears only when c.money is true; while it is hidden, transport keeps
        // whatever value it held before.
        if (c.money) Field("Collection charged", transport.value, { transport.value = it }, hint = "0.00", numeric = true)
        Field("Handed back by", handedBy.value, { handedBy.value = it }, hint = "Who signs below", requiredField = true)
        SignaturePad(drawn)
    }
}
