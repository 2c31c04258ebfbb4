/*
 * Fixes Obligations' schedule rules to known calendar days, so each expectation can be checked by
 * hand. Every period generator returns rows with nominal due dates and effective dates, the
 * effective ones moved back off weekends and any given holidays. obligationsFor merges the heads a
 * Profile calls for into a window around a given day. The tests call Obligations directly and need
 * no Android runner.
 */
package com.garrivik.launcher.coming

import com.garrivik.launcher.coming.Obligations.Profile
import com.garrivik.launcher.coming.Obligations.TaxHead
import com.garrivik.launcher.coming.Obligations.VatCategory
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ObligationsTest {

    /**
     * Parses ISO year-month-day text, so the expected dates stay readable.
     */
    private fun d(s: String) = LocalDate.parse(s)

    @Test
    fun vatPeriodsFollowTheCategoryAndFallDueTheMonthAfter() {
        val a = Obligations.vatPeriods(VatCategory.A, 2025)
        // Two-month periods give six a year, against twelve for category C.
        assertEquals(6, a.size)
        // A's January period starts in December; payment on Saturday 15 Feb moves to Friday.
        with(a.first()) {
            assertEquals("December/January 2025", periodLabel)
            // The return date is a Monday and stays put, so its nominal and effective dates are
            // the same.
            assertEquals(d("2025-02-10"), returnDue)
            assertEquals(d("2025-02-10"), effectiveReturnDue)
            assertEquals(d("2025-02-15"), paymentDue)
            assertEquals(d("2025-02-14"), effectivePaymentDue)
            // Only the payment shifted here, and that one shifted date is enough for moved to
            // hold.
            assertTrue(moved)
        }
        val b = Obligations.vatPeriods(VatCategory.B, 2025)
        // B's periods start in January, so the last one ends in December and the first return
        // falls in March, the month after February.
        assertEquals(listOf("January/February 2025", "November/December 2025"), listOf(b.first().periodLabel, b.last().periodLabel))
        assertEquals(d("2025-03-10"), b.first().returnDue)
        val c = Obligations.vatPeriods(VatCategory.C, 2025)
        // Monthly category C labels each period with a single month.
        assertEquals(12, c.size)
        assertEquals("January 2025", c.first().periodLabel)
        // December's return rolls into January of the next year; Saturday 10 Jan 2026 moves to the 9th.
        assertEquals(d("2026-01-09"), c.last().effectiveReturnDue)
        // Category D cannot be scheduled and says why.
        assertTrue(Obligations.vatPeriods(VatCategory.D, 2025).isEmpty())
        // cannotSchedule gives a reason for D and null for C, meaning C's periods can be worked
        // out.
        assertNotNull(Obligations.cannotSchedule(Profile(VatCategory.D, false, "12-31")))
        assertNull(Obligations.cannotSchedule(Profile(VatCategory.C, false, "12-31")))
    }

    @Test
    fun payeQpdAndTheIncomeTaxReturn() {
        val paye = Obligations.payePeriods(2025)
        assertEquals(12, paye.size)
        assertEquals("January 2025", paye.first().periodLabel)
        // The January PAYE return falls on the 5th of the next month and its payment on the 10th.
        assertEquals(d("2025-02-05"), paye.first().returnDue)
        assertEquals(d("2025-02-10"), paye.first().paymentDue)

        val qpd = Obligations.qpdPeriods("06-30", 2025)
        // A 30 June year end gives four payments whose shares add up to 100.
        assertEquals(listOf(10, 25, 30, 35), qpd.map { it.sharePct })
        assertEquals(listOf(d("2025-03-20"), d("2025-06-20"), d("2025-09-20"), d("2025-12-15")), qpd.map { it.returnDue })
        // Each payment date is five days after its return date.
        assertEquals(listOf(d("2025-03-25"), d("2025-06-25"), d("2025-09-25"), d("2025-12-20")), qpd.map { it.paymentDue })
        // Saturday 20 Sep and 20 Dec move to Friday.
        assertEquals(d("2025-09-19"), qpd[2].effectiveReturnDue)
        assertEquals(d("2025-12-19"), qpd[3].effectivePaymentDue)
        // Each payment relates to the year-end on or after it.
        assertEquals(listOf(d("2025-06-30"), d("2025-06-30"), d("2026-06-30"), d("2026-06-30")), qpd.map { it.relatesToFiscalYearEnd })
        // The label carries the payment's number and share, then the year.
        assertEquals("QPD 1 (10%) 2025", qpd[0].periodLabel)

        // A 30 June year end gives a return due on 31 October; a mid-February year end gives a
        // payment due on 30 June.
        assertEquals(d("2024-10-31"), Obligations.annualReturn(d("2024-06-30")).returnDue)
        assertEquals(d("2024-06-30"), Obligations.annualReturn(d("2024-02-15")).paymentDue)
        // The year end picked is the first on or after the given day, and 02-29 falls back to 28
        // February in a year without a leap day.
        assertEquals(d("2024-02-29"), Obligations.fiscalYearEndFor("02-29", d("2024-01-01")))
        assertEquals(d("2025-02-28"), Obligations.fiscalYearEndFor("02-29", d("2024-03-01")))
    }

    @Test
    fun weekendsAndHolidaysMoveBackToTheLastWorkingDay() {
        // Saturday and Sunday both step back to Friday, and a Monday is returned unchanged.
        assertEquals(d("2025-02-14"), Obligations.onOrBefore(d("2025-02-15")))
        assertEquals(d("2025-02-14"), Obligations.onOrBefore(d("2025-02-16")))
        assertEquals(d("2025-02-10"), Obligations.onOrBefore(d("2025-02-10")))
        // A Monday holiday goes back past the weekend to Friday.
        assertEquals(d("2025-02-07"), Obligations.onOrBefore(d("2025-02-10"), setOf(d("2025-02-10"))))
        // Holidays passed to vatPeriods reach the effective dates in the same way.
        val moved = Obligations.vatPeriods(VatCategory.A, 2025, holidays = setOf(d("2025-02-10"))).first()
        assertEquals(d("2025-02-07"), moved.effectiveReturnDue)
    }

    @Test
    fun theWindowReachesBothWaysAndIsSorted() {
        val today = d("2025-06-15")
        // withinDays = 30 keeps rows up to 30 days either side of today, judged on
        // effectiveReturnDue.
        val all = Obligations.obligationsFor(Profile(VatCategory.C, true, "12-31"), today, withinDays = 30)
        assertTrue(all.all { ChronoUnit.DAYS.between(today, it.effectiveReturnDue) in -30..30 })
        // Rows are sorted by effective return date, with ties broken by the head's json text, so
        // rows on the same day keep a fixed order.
        assertEquals(all.sortedWith(compareBy({ it.effectiveReturnDue }, { it.taxHead.json })), all)
        // A December year end's income tax return falls in April, outside a month around mid-June,
        // so only these three heads appear.
        assertEquals(setOf(TaxHead.VAT7, TaxHead.PAYE, TaxHead.QPD), all.map { it.taxHead }.toSet())
        // Without payroll there is no PAYE; category D has no VAT rows.
        val plain = Obligations.obligationsFor(Profile(VatCategory.D, false, "12-31"), today, withinDays = 30)
        assertTrue(plain.none { it.taxHead == TaxHead.VAT7 || it.taxHead == TaxHead.PAYE })
        // December periods of last year are still in view in January.
        val jan = Obligations.obligationsFor(Profile(VatCategory.C, false, "12-31"), d("2025-01-05"))
        assertTrue(jan.any { it.periodLabel == "December 2024" })
    }

    @Test
    fun aYearEndLateInTheYearKeepsItsReturnAcrossNewYear() {
        // Year end 30 September 2024: its return falls due on 31 January 2025.
        val itf = Obligations.obligationsFor(Profile(null, false, "09-30"), d("2025-01-15"))
            .filter { it.taxHead == TaxHead.ITF12C }
        // A single ITF12C row is in view, and it belongs to the previous year end.
        assertEquals(listOf(d("2025-01-31")), itf.map { it.returnDue })
        assertEquals(d("2024-09-30"), itf.single().relatesToFiscalYearEnd)
        // A December year end still gives the year just ended.
        val dec = Obligations.obligationsFor(Profile(null, false, "12-31"), d("2025-02-01"))
            .single { it.taxHead == TaxHead.ITF12C }
        // A 31 December year end files by 30 April, and the default window reaches that far from 1
        // February.
        assertEquals(d("2025-04-30"), dec.returnDue)
    }
}
