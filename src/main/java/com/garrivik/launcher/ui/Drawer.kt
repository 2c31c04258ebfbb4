/*
 * Renders the launcher's app drawer, reading the query, tab, app list and load state from
 * LauncherViewModel and writing back through its query property and its selectTab, launch and
 * goHome calls. A non-blank query shows AppCatalog.search results in rows of COLUMNS. Otherwise
 * the list shows AppCatalog.groups for the current tab, each group emitting one heading item
 * followed by its rows, and a side index maps letters to those item positions. Two dismissal paths
 * share dismissThreshold: a drag on the header, and a nested-scroll connection that adds up
 * downward overscroll from either list. Tab changes and index taps scroll the grouped list through
 * one hoisted LazyListState, in coroutines from the composable's scope.
 */
package com.garrivik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrivik.launcher.AppCatalog
import com.garrivik.launcher.AppEntry
import com.garrivik.launcher.DrawerTab
import com.garrivik.launcher.LauncherViewModel
import com.garrivik.launcher.LetterGroup
import kotlinx.coroutines.launch

/**
 * Sets the icons per row for both search rows and group rows, and the heading positions in
 * sections are computed from it, so every chunk size and index moves together when it changes.
 */
private const val COLUMNS = 4

/**
 * The app drawer: a search bar, category tabs, and a list of apps grouped under letter
 * headings with a tappable A–Z index on the right. Searching replaces the list with flat
 * results. A downward pull dismisses it.
 */
@Composable
fun Drawer(vm: LauncherViewModel, blurring: Boolean = false) {
    // Converted to pixels because drag deltas and scroll offsets arrive in pixels; the header drag
    // needs only half of this distance.
    val dismissThreshold = with(LocalDensity.current) { 90.dp.toPx() }
    val focus = LocalFocusManager.current
    // Uses isNotBlank, so a query of only spaces keeps the grouped view and tabs, while
    // SearchBox's hint and clear icon test isEmpty and treat it as text.
    val searching = vm.query.isNotBlank()
    // Shared by the grouped list, tab selection and the letter index; the search list keeps its
    // own default state.
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Dismiss when the user keeps pulling down past the top of the list.
    val pullToClose = remember(vm) {
        object : NestedScrollConnection {
            var pulled = 0f
            /**
             * Available is what the list left unconsumed, so a positive y means the list is
             * already at its top and the finger still pulls down. With 90.dp at density 2 (180px),
             * leftovers of 70px, 70px and 50px total 190px and dismiss on the third. Returning
             * Offset.Zero consumes nothing.
             */
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                // Only drag input counts toward the pull; other sources never add to the total and
                // only reset it when the list moved.
                if (source == NestedScrollSource.UserInput && available.y > 0f) {
                    pulled += available.y
                    if (pulled > dismissThreshold) {
                        pulled = 0f
                        focus.clearFocus()
                        vm.goHome()
                    }
                } else if (consumed.y != 0f) {
                    pulled = 0f // the list scrolled again, so start the pull over
                }
                return Offset.Zero
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(top = 6.dp) // breathing room between the screen edge and the sheet
            .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
            .background(Glass.veil(blurring))
            // Keep the content above the navigation bar and the keyboard.
            .navigationBarsPadding()
            .imePadding(),
    ) {
        // --- Header: drag handle + dismiss pull + search + tabs ------------------------
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .pointerInput(Unit) {
                    // Declared inside the pointerInput block so it persists across gestures, and
                    // it is zeroed at each drag start. Downward dy is positive and upward dy
                    // subtracts, so at 180px a release needs more than 90px of net downward
                    // travel.
                    var dragged = 0f
                    detectVerticalDragGestures(
                        onDragStart = { dragged = 0f },
                        onDragEnd = {
                            if (dragged > dismissThreshold / 2) {
                                // Clearing focus drops the search field's focus before the drawer
                                // closes, as the overscroll path does.
                                focus.clearFocus()
                                vm.goHome()
                            }
                        },
                        onVerticalDrag = { _, dy -> dragged += dy },
                    )
                }
                .padding(horizontal = 14.dp),
        ) {
            // Purely a visual handle; the drag is detected on the whole header Column, not on this
            // bar.
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(vertical = 10.dp)
                    .size(40.dp, 4.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color(0xFFC3CDD8)),
            )
            // Runs after the keyboard's Go action, so the field loses focus whether or not an app
            // was launched.
            SearchBox(vm, blurring) { focus.clearFocus() }
            Spacer(Modifier.height(10.dp))
            // Tabs are hidden while searching because search runs over all of vm.apps, not the
            // tab's subset.
            if (!searching) {
                Tabs(
                    selected = vm.tab,
                    blurring = blurring,
                    onSelect = {
                        vm.selectTab(it)
                        scope.launch { scrollTabToTop(listState) }
                    },
                )
                Spacer(Modifier.height(6.dp))
            }
        }

        // --- Content ------------------------------------------------------------------
        if (searching) {
            // Recomputed on every recomposition from the full app list and current query.
            val results = AppCatalog.search(vm.apps, vm.query)
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .nestedScroll(pullToClose)
                    .padding(horizontal = 10.dp),
            ) {
                // With no results the hint is the only item, since chunking an empty list yields
                // zero rows.
                if (results.isEmpty()) {
                    item { emptySearchHint(vm) }
                }
                // One item per chunk: 10 results give 3 rows of 4, 4 and 2. These items have no
                // keys, so rows are identified by position.
                items(results.chunked(COLUMNS).size) { row ->
                    searchRow(results, vm, row)
                }
            }
        } else {
            // Filters the apps by tab and work keys first, then splits that subset into letter
            // groups.
            val groups = AppCatalog.groups(AppCatalog.forTab(vm.apps, vm.tab, vm.workKeys))
            // List index of each letter's heading, for the A–Z index: each group takes one
            // heading item plus ⌈apps/4⌉ rows.
            val sections = remember(groups) {
                var offset = 0
                groups.associate { group ->
                    val start = offset
                    // Worked example: group A with 5 apps starts at 0 and takes 1 + (5+3)/4 = 3
                    // items; group B then starts at 3. The empty-apps hint item would shift these
                    // positions, but it appears only when there are no groups.
                    offset += (group.apps.size + COLUMNS - 1) / COLUMNS + 1
                    group.letter to start
                }
            }

            Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                // The weight gives the list all width left after the 24.dp index column.
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .nestedScroll(pullToClose)
                        .padding(start = 10.dp),
                ) {
                    // Waiting for loaded keeps the empty hint from showing before the apps arrive.
                    if (vm.loaded && groups.isEmpty()) item { emptyAppsHint(vm) }
                    groups.forEach { group ->
                        item(key = "h" + group.letter) { letterHeading(group) }
                        val rows = group.apps.chunked(COLUMNS)
                        items(rows.size, key = { "r" + group.letter + it }) { row ->
                            groupRow(rows, vm, row)
                        }
                    }
                    // Trailing space after the last row; it comes after every heading, so no
                    // position in sections counts it.
                    item { Spacer(Modifier.height(24.dp)) }
                }

                // A–Z index: tapping a letter jumps to its heading.
                Column(
                    modifier = Modifier
                        .width(24.dp)
                        .fillMaxHeight()
                        .padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.SpaceEvenly,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Only letters that have a group appear, spread evenly down the column's
                    // height.
                    groups.forEach { group ->
                        Text(
                            text = group.letter,
                            color = Color(0xFF8A99AB),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .clickable {
                                    // Launched in the drawer's scope because scrolling suspends; a
                                    // letter missing from sections does nothing.
                                    scope.launch { scrollToHeading(listState, sections, group) }
                                }
                                .padding(horizontal = 4.dp, vertical = 1.dp),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun SearchBox(vm: LauncherViewModel, blurring: Boolean, done: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Glass.pane(blurring))
            .border(1.dp, Glass.edge(blurring), RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, null, Modifier.size(20.dp), tint = muted)
        Spacer(Modifier.width(8.dp))
        Box(Modifier.weight(1f)) {
            if (vm.query.isEmpty()) Text("Search apps", color = muted, fontSize = 15.sp)
            // The placeholder text sits under the field in the same Box and is drawn only while
            // the query is empty.
            BasicTextField(
                value = vm.query,
                onValueChange = { vm.query = it },
                singleLine = true,
                textStyle = TextStyle(color = navy, fontSize = 15.sp),
                cursorBrush = SolidColor(blue),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = {
                    AppCatalog.search(vm.apps, vm.query).firstOrNull()?.let { vm.launch(it.key) }
                    done()
                }),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Clearing the query sets searching back to false, which restores the tabs and the grouped
        // list.
        if (vm.query.isNotEmpty()) {
            Icon(
                Icons.Filled.Close, "Clear search",
                Modifier
                    .size(20.dp)
                    .clickable { vm.query = "" },
                tint = muted,
            )
        }
    }
}

@Composable
private fun Tabs(selected: DrawerTab, blurring: Boolean, onSelect: (DrawerTab) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (blurring) segment.copy(alpha = 0.55f) else segment)
            .padding(3.dp),
    ) {
        // Each tab takes an equal share of the width; the selected one gets a white pill and
        // darker text.
        DrawerTab.entries.forEach { tab ->
            val isSelected = tab == selected
            Text(
                text = tab.title,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                color = if (isSelected) navy else muted,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (isSelected) Color.White else Color.Transparent)
                    .clickable { onSelect(tab) }
                    .padding(vertical = 7.dp),
            )
        }
    }
}

/** Shown when nothing matches the search. */
@Composable
fun emptySearchHint(vm: LauncherViewModel) {
    // The query is trimmed only for display; matching uses it as typed.
    Text(
        "No apps match \"${vm.query.trim()}\"",
        color = muted, fontSize = 14.sp, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
    )
}

/** One row of four search results. */
@Composable
fun searchRow(results: List<AppEntry>, vm: LauncherViewModel, row: Int) {
    // Re-chunks the whole result list for each row; row comes from the item count in Drawer, so it
    // is always within the chunk count.
    AppRows(results.chunked(COLUMNS)[row], vm, Place.DRAWER, onWallpaper = false, columns = COLUMNS)
}

/** Shown once loading has finished and the tab holds no apps. */
@Composable
fun emptyAppsHint(vm: LauncherViewModel) {
    // The ALL tab holds every app, so it gets no hint about moving apps into it.
    Text(
        if (vm.tab == DrawerTab.ALL) "No apps to show."
        else "No apps under ${vm.tab.title}. Long press an app and choose Move to ${vm.tab.title}.",
        color = muted, fontSize = 14.sp, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
    )
}

/** A letter's heading above its apps. */
@Composable
fun letterHeading(group: LetterGroup) {
    Text(
        group.letter,
        color = muted, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = montserrat,
        modifier = Modifier.padding(start = 6.dp, top = 12.dp, bottom = 4.dp),
    )
}

/** One row of four apps from a letter's group. */
@Composable
fun groupRow(rows: List<List<AppEntry>>, vm: LauncherViewModel, row: Int) {
    // Indexes the chunked rows that Drawer passed along, using the same item index it reported.
    AppRows(rows[row], vm, Place.DRAWER, onWallpaper = false, columns = COLUMNS)
}

/** Back to the top of the list, as a new tab starts: a requested scroll holds across the change of
 *  items, where one made now would keep the old tab's first key in view. */
suspend fun scrollTabToTop(state: LazyListState) {
    state.requestScrollToItem(0)
}

/** Jumps the list to [group]'s heading, by the index worked out in [sections]. */
suspend fun scrollToHeading(state: LazyListState, sections: Map<String, Int>, group: LetterGroup) {
    // Does nothing when the letter has no entry in sections.
    sections[group.letter]?.let { state.scrollToItem(it) }
}
