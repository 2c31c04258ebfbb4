package com.garrivik.launcher.ui.estimates

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.ui.blue
import com.garrivik.launcher.ui.green
import com.garrivik.launcher.ui.line
import com.garrivik.launcher.ui.montserrat
import com.garrivik.launcher.ui.muted
import com.garrivik.launcher.ui.navy
import com.garrivik.launcher.ui.page
import com.journeyapps.barcodescanner.ScanOptions
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// The small kit every screen of the launcher's pages is built from.

/**
 * Fixed to the UK locale so month names stay in English whatever the phone's language.
 */
private val SHORT = DateTimeFormatter.ofPattern("d MMM", Locale.UK)
/**
 * Same fixed UK locale as SHORT. Both formatters parse only the first ten characters, the
 * yyyy-MM-dd part, so a timestamp with a time after it still reads as its day.
 */
private val LONG = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.UK)

/**
 * Null in gives null out. Text that is not a date also gives null rather than the raw text, unlike
 * longDate, so callers supply their own fallback.
 */
fun shortDate(d: String?): String? =
    d?.let { runCatching { LocalDate.parse(it.take(10)).format(SHORT) }.getOrNull() }

/** An ISO date as "12 December 2026"; text that is not a date is shown as it is. */
fun longDate(iso: String): String = runCatching { LocalDate.parse(iso.take(10)).format(LONG) }.getOrDefault(iso)

/** The scanner set for QR codes, without the beep; callers add their prompt. */
fun scanOptions(): ScanOptions =
    ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setBeepEnabled(false).setOrientationLocked(false)

/** The page's top row: the way back on the left, the title, and an optional action on the right. */
@Composable
fun TopBar(
    back: String,
    onBack: () -> Unit,
    title: String,
    subtitle: String? = null,
    action: String? = null,
    onAction: () -> Unit = {},
) {
    // One row: the back link, then the title column taking the spare width, then the action pushed
    // to the right edge.
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // clickable comes before padding, so the vertical padding is part of the tap area, not
        // just the glyphs.
        Text("‹ $back", Modifier.clickable { onBack() }.padding(vertical = 6.dp), color = blue, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold)
        // weight(1f) lets the title shrink rather than push the action off screen. maxLines = 1
        // keeps the bar one row high.
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(title, color = navy, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, fontFamily = montserrat, maxLines = 1)
            if (subtitle != null) Text(subtitle, color = muted, fontSize = 12.sp, maxLines = 1)
        }
        if (action != null) Text(action, Modifier.clickable { onAction() }.padding(vertical = 6.dp), color = blue,
            fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/** A white card with an optional title and an optional action link beside it. */
@Composable
fun ECard(
    title: String? = null,
    action: String? = null,
    onAction: () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White)
            .border(1.dp, line, RoundedCornerShape(14.dp)).padding(horizontal = 13.dp, vertical = 11.dp),
    ) {
        // The row shows when only an action is given too. The empty title still takes the weight,
        // so the action stays at the right.
        if (title != null || action != null) Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title.orEmpty(), Modifier.weight(1f), color = navy, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = montserrat)
            if (action != null) Text(action, Modifier.clickable { onAction() }, color = blue, fontSize = 13.sp,
                fontWeight = FontWeight.Bold)
        }
        // Content follows the title row directly, inside the same 13 by 11 dp padding.
        content()
    }
}

/**
 * A labelled text box. [numeric] brings up the number keyboard; [lines] above 1 lets the text wrap
 * over that many lines; [requiredField] marks the label.
 */
@Composable
fun Field(
    label: String,
    value: String,
    onValue: (String) -> Unit,
    hint: String? = null,
    numeric: Boolean = false,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    lines: Int = 1,
    capitalize: Boolean = false,
    requiredField: Boolean = false,
) {
    // The caller's modifier is kept and only gains the bottom gap below it.
    Column(modifier.padding(bottom = 8.dp)) {
        Text(if (requiredField) "$label *" else label, color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 4.dp))
        BasicTextField(
            value = value,
            onValueChange = onValue,
            singleLine = singleLine && lines <= 1,
            minLines = lines,
            textStyle = TextStyle(color = navy, fontSize = 15.sp),
            cursorBrush = SolidColor(blue),
            keyboardOptions = KeyboardOptions(
                capitalization = if (capitalize) KeyboardCapitalization.Words else KeyboardCapitalization.Sentences,
                keyboardType = if (numeric) KeyboardType.Decimal else KeyboardType.Text,
            ),
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(page)
                .border(1.dp, line, RoundedCornerShape(10.dp)).padding(horizontal = 12.dp, vertical = 11.dp),
            decorationBox = { inner ->
                if (value.isEmpty() && hint != null) Text(hint, color = muted.copy(alpha = 0.6f), fontSize = 15.sp)
                inner()
            },
        )
    }
}

/** A label and its value on one row; a missing value shows as a dash. */
@Composable
fun KV(label: String, value: String?) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(label, Modifier.weight(1f), color = muted, fontSize = 13.sp)
        // Null shows the dash. An empty string is shown as it is, so callers turn empty into null
        // first.
        Text(value ?: "—", color = navy, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A small rounded tag. */
@Composable
fun Pill(text: String) {
    Text(
        text,
        Modifier.clip(RoundedCornerShape(50)).background(page).border(1.dp, line, RoundedCornerShape(50))
            .padding(horizontal = 9.dp, vertical = 3.dp),
        color = navy, fontSize = 11.5.sp, fontWeight = FontWeight.Bold,
    )
}

/**
 * A clickable text styled as a button: kind "navy" fills it in navy, "green" in green, anything
 * else uses the page colour with a line border. Disabled buttons are faded and ignore taps.
 */
@Composable
fun EButton(
    label: String,
    modifier: Modifier = Modifier,
    kind: String = "plain",
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Any kind other than "navy" or "green", including a misspelt one, falls back to the plain
    // page fill.
    val fill = when (kind) { "navy" -> navy; "green" -> green; else -> page }
    Text(
        label,
        modifier.heightIn(min = 44.dp).clip(RoundedCornerShape(12.dp))
            .background(if (enabled) fill else fill.copy(alpha = 0.4f))
            .border(1.dp, if (kind == "navy" || kind == "green") fill else line, RoundedCornerShape(12.dp))
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        color = if (kind == "navy") Color.White else navy, fontSize = 14.sp, fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}

/** Empty space of [n] dp in a column. */
@Composable
fun Spaced(n: Int) = Spacer(Modifier.height(n.dp))
