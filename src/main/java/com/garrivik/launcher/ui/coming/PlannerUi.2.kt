package com.garrivik.launcher.ui.coming

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.coming.ComingItem
import com.garrivik.launcher.ui.muted
import com.garrivik.launcher.ui.navy
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * A fixed 24-hour pattern and locale keep the time text the same whatever the device locale.
 */
private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.UK)
@Composable
fun ComingRow(item: ComingItem, today: LocalDate) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        DateBox(item.date)
        // Weight lets the text column take the space left beside the date box and the days label.
        Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
            Text(
                text = item.title,
                color = navy, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            val line = buildString {
                item.time?.let { append(it.format(TIME)); append(", ") }
                // An empty detail falls back to a calendar note only for non-tax entries. Tax
                // entries show just the time, if any.
                append(item.detail.ifEmpty { if (item.isTax) "" else "In your calendar" })
            }
            Text(
                text = line, color = muted, fontSize = 11.5.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 2,
            )
        }
        // Days-until label, shown for tax entries only.
        val days = ChronoUnit.DAYS.between(today, item.date)
        if (item.isTax) {
            // The count is in whole calendar days from today to the entry date, so the time of day
            // does not change it. An entry dated the day after tomorrow reads "2 days".
            val label = when (days) { 0L -> "Today"; 1L -> "Tomorrow"; else -> "$days days" }
            // Amber marks entries three days away or fewer, including past dates, where the count
            // is negative.
            val color = if (days <= 3) Color(0xFF9A6412) else muted
            Text(label, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 6.dp))
        }
    }
}
