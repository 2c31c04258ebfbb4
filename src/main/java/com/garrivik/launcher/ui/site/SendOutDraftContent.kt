package com.garrivik.launcher.ui.site

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garrivik.launcher.ui.estimates.Field
import com.garrivik.launcher.ui.muted

/** Card for one line being sent out: a quantity for counted items, otherwise the meter hours
 *  (when the item has them) and the fuel level; every line gets a condition note. */
internal class SendOutDraftContent(
    private val draft: OutDraft,
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    // Counted items are sent by quantity alone, so hours and fuel are never asked for them.
    if (draft.item.counted) {
      // The label shows the yard stock so the quantity can be checked against it while typing.
      Field(
        "How many, of ${draft.item.inYard} in the yard",
        draft.qty,
        { draft.qty = it },
        numeric = true,
      )
    } else {
      // Hours are asked only for items with a meter reading or hired by the hour.
      if (draft.item.hoursTenths != null || draft.item.byHours) {
        Field(
          "Hours on the meter",
          draft.hours,
          { draft.hours = it },
          numeric = true,
        )
      }
      Text("Fuel", color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 4.dp))
      // Picking the selected level again clears it.
      Choices(FUEL.map { it to it }, draft.fuel, { draft.fuel = if (draft.fuel == it) "" else it })
    }
    // Condition sits outside the branch, so counted and single items both get a note.
    Field(
      "Condition",
      draft.condition,
      { draft.condition = it },
      hint = "Good, or what is wrong with it",
    )
  }
}
