package com.garrivik.launcher.estimates

/** One sellable item in the imported profile. */
data class PriceItem(
    val id: String,
    val name: String,
    val sku: String,
    val category: String?,
    val unit: String,
    val price: Long,
    val vatCode: Pricing.VatCode,
    val hsCode: String?,
)
