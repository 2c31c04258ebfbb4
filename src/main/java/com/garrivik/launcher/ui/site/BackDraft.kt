package com.garrivik.launcher.ui.site

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.garrivik.launcher.site.OpenLine

// The editable fields for one open line coming back; the quantity starts at what is outstanding.
internal class BackDraft(val line: OpenLine) {
    /**
     * The quantity is kept as text so the field can hold partial or empty input while typing; the
     * other fields start empty and the repair flag starts off.
     */
    var qty by mutableStateOf(line.outstanding.toString())
    var damaged by mutableStateOf("")
    var hours by mutableStateOf("")
    var fuel by mutableStateOf("")
    var condition by mutableStateOf("")
    var toRepair by mutableStateOf(false)
    var damage by mutableStateOf("")
    var fuelCharge by mutableStateOf("")
}
