package com.garrivik.launcher.ui.coming

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.LauncherViewModel
import com.garrivik.launcher.coming.PlanScreen
import com.garrivik.launcher.ui.montserrat
import com.garrivik.launcher.ui.muted
import com.garrivik.launcher.ui.navy
import com.garrivik.launcher.ui.page
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Locale.UK fixes English day and month names whatever the device locale, e.g. "Tue 4 Mar".
 */
internal val DAY = DateTimeFormatter.ofPattern("EEE d MMM", Locale.UK)
private val TIME = DateTimeFormatter.ofPattern("HH:mm", Locale.UK)
/**
 * Fixed English abbreviations so the tile does not depend on device locale.
 */
private val MONTHS = listOf("Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec")

// Surfaces
@Composable
fun PlannerRoot(vm: LauncherViewModel) {
    val st = vm.planner
    // Back handling: editor → list; sub-screens (clients/notes) → Planner home.
    // On the Planner home itself back is not intercepted.
    val canIntercept = st.screen != PlanScreen.COMING || st.editing != null
    BackHandler(enabled = canIntercept) {
        when {
            // Clearing editing leaves screen untouched, so back returns to whichever list opened
            // the editor before a second back goes home.
            st.editing != null -> st.editing = null
            else               -> st.screen = PlanScreen.COMING
        }
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(page)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Order matters: an open editor wins over any screen, so a note being edited stays visible
        // even while the screen is CLIENTS or NOTES.
        when {
            st.editing != null -> NoteEditor(st)
            st.screen == PlanScreen.CLIENTS -> ClientsScreen(st)
            st.screen == PlanScreen.NOTES   -> NotesScreen(st)
            else -> ComingScreen(
                st = st,
                posBusinessName = vm.estimates.profile?.name,
                onHome = { vm.goHome() },
            )
        }
    }
}

// Day tile
@Composable
fun DateBox(d: LocalDate) {
    // Fixed width keeps day tiles aligned in a list whether the day has one digit or two.
    Column(
        Modifier
            .width(42.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(page)
            .padding(vertical = 3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text("${d.dayOfMonth}", color = navy, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, fontFamily = montserrat)
        // monthValue runs 1..12, so subtracting one indexes MONTHS from zero; March (3) gives
        // "Mar", shown as "MAR".
        Text(MONTHS[d.monthValue - 1].uppercase(), color = muted, fontSize = 9.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp)
    }
}
