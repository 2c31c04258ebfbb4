package com.garrivik.launcher.ui.coming

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.ui.estimates.Field
import com.garrivik.launcher.ui.muted

// Dialog for entering the community's invite link; saving is only enabled for a non-blank link.
@Composable
fun CommunityDialog(current: String, onSave: (String) -> Unit, onClose: () -> Unit) {
    // Seeded from current only on first composition; if current changes while the dialog stays
    // open, the typed text is kept and the new value is ignored.
    var link by remember { mutableStateOf(current) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Set the staff community's invite link") },
        text = {
            Column {
                // Only guidance text; nothing here checks that the pasted link has the shown form.
                Text(
                    "Paste the Community's invite link, from WhatsApp: the group's info, Invite via link, Copy link.",
                    color = muted, fontSize = 13.sp, lineHeight = 18.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                // Each keystroke replaces link, which re-enables or disables Save; the saved
                // string is passed untrimmed, so surrounding spaces reach onSave as typed.
                Field("Link", link, { link = it }, "https://chat.whatsapp.com/...")
            }
        },
        confirmButton = { TextButton(onClick = { onSave(link) }, enabled = link.isNotBlank()) { Text("Save") } },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
    )
}
