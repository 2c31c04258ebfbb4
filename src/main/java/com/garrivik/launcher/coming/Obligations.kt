package com.garrivik.launcher.coming

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit

/**
 * Filing and payment scheduling.
 *
 * This is the pure calendar engine. It knows nothing about Android, the database or the
 * screen: give it a [Profile], a [FilingDays] and a holiday set, and it returns dates.
 *
 * Due dates that fall on a weekend or a day in the holiday set are brought back to the
 * nearest earlier working day (see [onOrBefore]); the unmoved dates are kept alongside.
 */
object Obligations {

    // === Categories ===

    /**
     * The VAT categories. A and B file every two months, C every month; D's periods are set
     * by the Commissioner and cannot be scheduled here.
     */
    enum class VatCategory(val note: String) {
        A("Two-month periods ending January, March, May, July, September, November."),
        B("Two-month periods ending February, April, June, August, October, December."),
        C("One-month periods ending on the last day of every month."),
        D("A special period set by the Commissioner. Its dates cannot be worked out here.")
    }

    /**
     * Category D has no entry in this map, so getValue on it would throw. vatPeriods returns
     * before reaching that lookup.
     */
    private val CATEGORY_END_MONTHS = mapOf(
        VatCategory.A to listOf(1, 3, 5, 7, 9, 11),
        VatCategory.B to listOf(2, 4, 6, 8, 10, 12),
        VatCategory.C to (1..12).toList()
    )

    /** Quarter, share of the year's tax in percent, return month and day, payment month and day. */
    private val QPD_DATES = listOf(
        Qpd(1, 10, 3, 20, 3, 25),
        Qpd(2, 25, 6, 20, 6, 25),
        Qpd(3, 30, 9, 20, 9, 25),
        Qpd(4, 35, 12, 15, 12, 20)
    )

    private val MONTH = listOf(
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December"
    )

    /**
     * Days of the month on which VAT and PAYE returns and payments fall due, in the month
     * after the period.
     */
    data class FilingDays(
        val vatReturnDay: Int = 10,
        val vatPaymentDay: Int = 15,
        val payeReturnDay: Int = 5,
        val payePaymentDay: Int = 10
    )

    /** The income tax return falls due at the end of this many months after the fiscal year-end. */
    const val ITF12C_MONTHS_AFTER_YEAR_END = 4L

    /** The business profile the calendar needs. It is passed in; this object does not read
     *  any store itself, keeping the computation pure and testable. */
    data class Profile(
        val vatCategory: VatCategory?,
        val operatesPayroll: Boolean,
        /** The fiscal year-end as "MM-DD". */
        val yearEnd: String
    )

    /** One obligation on the calendar. */
    data class Obligation(
        val taxHead: TaxHead,
        val periodLabel: String,
        /** The due date, before any rest-day move. */
        val returnDue: LocalDate,
        /** The due date, before any rest-day move. */
        val paymentDue: LocalDate,
        /** What the taxpayer should act on: [returnDue] brought back to the nearest earlier
         *  working day, as [onOrBefore] finds it. */
        val effectiveReturnDue: LocalDate,
        val effectivePaymentDue: LocalDate,
        /** For quarterly payments and the income tax return: the fiscal year-end they relate to. */
        val relatesToFiscalYearEnd: LocalDate? = null,
        val sharePct: Int? = null
    ) {
        /**
         * This is true when either date was shifted by onOrBefore, even if the other was not.
         */
        val moved: Boolean get() =
            effectiveReturnDue != returnDue || effectivePaymentDue != paymentDue
    }

    enum class TaxHead(val json: String, val label: String) {
        VAT7("vat7", "VAT 7"),
        PAYE("paye", "PAYE (P2)"),
        QPD("qpd", "QPD"),
        ITF12C("itf12c", "Income tax return (ITF12C)")
    }

    // === Holidays ===

    /**
     * [date] itself if it is a working day, otherwise the nearest earlier day that is neither
     * a weekend nor in [holidays]. Bounded to ten steps, so a long run of holidays can return
     * a non-working day rather than looping.
     */
    fun onOrBefore(date: LocalDate, holidays: Set<LocalDate> = emptySet()): LocalDate {
        var d = date
        // Ten steps covers a weekend plus a run of up to eight adjoining holidays. A longer run
        // stops early and returns the last day tried, which may still be a rest day.
        repeat(10) {
            if (d.dayOfWeek != DayOfWeek.SATURDAY &&
                d.dayOfWeek != DayOfWeek.SUNDAY &&
                d !in holidays
            ) return d
            d = d.minusDays(1)
        }
        return d
    }

    private fun make(
        head: TaxHead,
        label: String,
        ret: LocalDate,
        pay: LocalDate,
        holidays: Set<LocalDate>,
        relatesToFiscalYearEnd: LocalDate? = null,
        sharePct: Int? = null
    ): Obligation =
        Obligation(head, label, ret, pay, onOrBefore(ret, holidays), onOrBefore(pay, holidays),
            relatesToFiscalYearEnd, sharePct)

    // === VAT ===

    /**
     * The VAT return and payment periods for one calendar year. Both fall due in the month
     * after the period ends, on the days given in [days].
     */
    fun vatPeriods(
        category: VatCategory,
        year: Int,
        days: FilingDays = FilingDays(),
        holidays: Set<LocalDate> = emptySet()
    ): List<Obligation> {
        // Category D yields no rows instead of failing, so callers must check cannotSchedule to
        // explain the gap.
        if (category == VatCategory.D) return emptyList() // cannot be scheduled; see cannotSchedule
        val monthly = category == VatCategory.C
        return CATEGORY_END_MONTHS.getValue(category).map { endMonth ->
            val end = YearMonth.of(year, endMonth)
            // For two-month categories the period starts one month before its end month, so
            // category A's January period starts in December of the previous year.
            val start = if (monthly) end else end.minusMonths(1)
            // December periods fall due in January of the next year, because the YearMonth rolls
            // the year over. This is why the caller also builds the previous year.
            val returnMonth = end.plusMonths(1) // falls due the month AFTER the period ends
            val label = if (monthly) "${MONTH[endMonth - 1]} $year"
                        else "${MONTH[start.monthValue - 1]}/${MONTH[endMonth - 1]} $year"
            // FilingDays days are passed straight to atDay. A day past the month's length, such as
            // 31 in a 30-day month, throws here rather than being clamped.
            make(TaxHead.VAT7, label, returnMonth.atDay(days.vatReturnDay), returnMonth.atDay(days.vatPaymentDay), holidays)
        }
    }

    // === PAYE ===

    /** Monthly PAYE periods; the return and payment fall due in the following month. */
    fun payePeriods(
        year: Int,
        days: FilingDays = FilingDays(),
        holidays: Set<LocalDate> = emptySet()
    ): List<Obligation> =
        (1..12).map { month ->
            val returnMonth = YearMonth.of(year, month).plusMonths(1)
            make(TaxHead.PAYE, "${MONTH[month - 1]} $year",
                returnMonth.atDay(days.payeReturnDay), returnMonth.atDay(days.payePaymentDay), holidays)
        }

    // === Quarterly payments toward the next year's tax ===

    /**
     * The quarterly payments for [year], each with its share of the year's tax. [yearEnd] is
     * "MM-DD"; each payment is linked to the fiscal year-end on or after its payment date.
     */
    fun qpdPeriods(
        yearEnd: String,
        year: Int,
        holidays: Set<LocalDate> = emptySet()
    ): List<Obligation> =
        QPD_DATES.map { q ->
            val payment = LocalDate.of(year, q.payMonth, q.payDay)
            // The shares are 10, 25, 30 and 35, which sum to 100 per year. The return and payment
            // dates are fixed calendar days and do not depend on the year-end.
            make(TaxHead.QPD, "QPD ${q.quarter} (${q.sharePct}%) $year",
                LocalDate.of(year, q.returnMonth, q.returnDay), payment, holidays,
                relatesToFiscalYearEnd = fiscalYearEndFor(yearEnd, payment), sharePct = q.sharePct)
        }

    /** The next [yearEnd] on or after [date], given "MM-DD". A day past the month's end is clamped to it. */
    fun fiscalYearEndFor(yearEnd: String, date: LocalDate): LocalDate {
        val (m, d) = yearEnd.split("-").map { it.toInt() }
        // A "MM-DD" of "02-29" gives 29 February in leap years and 28 February otherwise, because
        // the day is clamped to the month's length. Input that is not two integers joined by "-"
        // throws here.
        fun endIn(y: Int): LocalDate = YearMonth.of(y, m).let { it.atDay(minOf(d, it.lengthOfMonth())) }
        val thisYear = endIn(date.year)
        // A date equal to this year's year-end still links to it, because only a date strictly
        // after it moves on. With "06-30", a payment on 25 June 2024 gives 2024-06-30 and one on
        // 25 September 2024 gives 2025-06-30.
        return if (date.isAfter(thisYear)) endIn(date.year + 1) else thisYear
    }

    // === Income tax return ===

    /** Return and payment both fall due at the end of the fourth month after [fiscalYearEnd]. */
    fun annualReturn(fiscalYearEnd: LocalDate, holidays: Set<LocalDate> = emptySet()): Obligation {
        // The due date is the last day of the month, whatever the year-end day is. A year-end of
        // 2024-06-30 gives 2024-10-31, and one of 2024-02-15 gives 2024-06-30.
        val due = YearMonth.from(fiscalYearEnd).plusMonths(ITF12C_MONTHS_AFTER_YEAR_END).atEndOfMonth()
        return make(TaxHead.ITF12C, "Year ended $fiscalYearEnd", due, due, holidays, relatesToFiscalYearEnd = fiscalYearEnd)
    }

    // === Aggregation ===

    /**
     * Every obligation whose effective return date lies within [withinDays] of [today], either
     * side, across today's year and its neighbours, sorted by that date and then tax head.
     *
     * For a category D profile the VAT rows are omitted; [cannotSchedule] tells the UI why
     * the list is incomplete.
     */
    fun obligationsFor(
        p: Profile,
        today: LocalDate,
        withinDays: Int = 120,
        days: FilingDays = FilingDays(),
        holidays: Set<LocalDate> = emptySet()
    ): List<Obligation> {
        val all = buildList {
            // Building the year before and after today lets the window reach across new year in
            // both directions. With the default 120 days, January periods of next year and
            // December periods of last year both stay in view.
            for (y in (today.year - 1)..(today.year + 1)) {
                if (p.vatCategory != null && p.vatCategory != VatCategory.D) {
                    addAll(vatPeriods(p.vatCategory, y, days, holidays))
                }
                if (p.operatesPayroll) addAll(payePeriods(y, days, holidays))
                addAll(qpdPeriods(p.yearEnd, y, holidays))
                // The year-end is looked up from 1 January of y, so each loop year yields the
                // year-end that falls in y itself: with "12-31" 31 December of y, and with
                // "09-30" 30 September of y, whose return falls due in January of y + 1.
                addAll(listOf(annualReturn(fiscalYearEndFor(p.yearEnd, LocalDate.of(y, 1, 1)), holidays)))
            }
        }
        return all
            .filter { ChronoUnit.DAYS.between(today, it.effectiveReturnDue).let { d -> d <= withinDays && d >= -withinDays } }
            .sortedWith(compareBy({ it.effectiveReturnDue }, { it.taxHead.json }))
    }

    /** Why the list [p] gets from [obligationsFor] is incomplete, if it is. */
    fun cannotSchedule(p: Profile): String? =
        if (p.vatCategory == VatCategory.D)
            "Their VAT periods are a special period set by the Commissioner, which cannot be worked out here."
        else null

    private data class Qpd(
        val quarter: Int, val sharePct: Int,
        val returnMonth: Int, val returnDay: Int,
        val payMonth: Int, val payDay: Int
    )
}
