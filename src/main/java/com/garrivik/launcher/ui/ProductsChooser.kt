/*
 * Builds the product-choice card for the launcher. ProductsQuestion shows a heading, a short
 * explanation, the product rows and a finishing button whose label depends on whether anything is
 * chosen. ProductRows draws one clickable row per DecimaProduct entry and highlights a row when
 * its product is in the chosen set. Selection state is not held here. The caller owns the chosen
 * set, and a tap only reports the product through onToggle, so the rows change only when the
 * caller passes a new set.
 */
package com.garrivik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.DecimaProduct

/** Multi-select rows, one per product. */
@Composable
fun ProductRows(chosen: Set<DecimaProduct>, onToggle: (DecimaProduct) -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Iterates every DecimaProduct entry in declaration order, so a new entry gets a row with
        // no change here; membership in chosen drives all the selected styling below.
        DecimaProduct.entries.forEach { product ->
            val sel = product in chosen
            // Clip comes before background and clickable so the fill and the ripple stay inside
            // the rounded corners, and padding comes after clickable so the padded area also takes
            // taps. Selected rows get a 2 dp green border and a tinted fill, others a 1 dp line
            // border on page colour.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .border(
                        width = if (sel) 2.dp else 1.dp,
                        color = if (sel) green else line,
                        shape = RoundedCornerShape(12.dp),
                    )
                    .background(if (sel) Color(0xFFF3F8E6) else page)
                    .clickable { onToggle(product) }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(navy),
                    contentAlignment = Alignment.Center,
                ) {
                    // The mark's tint follows selection: green when chosen, half-transparent white
                    // otherwise.
                    DecimaD(if (sel) green else Color.White.copy(alpha = 0.5f), 22.dp)
                }
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the text column the width left after the 34 dp badge, 10 dp
                // spacer and 22 dp box, which keeps the box at the row's right edge.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(product.title, color = navy, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
                    Text(product.note, color = muted, fontSize = 12.sp, lineHeight = 16.sp)
                }
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (sel) green else Color.White)
                        .border(1.5.dp, if (sel) green else line, RoundedCornerShape(6.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // An unselected box stays white with a line-coloured border, and the check
                    // icon is drawn only for chosen products.
                    if (sel) Icon(
                        Icons.Filled.Check,
                        contentDescription = "Chosen",
                        modifier = Modifier.size(16.dp),
                        tint = navy,
                    )
                }
            }
        }
    }
}

/**
 * Wraps ProductRows in a white rounded card, passes onToggle straight through, and calls onDone
 * from the button at the bottom.
 */
@Composable
fun ProductsQuestion(
    chosen: Set<DecimaProduct>,
    onToggle: (DecimaProduct) -> Unit,
    onDone: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .padding(13.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "WHICH DECIMA PRODUCTS DO YOU USE?",
            color = muted,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = montserrat,
            letterSpacing = 0.8.sp,
        )
        Text(
            "The launcher shows what matters for each. Choose both if you run a shop and a practice, or neither for a plain launcher.",
            color = navy,
            fontSize = 12.5.sp,
            lineHeight = 17.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
        )
        ProductRows(chosen, onToggle)
        // An empty set is allowed: the label changes to continuing without products, but the same
        // onDone runs in both cases, so the caller must read chosen to tell them apart.
        Text(
            text = if (chosen.isEmpty()) "Neither, just the launcher" else "Done",
            color = navy,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .padding(top = 10.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(green)
                .clickable { onDone() }
                .padding(horizontal = 16.dp, vertical = 10.dp),
        )
    }
}
