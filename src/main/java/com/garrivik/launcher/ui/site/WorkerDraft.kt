/*
 * Holds one worker's form inputs as Compose state, so any assignment recomposes whatever reads
 * that field; hours starts at "8" and the nullable choices start unset.
 */
package com.garrivik.launcher.ui.site

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class WorkerDraft {
    var employee: String? by mutableStateOf(null)
    var casual: Boolean by mutableStateOf(false)
    var casualName: String by mutableStateOf("")
    var casualId: String by mutableStateOf("")
    var grade: String? by mutableStateOf(null)
    var bill: Int? by mutableStateOf(null)
    var hours: String by mutableStateOf("8")
    var overtime: String by mutableStateOf("")
}
