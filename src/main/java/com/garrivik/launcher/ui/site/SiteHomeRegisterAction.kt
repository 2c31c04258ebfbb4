/*
 * Shows a single "Site register" action whose tap switches vm.siteScreen to the register screen.
 */
package com.garrivik.launcher.ui.site

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.garrivik.launcher.LauncherViewModel
import com.garrivik.launcher.SiteScreen

internal class SiteHomeRegisterAction(
    private val vm: LauncherViewModel,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Remembered per vm so the same click lambda is reused on each recomposition.
        val onClick = remember(vm) { { vm.siteScreen = SiteScreen.REGISTER } }
        Action("Site register", "The day's workers, hours and bill", onClick = onClick)
    }
}
