package com.garrivik.launcher.estimates

/** The three estimate lists. */
enum class EstTab(val title: String) {
    /**
     * The title is the label shown for each list.
     */
    OPEN("Open"),
    ACCEPTED("Accepted"),
    ALL("All"),
}
