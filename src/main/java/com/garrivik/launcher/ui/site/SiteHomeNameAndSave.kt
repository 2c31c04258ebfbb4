/*
 * Shows a name field bound to the caller's state and a Save button that passes the current name to
 * vm.saveSiteBy.
 */
package com.garrivik.launcher.ui.site

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.garrivik.launcher.LauncherViewModel
import com.garrivik.launcher.ui.estimates.EButton
import com.garrivik.launcher.ui.estimates.Field

/** Asks for the name written on every note, and saves it. */
internal class SiteHomeNameAndSave(
    private val vm: LauncherViewModel,
    private val name: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val onChange = remember { { it: String -> name.value = it } }
        Field("Your name, written on every note", name.value, onChange, capitalize = true)
        // Save stays disabled while the name is empty or only whitespace.
        val hasName = name.value.isNotBlank()
        // name.value is read when the button is clicked, not when the lambda is remembered, so the
        // last typed name is saved.
        val save = remember(vm) { { vm.saveSiteBy(name.value) } }
        EButton("Save", kind = "navy", enabled = hasName, onClick = save)
    }
}
