/*
 * Stores a note's text with an update timestamp and converts it to and from JSON, deriving the
 * title from the text on each read.
 */
package com.garrivik.launcher.coming

import org.json.JSONObject

data class Note(val id: String, val text: String, val updatedAt: Long) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("text", text)
        .put("updatedAt", updatedAt)

    /** First non-blank line, trimmed and cut to 60 characters, or "Empty note". */
    val title: String
        get() = text.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.take(60)
            ?: "Empty note"

    companion object {
        /**
         * Every key is required, because getString and getLong throw JSONException when one is
         * missing.
         */
        fun of(o: JSONObject) = Note(
            id = o.getString("id"),
            text = o.getString("text"),
            updatedAt = o.getLong("updatedAt"),
        )
    }
}
