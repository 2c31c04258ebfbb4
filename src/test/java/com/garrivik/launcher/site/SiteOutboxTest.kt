/*
 * Tests the site note outbox in two parts. The first checks how OutboxEntry turns its sent time
 * and answer into a state over time, and that an entry survives a round trip through its JSON. The
 * second takes one SiteOutbox in a temporary folder through adding notes, sending them, applying
 * till receipts, sending one again, pruning and discarding. Those steps run in order on the same
 * box, so each assertion depends on the state the earlier calls left.
 */
package com.garrivik.launcher.site

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SiteOutboxTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Builds a reading note with no photos and no signature, so only the ref and the recorded time
     * vary between notes.
     */
    private fun note(ref: String, at: String) = SiteNotes.note(SiteNotes.READING, ref, at, "Sam", emptyList(), null)
    /**
     * A fixed clock, so the time-based state checks give the same result on every run.
     */
    private val now = Instant.parse("2025-03-10T12:00:00Z")

    @Test
    fun entryStates() {
        val e = OutboxEntry("r", "s", "reading", "Meter", "2025-03-10T11:00")
        assertEquals(NoteState.QUEUED, e.state(now))
        // Sent exactly 24 hours before now, the entry still counts as waiting. One second later it
        // is expected to show as not collected, so the 24-hour edge belongs to WAITING.
        val sent = e.copy(sentAt = now.minus(Duration.ofHours(24)).toString())
        assertEquals(NoteState.WAITING, sent.state(now))
        assertEquals(NoteState.NOT_COLLECTED, sent.state(now.plusSeconds(1)))
        // A taken answer with a number gives AT_TILL however long ago the note was sent, here
        // nearly 13 days.
        assertEquals(NoteState.AT_TILL, sent.copy(answer = "taken", number = "DN-9").state(now.plusSeconds(999_999)))
        assertEquals(NoteState.REFUSED, sent.copy(answer = "refused").state(now))
        val full = sent.copy(answer = "refused", number = "n", reason = "No such contract")
        assertEquals(full, OutboxEntry.of(full.toJson()))
        // A fresh entry is expected to write only its five set fields; the null sentAt, answer,
        // number and reason are left out of the JSON rather than written as nulls.
        assertEquals(setOf("ref", "shopId", "kind", "summary", "recordedAt"), e.toJson().keys().asSequence().toSet())
    }

    @Test
    fun outboxKeepsAnswersAndPrunes() {
        val dir = File(tmp.root, "outbox")
        val box = SiteOutbox(dir)
        val a = box.add("shop", note("a", "2025-03-10T09:00"), "First")
        box.add("shop", note("b", "2025-03-10T10:00"), "Second")
        box.add("shop", note("c", "2025-03-10T08:00"), "Third")
        assertEquals(OutboxEntry("a", "shop", "reading", "First", "2025-03-10T09:00"), a)
        // entries() is expected newest first by recordedAt (b at 10:00, a at 09:00, c at 08:00),
        // while toSend() is expected oldest first.
        assertEquals(listOf("b", "a", "c"), box.entries().map { it.ref })
        assertEquals(listOf("c", "a", "b"), box.toSend().map { it.ref })
        assertEquals("a", JSONObject(box.body("a")!!)["ref"])
        // A ref that would climb out of the folder is expected to make add fail and body give
        // null.
        assertTrue(runCatching { box.add("shop", note("../x", "t"), "Bad") }.isFailure)
        assertNull(box.body("../a"))

        // a and c are marked sent 8 days back and b 6 days back, so the later prune has a taken
        // note on each side of the 7-day line.
        assertTrue(box.markSent("a", now.minus(Duration.ofDays(8))))
        assertTrue(box.markSent("b", now.minus(Duration.ofDays(6))))
        assertTrue(box.markSent("c", now.minus(Duration.ofDays(8))))
        assertTrue(box.toSend().isEmpty())
        // Taken: the number is kept and the body goes; refused: the reason is kept with the body.
        assertTrue(box.apply(SiteReceipt("a", true, "DN-9", null, "t")))
        assertTrue(box.apply(SiteReceipt("b", true, "DN-10", null, "t")))
        assertTrue(box.apply(SiteReceipt("c", false, null, "No such contract", "t")))
        // A receipt for a ref the box does not hold is expected to change nothing and return
        // false.
        assertFalse(box.apply(SiteReceipt("zz", true, null, null, "t")))
        val byRef = box.entries().associateBy { it.ref }
        assertEquals("DN-9", byRef["a"]!!.number)
        assertEquals(NoteState.REFUSED, byRef["c"]!!.state(now))
        assertEquals("No such contract", byRef["c"]!!.reason)
        assertNull(box.body("a"))
        assertTrue(box.body("c") != null)

        // Send again clears the answer and queues it; pruning drops only taken notes sent over 7 days ago.
        assertTrue(box.again("c"))
        assertEquals(listOf("c"), box.toSend().map { it.ref })
        // a is taken and was sent 8 days back, so it goes. b is taken but only 6 days old, and c
        // was queued again, so both stay.
        box.prune(now)
        assertEquals(setOf("b", "c"), box.entries().map { it.ref }.toSet())
        box.discard("c")
        assertEquals(listOf("b"), box.entries().map { it.ref })
        // Discarding is expected to delete the note's file, named as the ref plus ".note.json",
        // from the outbox folder.
        assertFalse(File(dir, "c.note.json").exists())
    }
}
