package com.garrivik.launcher.ui.coming

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.coming.Client
import com.garrivik.launcher.coming.PlannerState
import com.garrivik.launcher.ui.montserrat
import com.garrivik.launcher.ui.muted

private fun noteEditorText(textState: MutableState<String>): String = textState.value

private fun setNoteEditorText(textState: MutableState<String>, s: String) {
    textState.value = s
}

private fun saveNoteOnClick(st: PlannerState, textState: MutableState<String>) {
    st.saveNote(noteEditorText(textState))
}

private fun saveNoteOnDone(st: PlannerState, textState: MutableState<String>) {
    st.saveNote(noteEditorText(textState))
}

// Dialog listing only the clients that have a phone number.
@Composable
fun ClientPicker(
    title: String,
    clients: List<Client>,
    onPick: (Client) -> Unit,
    onOther: (() -> Unit)?,
    onClose: () -> Unit,
) {
    // Null, empty and whitespace-only phone numbers are all dropped, so the picker never offers a
    // client who cannot be dialled.
    val withPhone = clients.filter { !it.phone.isNullOrBlank() }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("CLOSE") } },
        dismissButton = {
            if (onOther != null) {
                // The button is only shown when a handler is given; with null the dismiss slot
                // stays empty.
                TextButton(onClick = onOther) { Text("OTHER NUMBER") }
            }
        },
        title = { Text(title, fontSize = 18.sp, fontFamily = montserrat) },
        text = {
            Column {
                // The hint replaces an empty list rather than leaving a blank dialog body.
                if (withPhone.isEmpty()) {
                    Text(
                        "Clients with a phone number appear here. Add them under Coming up, Clients.",
                        color = muted,
                        fontSize = 13.sp,
                    )
                }
                // The height cap keeps a long client list scrolling inside the dialog instead of
                // pushing the buttons off screen.
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    // Each row is keyed by the client's id rather than its position, so a row
                    // keeps its state when the filtered list shifts; ids are assumed unique, since
                    // duplicate keys throw at runtime.
                    items(withPhone.size, key = { withPhone[it].id }) { i ->
                        ClientPickerItem(withPhone, onPick, i)
                    }
                }
            }
        },
    )
}
