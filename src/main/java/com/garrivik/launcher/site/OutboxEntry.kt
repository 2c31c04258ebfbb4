package com.garrivik.launcher.site

import java.time.Duration
import java.time.Instant
import org.json.JSONObject

/**
 * The outbox's record of one note: what it is, when it was recorded and sent, and the till's
 * answer ("taken" with its number, or "refused" with its reason). Kept as the note's meta file.
 */
data class OutboxEntry(
    val ref: String,
    val shopId: String,
    val kind: String,
    val summary: String,
    val recordedAt: String,
    val sentAt: String? = null,
    val answer: String? = null,
    val number: String? = null,
    val reason: String? = null,
) {
    /** A sent note the till has not answered within a day counts as not collected. */
    fun state(now: Instant): NoteState = when {
        answer == "taken" -> NoteState.AT_TILL
        answer != null -> NoteState.REFUSED
        sentAt == null -> NoteState.QUEUED
        Duration.between(Instant.parse(sentAt), now) > Duration.ofHours(24) -> NoteState.NOT_COLLECTED
        else -> NoteState.WAITING
    }

    fun toJson(): JSONObject = JSONObject()
        .put("ref", ref).put("shopId", shopId).put("kind", kind)
        .put("summary", summary).put("recordedAt", recordedAt)
        .putOpt("sentAt", sentAt).putOpt("answer", answer)
        .putOpt("number", number).putOpt("reason", reason)

    companion object {
        fun of(o: JSONObject): OutboxEntry = OutboxEntry(
            ref = o.getString("ref"),
            shopId = o.getString("shopId"),
            kind = o.getString("kind"),
            summary = o.optString("summary"),
            recordedAt = o.getString("recordedAt"),
            sentAt = o.strOrNull("sentAt"),
            answer = o.strOrNull("answer"),
            number = o.strOrNull("number"),
            reason = o.strOrNull("reason"),
        )
    }
}
