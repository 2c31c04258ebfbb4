package com.garrivik.launcher.ui.site

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.site.OpenNote
import com.garrivik.launcher.ui.muted
import com.garrivik.launcher.ui.estimates.shortDate

/** An open note's summary line: where it was, and how long it has been out. */
@Composable
internal fun ColumnScope.NoteSummary(n: OpenNote) {
    // When shortDate yields null, the raw outAt text is shown instead, so the line never loses the
    // time.
    val since = shortDate(n.outAt)
    Text(listOfNotNull(n.site, "out since ${since ?: n.outAt}").joinToString(", "),
        color = muted, fontSize = 12.sp)
}
