package com.garrivik.launcher.relay

import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime

/** How far an estimate has got on its way to the till. */
enum class Journey(val title: String) {
    NOT_SENT("Not sent"),
    FILE("Sent as a file"),
    WAITING("Waiting for the till"),
    AT_TILL("At the till"),
    REFUSED("Refused"),
    NOT_COLLECTED("Not collected");

    companion object {
        /**
         * From an estimate's send and receipt fields. The relay deletes what the till has not
         * collected after 24 hours, so a relay send with no answer by then is NOT_COLLECTED.
         */
        fun of(sentToTill: String?, sentVia: String?, tillState: String?, now: Instant): Journey = when {
            sentToTill == null -> NOT_SENT
            sentVia == "file" -> FILE
            tillState == "taken" -> AT_TILL
            tillState == "refused" -> REFUSED
            runCatching {
                Duration.between(OffsetDateTime.parse(sentToTill).toInstant(), now) > Duration.ofHours(24)
            }.getOrDefault(false) -> NOT_COLLECTED
            else -> WAITING
        }
    }
}
