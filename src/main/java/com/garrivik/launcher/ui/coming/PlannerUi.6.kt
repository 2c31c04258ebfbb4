package com.garrivik.launcher.ui.coming

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.coming.PlannerState
import com.garrivik.launcher.ui.blue
import com.garrivik.launcher.ui.line
import com.garrivik.launcher.ui.muted
import com.garrivik.launcher.ui.navy
import com.garrivik.launcher.ui.estimates.TopBar

// Editor for the note being edited: a top bar with Done (and Delete for a note that
// already has text), and a text field with a hint while it is empty.
@Composable
private fun NoteEditor(st: PlannerState) {
    val n = st.editing ?: return
    // Keyed on the note id, so the draft resets only when a different note is opened;
    // recompositions of the same note keep what was typed.
    val text = remember(n.id) { mutableStateOf(n.text) }
    fun leave() {
        val t = text.value.trim()
        // Leaving with only whitespace removes the note, so empty notes are never kept; unchanged
        // text skips the save entirely.
        if (t.isEmpty()) st.deleteNote(n)
        else if (t != n.text) st.saveNote(n.copy(text = t), st.currentDay)
        // Cleared last, after the save or delete has been issued.
        st.editing = null
    }
    // System back goes through the same path as Done, so a draft is saved or discarded the same
    // way either way.
    BackHandler { leave() }
    Column(Modifier.fillMaxSize().imePadding()) {
        // Title and Delete depend on the note's stored text, not the draft, so they do not flip
        // while the user types.
        TopBar(
            left = "Done",
            onLeft = { leave() },
            title = if (n.text.isEmpty()) "New note" else "Note",
            right = if (n.text.isEmpty()) null else "Delete",
            onRight = { st.deleteNote(n) }
        )
        BasicTextField(
            value = text.value,
            onValueChange = { text.value = it },
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp)
                .padding(bottom = 14.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                .border(1.dp, line, RoundedCornerShape(14.dp))
                .padding(14.dp),
            textStyle = TextStyle(color = navy, fontSize = 16.sp, lineHeight = 23.sp),
            cursorBrush = SolidColor(blue),
            decorationBox = { inner ->
                Box {
                    if (text.value.isEmpty()) {
                        Text(
                            "Write it down. It stays on this phone.",
                            color = muted, fontSize = 16.sp
                        )
                    }
                    // The hint is drawn before the inner field so the cursor and typed text sit on
                    // top of it.
                    inner()
                }
            }
        )
    }
}
