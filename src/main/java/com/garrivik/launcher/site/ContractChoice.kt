/*
 * Ties a contract choice's id and label to its list of Bill values.
 */
package com.garrivik.launcher.site

data class ContractChoice(val id: String, val label: String, val bills: List<Bill>)
