/*
 * Holds the drawing data behind the glyph keys that GlyphCatalog hands out, as one read-only map
 * from key to an SVG-style path string. Nothing here is computed: a caller takes a key, such as
 * one from GlyphCatalog.glyphFor, and reads its path from PATHS. It shares no state and needs no
 * call order.
 */
package com.garrivik.launcher

/**
 * Path data for every glyph, keyed by glyph name.
 *
 * Coordinates are all on a 0 to 24 grid.
 */
object GlyphPaths {
    /**
     * Every value of GlyphCatalog's package and word tables, and so every key allMapped() returns,
     * has an entry here; "pos" and "briefcase" are keys that neither table returns. Looking up a
     * key with no entry gives null. Each string uses SVG path commands, where upper case is
     * absolute and lower case is relative to the current point. It may hold several subpaths, each
     * opened by M. For example, "sms" starts at (4,4). h16 moves to (20,4), v12 to (20,16), H8 to
     * (8,16), l-4 4 to (4,20), and z closes back to (4,4), giving a bubble with a tail. Circles
     * are two half arcs, as in "M12 3a9 9 0 1 1 0 18a9 9 0 1 1 0-18z", which goes from (12,3) down
     * to (12,21) and back with radius 9. Segments like "h.01" are 0.01 long, so they show only as
     * dots when the path is stroked.
     */
    val PATHS: Map<String, String> = mapOf(
            // --- Cards, items, apps ---
            "pos" to "M5 4h14a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2z M8 20h8 M12 16v4 M7 8h4",

            // --- Phone & messages ---
            "phone" to "M22 16.9v3a2 2 0 0 1-2.2 2A19.8 19.8 0 0 1 2.1 4.2 2 2 0 0 1 4.1 2h3a2 2 0 0 1 2 1.7l.5 3a2 2 0 0 1-.6 1.8L7.7 9.8a16 16 0 0 0 6.5 6.5l1.3-1.3a2 2 0 0 1 1.8-.6l3 .5a2 2 0 0 1 1.7 2z",
            "chat" to "M21 12a8 8 0 0 1-11.6 7.1L4 20l1-5A8 8 0 1 1 21 12z",
            "sms" to "M4 4h16v12H8l-4 4z M8 9h8 M8 12h5",
            "send" to "M22 2L11 13 M22 2l-7 20-4-9-9-4z",
            "videocall" to "M3 7h12v10H3z M15 11l6-4v10l-6-4",
            "contacts" to "M12 4a4 4 0 1 1 0 8a4 4 0 1 1 0-8z M4 21a8 8 0 0 1 16 0",

            // --- Mail, calendar, files ---
            "mail" to "M5 5h14a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V7a2 2 0 0 1 2-2z M3 7l9 6 9-6",
            "calendar" to "M5 4h14a2 2 0 0 1 2 2v13a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2z M3 9h18 M8 2v4 M16 2v4",
            "docs" to "M6 2h8l5 5v15H6z M14 2v5h5 M9 13h7 M9 17h7",
            "cloud" to "M7 18a4.5 4.5 0 0 1-.5-9A6 6 0 0 1 18 9.5a4 4 0 0 1-.5 8.5z",
            "notes" to "M4 4h16v16H4z M8 9h8 M8 13h8 M8 17h5",
            "files" to "M3 6h7l2 2h9v11H3z",

            // --- Finance & trading ---
            "bank" to "M3 10L12 4l9 6 M5 10v8 M10 10v8 M14 10v8 M19 10v8 M3 20h18",
            "wallet" to "M4 6h15a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2H4z M4 6V5a2 2 0 0 1 2-2h11 M16 13h.01",
            "chart" to "M3 3v18h18 M7 14l4-4 3 3 5-6",

            // --- Camera & media ---
            "camera" to "M4 7h3l2-3h6l2 3h3v12H4z M12 9.5a3.5 3.5 0 1 1 0 7a3.5 3.5 0 1 1 0-7z",
            "gallery" to "M5 3h14a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2z M9 7a2 2 0 1 1 0 4a2 2 0 1 1 0-4z M21 15l-5-5L5 21",

            // --- Utilities & system ---
            "clock" to "M12 3a9 9 0 1 1 0 18a9 9 0 1 1 0-18z M12 7v5l3 2",
            "calculator" to "M6 2h12a2 2 0 0 1 2 2v16a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2V4a2 2 0 0 1 2-2z M8 6h8v4H8z M8 14h.01 M12 14h.01 M16 14h.01 M8 18h.01 M12 18h.01 M16 18h.01",
            "settings" to "M12 9a3 3 0 1 1 0 6a3 3 0 1 1 0-6z M12 2v3 M12 19v3 M2 12h3 M19 12h3 M4.9 4.9L7 7 M17 17l2.1 2.1 M4.9 19.1L7 17 M17 7l2.1-2.1",
            "sim" to "M7 2h7l5 5v15H7z M10 12h6v6h-6z",
            "mic" to "M12 3a3 3 0 0 1 3 3v6a3 3 0 0 1-6 0V6a3 3 0 0 1 3-3z M5 11a7 7 0 0 0 14 0 M12 18v3",
            "switch" to "M4 8h14l-3-3 M20 16H6l3 3",
            "shield" to "M12 3l8 3v6c0 5-3.5 8-8 9-4.5-1-8-4-8-9V6z M9 12l2 2 4-4",
            "home" to "M3 11L12 4l9 7 M5 10v10h14V10 M10 20v-6h4v6",
            "watch" to "M8 6h8v12H8z M9 6l1-4h4l1 4 M9 18l1 4h4l1-4",
            "desktop" to "M4 4h16v11H4z M8 20h8 M12 15v5",
            "health" to "M20.8 4.6a5.5 5.5 0 0 0-7.8 0L12 5.7l-1-1.1a5.5 5.5 0 0 0-7.8 7.8L12 21.2l8.8-8.8a5.5 5.5 0 0 0 0-7.8z",
            "pen" to "M15 4l5 5L9 20H4v-5z M13 6l5 5",
            "help" to "M12 3a9 9 0 1 1 0 18a9 9 0 1 1 0-18z M9.5 9a2.5 2.5 0 1 1 3.5 2.3c-.6.3-1 .9-1 1.6v.6 M12 17h.01",

            // --- Internet ---
            "browser" to "M12 3a9 9 0 1 1 0 18a9 9 0 1 1 0-18z M3 12h18 M12 3a14 14 0 0 1 0 18 M12 3a14 14 0 0 0 0 18",
            "search" to "M11 4a7 7 0 1 1 0 14a7 7 0 1 1 0-14z M20 20l-3.5-3.5",

            // --- Assistants ---
            "assistant" to "M12 3l1.8 5.2L19 10l-5.2 1.8L12 17l-1.8-5.2L5 10l5.2-1.8z M19 16l.6 1.4 1.4.6-1.4.6L19 20l-.6-1.4-1.4-.6 1.4-.6z",

            // --- Store, music, video ---
            "store" to "M5 8h14l-1 13H6z M9 8V6a3 3 0 0 1 6 0v2",
            "music" to "M9 18V5l12-2v13 M6 15a3 3 0 1 1 0 6a3 3 0 1 1 0-6z M18 13a3 3 0 1 1 0 6a3 3 0 1 1 0-6z",
            "play" to "M5 4h14a2 2 0 0 1 2 2v12a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2z M10 9l5 3-5 3z",

            // --- People & services ---
            "people" to "M9 4.5a3.5 3.5 0 1 1 0 7a3.5 3.5 0 1 1 0-7z M2.5 20a6.5 6.5 0 0 1 13 0 M16 4.5a3.5 3.5 0 0 1 0 7 M21.5 20a6.5 6.5 0 0 0-4-6",
            "share" to "M18 3a3 3 0 1 1 0 6a3 3 0 1 1 0-6z M6 9a3 3 0 1 1 0 6a3 3 0 1 1 0-6z M18 15a3 3 0 1 1 0 6a3 3 0 1 1 0-6z M8.6 13.5l6.8 4 M15.4 6.5l-6.8 4",

            // --- Games ---
            "game" to "M6 8h12a4 4 0 0 1 4 4v1a4 4 0 0 1-7 2.6L14 15h-4l-1 .6A4 4 0 0 1 2 13v-1a4 4 0 0 1 4-4z M7 10.5v3 M5.5 12h3 M16 12h.01 M18 13.5h.01",

            // --- Transport ---
            "maps" to "M12 21s-7-6.5-7-12a7 7 0 0 1 14 0c0 5.5-7 12-7 12z M12 6.5a2.5 2.5 0 1 1 0 5a2.5 2.5 0 1 1 0-5z",
            "car" to "M5 17h14v-5l-2-5H7l-2 5z M5 12h14 M7.5 17v2 M16.5 17v2 M8 14.5h.01 M16 14.5h.01",

            // --- Delivery & courier ---
            "delivery" to "M12 2L3 7v10l9 5 9-5V7z M3 7l9 5 9-5 M12 12v10",

            // --- Work ---
            "briefcase" to "M4 8h16v11H4z M9 8V5h6v3 M4 13h16",
        )
}
