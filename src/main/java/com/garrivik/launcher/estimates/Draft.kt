/*
 * Holds one estimate's fields as a value for editing. blank starts a new one with OPEN status and
 * validUntil from EstimateBook.defaultValidUntil(), and of copies a saved Quote. total and vat are
 * recomputed from the lines on each read.
 */
package com.garrivik.launcher.estimates

/** One estimate while it is being edited. */
data class Draft(
    val id: String?,
    val number: String?,
    val customer: Customer?,
    val customerName: String,
    val lines: List<QuoteLine>,
    val validUntil: String?,
    val leadTime: String,
    val notes: String,
    val status: QuoteStatus,
    val createdAt: String?,
) {
    val total: Long get() = lines.sumOf { it.lineTotal }
    val vat: Long get() = lines.sumOf { it.vatAmount }

    companion object {
        fun blank() = Draft(null, null, null, "", emptyList(), EstimateBook.defaultValidUntil(), "", "", QuoteStatus.OPEN, null)
        /**
         * Null customer name, lead time and notes become empty strings.
         */
        fun of(q: Quote) = Draft(q.id, q.number, q.customer, q.customerName.orEmpty(), q.lines, q.validUntil, q.leadTime.orEmpty(), q.notes.orEmpty(), q.status, q.createdAt)
    }
}
