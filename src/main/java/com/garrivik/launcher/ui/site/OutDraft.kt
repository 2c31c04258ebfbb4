package com.garrivik.launcher.ui.site

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.garrivik.launcher.site.YardItem
import com.garrivik.launcher.site.showHours

// The editable fields for one yard item going out; hours start from the item's recorded
// hours, if it has any.
internal class OutDraft(val item: YardItem) {
    /**
     * Going out starts at one unit, unlike coming back, which starts at what is outstanding.
     */
    var qty by mutableStateOf("1")
    /**
     * Recorded hours are in tenths and shown through showHours; an item with none starts blank.
     */
    var hours by mutableStateOf(item.hoursTenths?.let { showHours(it) } ?: "")
    var fuel by mutableStateOf("")
    var condition by mutableStateOf("")
}
