package com.garrivik.launcher.estimates

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.print.DecimaPdfWriter
import android.print.PrintAttributes
import android.provider.MediaStore
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File

/**
 * Export and share for estimates: the estimate.js render shown in a WebView, PDF output
 * through Android's printing stack, and files handed on through our own FileProvider.
 */
object Documents {

    /** The object estimate.js paints from, as a JSON string. */
    fun modelInput(q: Quote, profile: Profile, today: String): String = JSONObject()
        .put("estimate", q.estimateJson())
        .put("business", profile.business)
        .put("branch", profile.branch)
        .put("today", today)
        .put(
            "buyer",
            q.customer?.let {
                // Address and city are joined with a comma; when both are null the empty join
                // becomes JSON null rather than an empty string.
                JSONObject()
                    .put("name", it.name)
                    .put("tin", it.tin ?: JSONObject.NULL)
                    .put("vatNumber", it.vatNumber ?: JSONObject.NULL)
                    .put("address", listOfNotNull(it.address, it.city).joinToString(", ").ifEmpty { null } ?: JSONObject.NULL)
            } ?: JSONObject.NULL,
        )
        .put("paymentDetails", profile.paymentDetails)
        .toString()

    /**
     * Loads a blank page, runs estimate.js against it, then shows the HTML the script
     * returns and calls [ready] with it once that page has loaded, or with null when the
     * script gives back no string.
     */
    fun show(web: WebView, context: Context, input: String, ready: (String?) -> Unit) {
        // estimate.js needs JavaScript; file access stays off because the page is built only from
        // the script and the JSON input.
        web.settings.javaScriptEnabled = true
        web.settings.allowFileAccess = false
        val script = context.assets.open("estimate.js").bufferedReader().use { it.readText() }

        web.webViewClient = object : WebViewClient() {
            private var shown = false

            override fun onPageFinished(view: WebView, url: String?) {
                // onPageFinished fires again when the rendered HTML loads; this flag keeps the
                // script from running a second time on that page.
                if (shown) return
                shown = true
                // Wrapping the input in a JSON array and stripping the brackets leaves it
                // as one quoted, escaped string literal.
                val call = script + "\n;decimaEstimateHtml(" +
                    JSONArray().put(input).toString().removePrefix("[").removeSuffix("]") +
                    ")"
                view.evaluateJavascript(call) { result ->
                    val html = runCatching { JSONTokener(result).nextValue() as String }.getOrNull()
                    if (html == null) {
                        ready(null)
                        return@evaluateJavascript
                    }
                    // The client is replaced before loading the rendered page, so [ready] fires
                    // only after that page finishes, never for the blank one.
                    view.webViewClient = object : WebViewClient() {
                        override fun onPageFinished(v: WebView, u: String?) = ready(html)
                    }
                    // Padding around the page on screen only; print output is unchanged.
                    val screen = html.replaceFirst(
                        "</head>",
                        "<style>@media screen { body { padding: 14mm 14mm 16mm; } }</style></head>",
                        ignoreCase = false,
                    )
                    // Same base URL as the blank page, so relative references in the rendered HTML
                    // resolve the same way.
                    view.loadDataWithBaseURL("https://estimate.decima/", screen, "text/html", "utf-8", null)
                }
            }
        }
        // The blank page only provides a document to evaluate the script against.
        web.loadDataWithBaseURL("https://estimate.decima/", "<!doctype html><html><body></body></html>", "text/html", "utf-8", null)
    }

    /** Writes [web]'s current paint out as an A4 PDF. */
    fun pdf(web: WebView, context: Context, name: String, done: (File?) -> Unit) {
        // An existing PDF with the same name in the share folder is overwritten, and the file
        // lives where [uriFor] can expose it.
        val file = File(shareDir(context), "$name.pdf")
        val attrs = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()
        // The adapter prints whatever the WebView holds now, so call this only after [show] has
        // reported ready.
        DecimaPdfWriter(attrs).write(web.createPrintDocumentAdapter(name), file) { ok ->
            done(if (ok) file else null)
        }
    }

    /**
     * Under the cache directory, so the system may clear it; mkdirs makes it exist before any file
     * is written.
     */
    fun shareDir(context: Context): File = File(context.cacheDir, "shared").also { it.mkdirs() }

    /**
     * The authority is the package name plus ".files", which must match the provider declared for
     * the app.
     */
    fun uriFor(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.files", file)

    /** Writes the quote's till file for Decima POS into the share folder. */
    fun tillFile(context: Context, q: Quote): File {
        val file = File(shareDir(context), "${q.number} for Decima POS.json")
        // Indented two spaces per level so the file stays readable when opened by hand.
        file.writeText(q.tillFile().toString(2))
        return file
    }

    /** The installed WhatsApp package, business first, or null when neither is installed. */
    fun whatsApp(context: Context): String? = listOf("com.whatsapp.w4b", "com.whatsapp")
        .firstOrNull { runCatching { context.packageManager.getPackageInfo(it, 0) }.isSuccess }

    /**
     * Shares [file] through ACTION_SEND. With [toPackage] the intent goes straight to that
     * app; without it a chooser is shown.
     */
    fun share(
        context: Context,
        file: File,
        mime: String,
        text: String,
        subject: String,
        toPackage: String? = null,
        emailOnly: Boolean = false,
    ) {
        val send = Intent(Intent.ACTION_SEND)
            .setType(mime)
            .putExtra(Intent.EXTRA_STREAM, uriFor(context, file))
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // With a package set, the intent is started directly and no chooser appears.
        if (toPackage != null) send.setPackage(toPackage)
        // A mailto: SENDTO selector limits the targets to email apps.
        if (emailOnly) send.selector = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        val chooser = if (toPackage != null) send else Intent.createChooser(send, subject)
        // NEW_TASK lets this start from a non-activity context.
        context.startActivity(chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Copies [file] into the public Downloads folder; false on any failure. */
    fun saveToDownloads(context: Context, file: File, mime: String): Boolean = runCatching {
        // Before Android Q, files go straight into the public Downloads directory, replacing any
        // file with the same name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            @Suppress("DEPRECATION")
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            file.copyTo(File(dir, file.name), overwrite = true)
            true
        } else {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, file.name)
                put(MediaStore.Downloads.MIME_TYPE, mime)
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            // A null insert or null output stream means nothing was written, so false is returned.
            val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: return@runCatching false
            context.contentResolver.openOutputStream(uri)?.use { out ->
                file.inputStream().use { it.copyTo(out) }
            } ?: return@runCatching false
            true
        }
    }.getOrDefault(false)
}
