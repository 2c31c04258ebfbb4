package com.garrivik.launcher

/**
 * Which glyph represents each app.
 *
 * Matching runs in two stages. Known packages get an exact symbol. If the
 * package is unknown, the lowercased label is searched for the words in a
 * small keyword table. When nothing matches, there is no glyph.
 */
object GlyphCatalog {
    /**
     * Returned by glyphFor for the launcher's own packages, ahead of both tables. It has no entry
     * in GlyphPaths.PATHS and is not in allMapped, so callers have to handle it separately.
     */
    const val DECIMA = "decima"

    /**
     * Exact package names, checked before any label word. Several packages share one glyph, and
     * every value here should be a key in GlyphPaths.PATHS. Package names are case sensitive, so
     * "com.sec.android.easyMover" only matches with its capital M.
     */
    private val BY_PACKAGE = mapOf(
        // --- Phone & messages ---
        "com.samsung.android.dialer" to "phone",
        "com.google.android.dialer" to "phone",
        "com.android.dialer" to "phone",
        "com.truecaller" to "phone",
        "com.samsung.android.messaging" to "sms",
        "com.google.android.apps.messaging" to "sms",
        "com.whatsapp" to "chat",
        "com.whatsapp.w4b" to "chat",
        "com.facebook.orca" to "chat",
        "org.telegram.messenger" to "send",
        "com.google.android.apps.tachyon" to "videocall",
        "us.zoom.videomeetings" to "videocall",
        "com.microsoft.teams" to "videocall",
        "com.samsung.android.app.contacts" to "contacts",
        "com.google.android.contacts" to "contacts",

        // --- Mail, calendar, files ---
        "com.google.android.gm" to "mail",
        "com.microsoft.office.outlook" to "mail",
        "com.samsung.android.email.provider" to "mail",
        "com.google.android.calendar" to "calendar",
        "com.samsung.android.calendar" to "calendar",
        "com.microsoft.office.officehubrow" to "docs",   // Office
        "com.google.android.apps.docs.editors.docs" to "docs",
        "com.adobe.reader" to "docs",
        "com.google.android.apps.docs" to "cloud",       // Drive
        "com.microsoft.skydrive" to "cloud",
        "com.samsung.android.app.notes" to "notes",
        "com.atomczak.notepat" to "notes",
        "com.google.android.keep" to "notes",
        "com.sec.android.app.myfiles" to "files",
        "com.google.android.apps.nbu.files" to "files",

        // --- Finance & trading ---
        "com.ecocash.superapp" to "wallet",
        "net.metaquotes.metatrader5" to "chart",
        "com.xm.webapp" to "chart",

        // --- Camera & media ---
        "com.sec.android.app.camera" to "camera",
        "com.samsung.android.arzone" to "camera",
        "com.sec.android.gallery3d" to "gallery",
        "com.google.android.apps.photos" to "gallery",
        "com.google.android.apps.photosgo" to "gallery",

        // --- Utilities & system ---
        "com.sec.android.app.clockpackage" to "clock",
        "com.google.android.deskclock" to "clock",
        "com.sec.android.app.popupcalculator" to "calculator",
        "com.google.android.calculator" to "calculator",
        "com.android.settings" to "settings",
        "com.android.stk" to "sim",
        "com.sec.android.app.voicenote" to "mic",
        "com.sec.android.easyMover" to "switch",
        "com.samsung.android.samsungpass" to "shield",
        "com.samsung.android.oneconnect" to "home",
        "com.samsung.android.app.watchmanager" to "watch",
        "com.motorola.mobiledesktop" to "desktop",
        "com.sec.android.app.shealth" to "health",
        "com.sec.penup" to "pen",
        "com.samsung.android.app.tips" to "help",
        "com.samsung.android.voc" to "help",
        "com.rsupport.rs.activity.rsupport.aas2" to "help",

        // --- Internet ---
        "com.google.android.apps.adm" to "maps",
        "com.google.android.apps.maps" to "maps",
        "com.android.chrome" to "browser",
        "com.sec.android.app.sbrowser" to "browser",
        "org.mozilla.firefox" to "browser",
        "com.google.android.googlequicksearchbox" to "search",

        // --- Assistants ---
        "com.anthropic.claude" to "assistant",
        "com.google.android.apps.bard" to "assistant",
        "com.samsung.android.bixby.agent" to "assistant",
        "com.microsoft.copilot" to "assistant",

        // --- Store, music, video ---
        "com.android.vending" to "store",
        "com.sec.android.app.samsungapps" to "store",
        "com.spotify.music" to "music",
        "com.google.android.apps.youtube.music" to "music",
        "com.google.android.youtube" to "play",
        "com.google.android.videos" to "play",
        "com.netflix.mediaclient" to "play",
        "com.zhiliaoapp.musically" to "play",
        "com.zhiliaoapp.musically.go" to "play",

        // --- People & services ---
        "com.facebook.katana" to "people",
        "com.linkedin.android" to "people",
        "com.community.oneroom" to "people",
        "com.lenovo.anyshare.gps" to "share",

        // --- Games ---
        "com.chess" to "game",
        "com.samsung.android.game.gamehome" to "game",

        // --- Transport ---
        "sinet.startup.inDriver" to "car",

        // --- Delivery & courier ---
        "com.simbisabrands.dad" to "delivery",
    )

    // Words looked for anywhere in the lowercased label. Checked in order;
    // the first match wins.
    private val BY_WORD: List<Pair<String, String>> = listOf(
        "bank" to "bank",
        "wallet" to "wallet",
        "pay" to "wallet",
        "money" to "wallet",
        "calculator" to "calculator",
        "calendar" to "calendar",
        "camera" to "camera",
        "mail" to "mail",
        "message" to "sms",
        "chat" to "chat",
        "phone" to "phone",
        "contacts" to "contacts",
        "music" to "music",
        "radio" to "music",
        "video" to "play",
        "tv" to "play",
        "map" to "maps",
        "taxi" to "car",
        "ride" to "car",
        "delivery" to "delivery",
        "note" to "notes",
        "file" to "files",
        "photo" to "gallery",
        "gallery" to "gallery",
        "game" to "game",
        "trade" to "chart",
        "invest" to "chart",
        "clock" to "clock",
        "weather" to "cloud",
        "browser" to "browser",
        "store" to "store",
        "shop" to "store",
        "health" to "health",
        "fitness" to "health",
        "settings" to "settings",
    )

    /** Returns a [GlyphPaths] key, or null when neither the package nor the
     *  label matches anything. */
    fun glyphFor(packageName: String, label: String): String? {
        // The prefix check comes first, so any com.garrivik package gets DECIMA even if a table
        // entry also matches it.
        if (isDecima(packageName)) return DECIMA
        // An exact package hit returns at once. For such apps the label is never looked at, so a
        // dialer labelled "Video" still gets "phone".
        BY_PACKAGE[packageName]?.let { return it }
        // Only the label is lowercased. The BY_WORD keys are already lowercase, so matching
        // ignores the label's case. An empty label contains no key and gives null.
        val word = label.lowercase()
        // This is a substring test with the first match winning, so order decides ties. "Pay TV"
        // gives "wallet" because "pay" comes before "tv". Short keys also match inside longer
        // words: "Notepad" hits "note", and "Display" hits "pay".
        return BY_WORD.firstOrNull { word.contains(it.first) }?.second
    }

    /** Every glyph key the package and word tables can return. */
    fun allMapped(): Set<String> =
        BY_PACKAGE.values.toSet() + BY_WORD.map { it.second }

    /** True for Samsung's own packages. */
    fun isSamsung(packageName: String): Boolean =
        packageName.startsWith("com.samsung.") || packageName.startsWith("com.sec.")

    /**
     * Keys of the Samsung apps whose glyph, within the same profile, is also
     * used by at least one non-Samsung app. Apps without a glyph are left out.
     */
    fun samsungMarks(apps: List<AppEntry>): Set<String> =
        apps.groupBy { glyphFor(it.packageName, it.label) to it.otherProfile }
            .filterKeys { it.first != null }
            .values
            .filter { group ->
                group.any { isSamsung(it.packageName) } && group.any { !isSamsung(it.packageName) }
            }
            .flatten()
            .filter { isSamsung(it.packageName) }
            .map { it.key }
            .toSet()

    /**
     * A prefix test, so every package under com.garrivik, including subpackages, counts as the
     * launcher's own.
     */
    fun isDecima(packageName: String) =
        packageName.startsWith("com.garrivik.")
}
