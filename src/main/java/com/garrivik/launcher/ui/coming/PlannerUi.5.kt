package com.garrivik.launcher.ui.coming

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.coming.PlanScreen
import com.garrivik.launcher.coming.PlannerState
import com.garrivik.launcher.ui.cream
import com.garrivik.launcher.ui.cream2
import com.garrivik.launcher.ui.creamDim
import com.garrivik.launcher.ui.green
import com.garrivik.launcher.ui.navy
import com.garrivik.launcher.ui.estimates.TopBar

// --- NOTES ------------------------------------------------------------------
@Composable
private fun NotesScreen(st: PlannerState) {
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            TopBar("Coming up", { st.screen = PlanScreen.COMING }, "Notes")
            LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (st.notes.isEmpty()) item { Text("No notes yet — tap + to add one.", color = creamDim.copy(alpha = .6f), fontSize = 13.sp, modifier = Modifier.padding(vertical = 30.dp)) }
                // Keyed by note id so rows keep their state and position when a note is deleted or
                // reordered; ids must be unique, as a duplicate key throws.
                items(st.notes, key = { it.id }) { n ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp)).background(Color.White.copy(alpha = .03f))
                            .clickable { st.openNote(n) }.padding(start = 12.dp, end = 4.dp, top = 10.dp, bottom = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(noteTitle(n), color = cream, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                            // Date and client are each optional; nulls are dropped, so the
                            // separator only appears when both exist.
                            val sub = listOfNotNull(noteDate(n), noteClient(st, n)).joinToString(" · ")
                            // With neither date nor client the subtitle line is skipped entirely
                            // rather than left as a blank row.
                            if (sub.isNotEmpty()) Text(sub, color = creamDim, fontSize = 12.sp, maxLines = 1)
                        }
                        // Deletes straight from the row with no confirmation; the row click that
                        // opens the note is not triggered by this button.
                        PlainIconButton(Icons.Default.Close, "Delete", cream2) { st.deleteNote(n) }
                    }
                }
                // Trailing space so the last note can scroll clear of the floating "+ New note"
                // button, which overlays the list's bottom-right corner.
                item { Spacer(Modifier.height(90.dp)) }
            }
        }
        // Drawn after the Column inside the Box so it sits on top of the list instead of scrolling
        // with it.
        Text(
            "+ New note", Modifier.align(Alignment.BottomEnd).padding(18.dp)
                .clip(RoundedCornerShape(18.dp)).background(green).clickable { st.newNote() }.padding(horizontal = 18.dp, vertical = 14.dp),
            color = navy, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold,
        )
    }
}
