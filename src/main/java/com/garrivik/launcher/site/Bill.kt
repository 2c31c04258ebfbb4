/*
 * Pairs a bill's integer number with its title as a value compared by content.
 */
package com.garrivik.launcher.site

data class Bill(val number: Int, val title: String)
