package com.garrivik.launcher.coming

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Hand the contact off to something else. This only ever launches intents: open the WhatsApp
 * chat for a phone number, dial a number, or open a link.
 */
object Reach {

    /**
     * Open a WhatsApp chat with this phone number via the public `wa.me` deep link. Pins the
     * intent to the installed app (Business, then regular) if one is found.
     */
    fun whatsApp(context: Context, phone: String?): Boolean {
        val number = Planner.waNumber(phone) ?: return false
        val base = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$number")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Checks the Business app first, so it wins when both are installed; a lookup failure just
        // means not installed.
        val installed = listOf("com.whatsapp.w4b", "com.whatsapp").firstOrNull { pkg ->
            runCatching { context.packageManager.getPackageInfo(pkg, 0) }.isSuccess
        }
        // With neither app found the link goes to any handler, such as a browser.
        val intent = if (installed != null) base.setPackage(installed) else base
        // A missing handler or launch failure yields false instead of throwing.
        return runCatching { context.startActivity(intent); true }.getOrElse { false }
    }

    /** ACTION_DIAL: opens the dialer pre-filled, never calls on its own (needs no CALL_PHONE permission). */
    fun dial(context: Context, phone: String?): Boolean {
        // Keeps only digits and '+', so "(012) 345-67" dials "01234567"; nothing left means false.
        val d = phone?.filter { it.isDigit() || it == '+' }?.takeIf { it.isNotEmpty() } ?: return false
        return runCatching {
            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$d")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        }.getOrElse { false }
    }

    /** Best-effort external link — prepends https if it doesn't start with http. */
    fun open(context: Context, link: String): Boolean {
        val uri = if (link.startsWith("http")) link else "https://$link"
        return runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        }.getOrElse { false }
    }
}
