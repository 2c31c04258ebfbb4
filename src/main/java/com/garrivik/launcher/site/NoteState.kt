/*
 * A fixed set of states, each carrying the text shown as its title.
 */
package com.garrivik.launcher.site

enum class NoteState(val title: String) {
    QUEUED("Waiting to send"),
    WAITING("Waiting for the till"),
    AT_TILL("At the till"),
    REFUSED("Refused"),
    NOT_COLLECTED("Not collected"),
}
