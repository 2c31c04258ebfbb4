/*
 * Lists three tabs, each paired with a fixed title string.
 */
package com.garrivik.launcher.coming

enum class ComingTab(val title: String) {
    ALL("All"),
    TAX("Tax dates"),
    MEETINGS("Calendar"),
}
