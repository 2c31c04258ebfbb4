/*
 * Shows one estimate as its laid-out document, with its total, its status and what the relay
 * reports, and offers the ways to share it, send it to the till, change its status or delete it.
 * The estimate comes from st.showing. A LaunchedEffect lays it out into one remembered WebView and
 * sets loaded when that succeeds. The share and save buttons stay disabled until then, and withPdf
 * writes the PDF from that same WebView before handing the file on. The relay state chooses the
 * send route and the labels, and deleting always goes through a confirming dialog.
 */
package com.garrivik.launcher.ui.estimates

import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.garrivik.launcher.estimates.Documents
import com.garrivik.launcher.estimates.EstimateBook
import com.garrivik.launcher.estimates.EstimatesState
import com.garrivik.launcher.estimates.Pricing
import com.garrivik.launcher.estimates.Quote
import com.garrivik.launcher.estimates.QuoteStatus
import com.garrivik.launcher.relay.Journey
import com.garrivik.launcher.relay.RelayState
import com.garrivik.launcher.ui.danger
import com.garrivik.launcher.ui.greenDark
import com.garrivik.launcher.ui.line
import com.garrivik.launcher.ui.muted
import com.garrivik.launcher.ui.navy
import com.garrivik.launcher.ui.page
import java.io.File
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// The relay journeys that get a pill of their own (not FILE, which is the file leaving by hand, and not
// NOT_SENT, which is no journey at all).
private val RELAY_SHOWN = setOf(Journey.WAITING, Journey.AT_TILL, Journey.REFUSED, Journey.NOT_COLLECTED)

/** The preview of one estimate, and everything it can be done with.
 *
 *  The document is laid out as HTML and shown in a WebView; the PDF is written from the same page. */
@Composable
fun PreviewScreen(st: EstimatesState, relay: RelayState) {
    // When no estimate is being shown, the screen emits nothing and none of the state below is
    // created.
    val q = st.showing ?: return
    val profile = st.profile
    val ctx = LocalContext.current

    // One WebView for the screen and for every PDF: it has the document loaded.
    val web = remember {
        WebView(ctx).apply {
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            setBackgroundColor(android.graphics.Color.WHITE)
        }
    }
    // Compose does not own the WebView, so it is destroyed by hand when the screen leaves
    // composition.
    DisposableEffect(web) { onDispose { web.destroy() } }

    // Stays false until Documents.show reports laid-out HTML, and it gates the share buttons and
    // the spinner.
    var loaded by remember { mutableStateOf(false) }
    // True while a PDF is being written, so that further taps on any share button are ignored
    // until it finishes.
    var working by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    // Lay the document out again whenever the estimate or the profile changes.
    LaunchedEffect(q.id, q.updatedAt, profile?.exportedAt) {
        // Reset first, so the buttons are disabled and the spinner shows while the new layout
        // runs.
        loaded = false
        // Without a profile nothing is laid out, loaded stays false and the share buttons stay
        // disabled.
        val p = profile ?: return@LaunchedEffect
        val input = Documents.modelInput(q, p, EstimateBook.today())
        // The callback gets the HTML or null, and null both keeps loaded false and posts a
        // message.
        Documents.show(web, ctx, input) { html ->
            loaded = html != null
            if (html == null) st.message = "The estimate could not be laid out."
        }
    }

    // The pills, the subtitle, the notices, the send label and the delete warning all branch on
    // this one value.
    val journey = q.journey()
    // A relay shop for this estimate switches the main send button to relay.send and adds the file
    // link below it.
    val viaRelay = relay.shopFor(q) != null
    val title = "Estimate ${q.number}"
    // The name falls back from tradingName to name and then to "us".
    val shopName = profile?.tradingName ?: profile?.name ?: "us"
    // The validity clause is added only when validUntil is set, so without it the text ends with a
    // full stop straight after the total.
    val words = "Estimate ${q.number} from $shopName for ${q.who}: ${q.currency} ${Pricing.money(q.total)}" +
        (q.validUntil?.let { ", prices held until ${longDate(it)}" } ?: "") + "."

    // Does nothing before the document is loaded or while another PDF is being made. working is
    // cleared in the callback before the file is used, and a null file only posts a message.
    fun withPdf(then: (File) -> Unit) {
        if (!loaded || working) return
        working = true
        Documents.pdf(web, ctx, title) { file ->
            working = false
            if (file == null) st.message = "The PDF could not be made." else then(file)
        }
    }

    Column(Modifier.fillMaxSize()) {
        // Back returns to the estimates list, and the Edit action opens this estimate in the
        // editor.
        TopBar("Estimates", { st.back() }, q.number, action = "Edit") { st.edit(q) }

        // The customer, the total, and what the relay reports about it reaching the till.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Takes the width the pills leave, so the pills sit at the right.
            Column(Modifier.weight(1f)) {
                Text(q.who, color = navy, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "${q.currency} ${Pricing.money(q.total)}" + when (journey) {
                        // NOT_SENT is no journey at all, so there is nothing to add.
                        Journey.NOT_SENT -> ""
                        // FILE shows only the day it was sent, while AT_TILL shows the time the
                        // till took it in.
                        Journey.FILE -> ", sent to the till ${shortDate(q.sentToTill)}"
                        Journey.AT_TILL -> ", at the till ${q.tillAt?.let { shortTime(it) } ?: ""}"
                        else -> ", sent ${shortDate(q.sentToTill)} ${q.sentToTill?.let { shortTime(it) } ?: ""}"
                    },
                    color = muted, fontSize = 12.5.sp
                )
            }
            // The relay pill appears only for the four journeys in RELAY_SHOWN, but the status
            // pill always appears and is judged against today.
            if (journey in RELAY_SHOWN) Pill(journey.title)
            Pill(q.shownStatus(EstimateBook.today()))
        }

        // What has happened, in the relay's words.
        when (journey) {
            // The till's own reason is shown when it gave one, otherwise a general line.
            Journey.REFUSED -> Notice(
                "Refused by the till",
                (q.tillReason ?: "The till did not take it in.") + " Put it right, save it, and send it again."
            )
            Journey.NOT_COLLECTED -> Notice(
                "Not collected in 24 hours",
                "The till did not collect it, so the relay deleted it as it always does after 24 hours. " +
                    "This phone still has it: send it again."
            )
            Journey.WAITING -> Notice(
                "Waiting for the till",
                "Sealed in the till's mailbox. The till collects it within 15 minutes while it is on, and " +
                    "this phone shows when it has."
            )
            else -> {}
        }

        // The document itself.
        Box(
            Modifier.weight(1f).fillMaxWidth()
                .padding(horizontal = 14.dp)
                .clip(RoundedCornerShape(10.dp))
                .border(1.dp, line, RoundedCornerShape(10.dp))
                .background(Color.White)
        ) {
            // The factory returns the remembered WebView, so what is shown here is the page the
            // PDF is written from.
            AndroidView(factory = { web }, modifier = Modifier.fillMaxSize())
            // The spinner covers both the layout and the writing of a PDF.
            if (!loaded || working) {
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = greenDark)
            }
        }

        // What can be done with it. The PDF is written from the same page that is shown above.
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // With no WhatsApp target this button is disabled, and when one is found it is
                // passed through to share.
                val wa = Documents.whatsApp(ctx)
                EButton("WhatsApp", Modifier.weight(1f), "green", loaded && wa != null) {
                    withPdf { f ->
                        Documents.share(ctx, f, "application/pdf", words, title, wa)
                    }
                }
                // Email goes through the same share call, limited to email apps by emailOnly.
                EButton("Email", Modifier.weight(1f), enabled = loaded) {
                    withPdf { f ->
                        Documents.share(ctx, f, "application/pdf", words, title, emailOnly = true)
                    }
                }
                // saveToDownloads reports success as a Boolean, and a message is posted either
                // way.
                EButton("Save PDF", Modifier.weight(1f), enabled = loaded) {
                    withPdf { f ->
                        val ok = Documents.saveToDownloads(ctx, f, "application/pdf")
                        st.message = if (ok) "Saved to Downloads as ${f.name}." else "It could not be saved to Downloads."
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // An open estimate offers Accepted and Declined, and every other status offers
                // only Reopen.
                when (q.status) {
                    QuoteStatus.OPEN -> {
                        EButton("Accepted", Modifier.weight(1f)) { st.setStatus(q, QuoteStatus.ACCEPTED) }
                        EButton("Declined", Modifier.weight(1f)) { st.setStatus(q, QuoteStatus.DECLINED) }
                    }
                    else -> EButton("Reopen", Modifier.weight(1f)) { st.setStatus(q, QuoteStatus.OPEN) }
                }
                // Wider than its neighbour at weight 1.4, and disabled while the relay is busy.
                EButton(
                    // "Send again" once the relay has a journey to show for it.
                    if (viaRelay && journey in RELAY_SHOWN) "Send again" else "Send to the till",
                    Modifier.weight(1.4f), "navy", !relay.busy
                ) {
                    // The relay route is used whenever a relay shop exists, and the file route
                    // otherwise.
                    if (viaRelay) relay.send(q) else sendToTill(st, ctx, q)
                }
            }
            // Shown only when the relay route is in use, since otherwise the main button already
            // sends the file.
            if (viaRelay) {
                // The file route stays open even when the relay is used.
                Text(
                    "Send it as a file instead",
                    Modifier.align(Alignment.CenterHorizontally)
                        .clip(RoundedCornerShape(6.dp))
                        .clickable { sendToTill(st, ctx, q) }
                        .padding(4.dp),
                    color = muted, fontSize = 12.5.sp
                )
            }
            // Only raises the dialog, and the estimate is deleted from the dialog's confirm
            // button.
            Text(
                "Delete this estimate",
                Modifier.align(Alignment.CenterHorizontally)
                    .clip(RoundedCornerShape(6.dp))
                    .clickable { confirmDelete = true }
                    .padding(4.dp),
                color = danger, fontSize = 12.5.sp
            )
        }
    }

    // The warning depends on whether the till has the estimate: handed over as a file or taken
    // from the relay. One never sent, still waiting, refused or not collected has no copy there.
    if (confirmDelete) {
        // Only FILE and AT_TILL count as the till having a copy, so the text differs for those
        // two.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete ${q.number}?") },
            text = {
                Text(
                    if (journey == Journey.FILE || journey == Journey.AT_TILL)
                        "It stays at the till, which already has a copy. Only this phone's copy goes."
                    else "It has not been sent to the till, so this is the only copy."
                )
            },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; st.delete(q) }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Cancel", color = muted) }
            }
        )
    }
}

/** The file the till opens with "Open an estimate". */
private fun sendToTill(st: EstimatesState, ctx: Context, q: Quote) {
    // Builds the JSON file the till reads and shares it with a caption and subject naming the
    // estimate. The estimate is marked sent as soon as the share has been started.
    val f = Documents.tillFile(ctx, q)
    Documents.share(ctx, f, "application/json",
        "${q.number} for Decima POS. At the till: Estimates, Open an estimate from the phone.",
        "${q.number} for Decima POS")
    st.markSent(q)
}

/**
 * A full-width rounded card with a bold title over a muted body, placed under the summary row.
 */
@Composable
private fun Notice(title: String, body: String) {
    Column(
        Modifier.fillMaxWidth()
            .padding(horizontal = 14.dp).padding(bottom = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(page)
            .border(1.dp, line, RoundedCornerShape(12.dp))
            .padding(10.dp)
    ) {
        Text(title, color = navy, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(body, color = muted, fontSize = 12.5.sp, lineHeight = 17.sp)
    }
}

/**
 * Parses an ISO offset date-time, moves it to the device's zone and formats it as 24-hour HH:mm.
 * For example, 09:30+02:00 on a device at UTC shows 07:30, and any text that will not parse gives
 * an empty string.
 */
private fun shortTime(iso: String): String = runCatching {
    OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("HH:mm", Locale.UK))
}.getOrDefault("")
