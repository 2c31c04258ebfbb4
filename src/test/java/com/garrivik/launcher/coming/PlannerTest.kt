/*
 * Exercises Planner directly against the Robolectric app context. It turns a saved business into
 * dated tax rows, phone text into WhatsApp numbers, and clients and notes into JSON files under
 * filesDir. One Planner is shared across each test. Fresh instances are built partway through to
 * show that data is read back from the files and not held in memory.
 */
package com.garrivik.launcher.coming

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PlannerTest {

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val planner = Planner(ctx)

    /**
     * Builds a client with a December year end; phone defaults to none.
     */
    private fun client(id: String, name: String, vat: Obligations.VatCategory?, payroll: Boolean = false, phone: String? = null) =
        Client(id, name, phone, vat, payroll, "12-31")

    @Test
    fun taxItemsHeadingsAndRows() {
        planner.saveOwnBusiness(client("own", "Moyo Hardware", Obligations.VatCategory.C, payroll = true))
        // 12 Feb 2025: January's VAT return (10 Feb) has passed, its payment (Sat 15 Feb, moved to the 14th) has not.
        val rows = planner.taxDates(80, withOwnBusiness = true, withClients = false, today = LocalDate.parse("2025-02-12"))
        val details = rows.map { it.detail }
        // Every row is a tax row titled with the business name, and the head and period go into
        // the detail.
        assertTrue(rows.all { it.isTax && it.title == "Moyo Hardware" })
        // The suffix marks a date that was moved off a weekend.
        assertTrue("VAT 7, January 2025, payment due (moved off a weekend)" in details)
        assertTrue(details.none { it.startsWith("VAT 7, January 2025, return due") })
        assertTrue("VAT 7, February 2025, return due (moved off a weekend)" in details)
        // March's return falls on a weekday, so it has no suffix.
        assertTrue("VAT 7, March 2025, return due" in details)
        assertTrue("PAYE (P2), February 2025, return due" in details)
        // QPD rows name the number and share but no year.
        assertTrue("QPD 1 (10%), return due" in details)
        assertTrue("QPD 1 (10%), payment due" in details)
        // The same day for return and payment gives one row.
        assertEquals(LocalDate.parse("2025-04-30"), rows.single { it.detail == "Income tax return, file and pay" }.date)
        // Without the switch the own business gives nothing.
        assertTrue(planner.taxDates(30, withOwnBusiness = false, withClients = true, today = LocalDate.parse("2025-02-12")).isEmpty())
    }

    @Test
    fun waNumber() {
        // A leading 0 is replaced by 263.
        assertEquals("263771234567", Planner.waNumber("077 123 4567"))
        // The plus, spaces, brackets and dashes are dropped, and a number that already has its
        // code keeps it.
        assertEquals("27821234567", Planner.waNumber("+27 (82) 123-4567"))
        // A 00 prefix is dropped.
        assertEquals("27821234567", Planner.waNumber("0027821234567"))
        // Nine digits without a leading 0 pass through unchanged.
        assertEquals("771234567", Planner.waNumber("771234567"))
        // Eight digits give null, as do empty and null input.
        assertNull(Planner.waNumber("12345678"))
        assertNull(Planner.waNumber(""))
        assertNull(Planner.waNumber(null))
    }

    @Test
    fun clientsAndNotesRoundTripAndSurviveABadFile() {
        val b = client("b", "banda", Obligations.VatCategory.D, phone = "0771234567")
        planner.saveClient(client("z", "Zulu", null))
        planner.saveClient(b)
        // The list is not in save order: banda, saved second, comes first.
        assertEquals(listOf("banda", "Zulu"), planner.clients().map { it.name })
        // The stored client equals the saved one field by field, phone and VAT category included.
        assertEquals(b, planner.clients().first())
        // Saving with an existing id replaces that client instead of adding another.
        planner.saveClient(b.copy(name = "Banda Bros"))
        assertEquals(listOf("Banda Bros", "Zulu"), Planner(ctx).clients().map { it.name })
        planner.deleteClient("z")
        assertEquals(listOf("b"), planner.clients().map { it.id })

        planner.saveNote(Note("1", "older", 1L))
        planner.saveNote(Note("2", "newer", 2L))
        // Notes are keyed by id too, so saving 1 again replaces its text and time.
        planner.saveNote(Note("1", "older, edited", 3L))
        // A fresh Planner reads the edit back, which shows it reached the file.
        assertEquals(listOf(Note("1", "older, edited", 3L), Note("2", "newer", 2L)), Planner(ctx).notes())
        planner.deleteNote("1")
        assertEquals(listOf("2"), planner.notes().map { it.id })

        // A file that is not JSON reads as empty, and the next save starts it afresh.
        File(ctx.filesDir, "clients.json").writeText("[{\"id\":")
        File(ctx.filesDir, "notes.json").writeText("not json")
        File(ctx.filesDir, "own-business.json").writeText("{")
        assertTrue(planner.clients().isEmpty())
        assertTrue(planner.notes().isEmpty())
        assertNull(planner.ownBusiness())
        // The save writes a new file over the bad one, holding only this note.
        planner.saveNote(Note("3", "fresh", 4L))
        assertEquals(listOf("3"), planner.notes().map { it.id })
    }
}
