/*
 * Runs the estimates flow: until the shared state reports it unlocked, only the PIN screen shows,
 * and after that one of four screens is picked from the state's current screen. Back presses
 * inside the flow step back through that state unless the list is showing. Messages from the state
 * are shown once as toasts.
 */
package com.garrivik.launcher.ui.estimates

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.garrivik.launcher.LauncherViewModel
import com.garrivik.launcher.estimates.EstScreen
import com.garrivik.launcher.ui.page

/** Estimates router. Handles the PIN gate and back-within-flow; screen content is delegated. */
@Composable
fun EstimatesRoot(vm: LauncherViewModel) {
    val st = vm.estimates
    val context = LocalContext.current

    // Turned off on the PIN screen and on the list, so back presses there go to other handlers.
    BackHandler(enabled = st.unlocked && st.screen != EstScreen.LIST) { st.back() }

    LaunchedEffect(st.message) {
        st.message?.let { msg ->
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            // Clearing marks the message as shown so this effect does not toast it again.
            st.message = null
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(page)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        if (!st.unlocked) {
            PinScreen(st) { vm.goHome() }
        } else {
            when (st.screen) {
                EstScreen.LIST -> EstimateList(st) { vm.goHome() }
                EstScreen.PROFILE -> ProfileScreen(st)
                EstScreen.EDIT -> EditorScreen(st)
                // Only the preview screen is given the view model's relay.
                EstScreen.PREVIEW -> PreviewScreen(st, vm.relay)
            }
        }
    }
}
