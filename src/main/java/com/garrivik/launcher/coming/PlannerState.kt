/*
 * Holds the planner screen's Compose-observable state, seeded from Planner when constructed. Each
 * mutator writes through Planner first and then re-reads the stored value, so observers see what
 * Planner kept. Client, own-business and scope changes also call refresh, which reloads the Coming
 * list with the current scope switches.
 */
package com.garrivik.launcher.coming

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

class PlannerState(context: Context, private val scope: CoroutineScope) {

    val planner = Planner(context)

    var screen by mutableStateOf(PlanScreen.COMING)
    var tab by mutableStateOf(ComingTab.ALL)

    var clients by mutableStateOf(planner.clients()); private set
    var notes by mutableStateOf(planner.notes()); private set
    var coming by mutableStateOf(listOf<ComingItem>()); private set
    var hasCalendar by mutableStateOf(planner.hasCalendar()); private set
    var communityLink by mutableStateOf(planner.communityLink); private set

    /**
     * The "your own business" entry.
     */
    var ownBusiness by mutableStateOf(planner.ownBusiness()); private set

    /**
     * The "Coming" filter scope as two independent switches: Own business and Clients.
     */
    var withOwnBusiness by mutableStateOf(false); private set
    var withClients by mutableStateOf(false); private set

    /**
     * null = not editing (list view).
     * non-null = the note being edited.
     */
    var editing by mutableStateOf<Note?>(null)

    /**
     * The Coming list starts empty and is filled only when this first launched load finishes.
     */
    init { refresh() }

    fun refresh() {
        scope.launch {
            // Planner.coming runs on the IO dispatcher, and the result is assigned back on the
            // scope's own dispatcher.
            coming = withContext(Dispatchers.IO) { planner.coming(60, withOwnBusiness, withClients) }
            hasCalendar = planner.hasCalendar()
        }
    }

    fun setScope(withOwnBusiness: Boolean, withClients: Boolean) {
        this.withOwnBusiness = withOwnBusiness
        this.withClients = withClients
        // Turning Clients off while the Clients screen is showing falls back to Coming.
        if (!withClients && screen == PlanScreen.CLIENTS) screen = PlanScreen.COMING
        refresh()
    }

    fun saveOwnBusiness(c: Client) { planner.saveOwnBusiness(c); ownBusiness = planner.ownBusiness(); refresh() }

    fun saveClient(c: Client) { planner.saveClient(c); clients = planner.clients(); refresh() }

    fun deleteClient(c: Client) { planner.deleteClient(c.id); clients = planner.clients(); refresh() }

    fun newNote() {
        // The new note gets a fresh UUID and stays unsaved until saveNote stores it.
        editing = Note(
            id = UUID.randomUUID().toString(),
            text = "",
            updatedAt = System.currentTimeMillis(),
        )
        screen = PlanScreen.NOTES
    }

    /** Opens a stored note in the editor. */
    fun openNote(n: Note) { editing = n }

    fun saveNote(text: String) {
        val n = editing ?: return
        // Blank text deletes by id, so a new note saved empty is never stored.
        if (text.isBlank()) planner.deleteNote(n.id)
        else planner.saveNote(n.copy(text = text.trimEnd(), updatedAt = System.currentTimeMillis()))
        notes = planner.notes()
        // Clearing editing returns the notes screen to its list view.
        editing = null
    }

    fun deleteNote(n: Note) {
        planner.deleteNote(n.id)
        notes = planner.notes()
        editing = null
    }

    fun setCommunity(link: String) {
        planner.communityLink = link
        // Reads the link back from Planner rather than keeping the argument.
        communityLink = planner.communityLink
    }
}
