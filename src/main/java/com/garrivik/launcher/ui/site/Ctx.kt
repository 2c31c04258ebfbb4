package com.garrivik.launcher.ui.site

import com.garrivik.launcher.LauncherViewModel
import com.garrivik.launcher.SiteScreen
import com.garrivik.launcher.site.Photo
import com.garrivik.launcher.site.Signature
import com.garrivik.launcher.site.SiteData
import com.garrivik.launcher.site.SiteNotes

import java.util.UUID

import org.json.JSONObject

// What every site note needs to leave the screen: the view model, the shop it is going to,
// the site data, and whether money fields are shown.
internal class Ctx(
    val vm: LauncherViewModel,
    val shopId: String,
    val site: SiteData,
    val money: Boolean,
) {
    // Hand a finished note to the relay and go back to the site home screen.
    fun send(note: JSONObject, summary: String) {
        // The relay is handed the note before the screen changes, so a note is never dropped by
        // leaving the screen first.
        vm.relay.sendSite(shopId, note, summary)
        // Going home here means every caller leaves the screen once its note is sent, without a
        // step of its own.
        vm.siteScreen = SiteScreen.HOME
    }

    // A note with a type, a fresh random id, when it was recorded, who recorded it, and any
    // photos and signature. Each caller adds its own fields to what this returns.
    fun base(type: String, recordedAt: String, photos: List<Photo>, signature: Signature?): JSONObject =
        SiteNotes.note(
            type = type,
            ref = UUID.randomUUID().toString(),
            recordedAt = recordedAt,
            by = vm.siteBy,
            photos = photos,
            signature = signature,
        )
}
