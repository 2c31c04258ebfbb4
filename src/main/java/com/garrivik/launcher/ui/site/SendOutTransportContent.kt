/*
 * Renders the transport section of a send-out as free-text fields, each writing its edits straight
 * back into a caller-owned MutableState.
 */
package com.garrivik.launcher.ui.site

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garrivik.launcher.ui.estimates.Field

/** Send-out card: transport details, plus the delivery charge when money is shown. */
internal class SendOutTransportContent(
    private val ctx: Ctx,
    private val driver: MutableState<String>,
    private val vehicle: MutableState<String>,
    private val notes: MutableState<String>,
    private val transport: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Field(label = "Driver", value = driver.value, onValue = { driver.value = it }, capitalize = true)
        Field(label = "Vehicle", value = vehicle.value, onValue = { vehicle.value = it }, hint = "Low-bed ABC 1234")
        Field(label = "Notes", value = notes.value, onValue = { notes.value = it }, lines = 2)
        // The delivery charge field appears only when ctx.money is true; while it is hidden,
        // transport keeps whatever value it already held.
        if (ctx.money) {
            Field(label = "Delivery charged", value = transport.value, numeric = true, onValue = { transport.value = it }, hint = "0.00")
        }
    }
}
