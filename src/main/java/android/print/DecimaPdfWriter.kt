package android.print

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Small local PDF writer: drives a PrintDocumentAdapter into a file with no
 * print dialog or print service, calling onLayout/onWrite directly off-screen.
 *
 * Declared in the android.print package so it can subclass the layout and
 * write result callbacks.
 */
class DecimaPdfWriter(private val attributes: PrintAttributes) {

    /** Layout then write [adapter] to [file]; [done] reports success. */
    fun write(adapter: PrintDocumentAdapter, file: File, done: (Boolean) -> Unit) {
        // Layout runs with no old attributes, no cancellation signal and no extras bundle; the
        // adapter must tolerate those nulls.
        adapter.onLayout(null, attributes, null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                // The file is created or truncated only once layout succeeds, so a failed layout
                // leaves an existing file untouched.
                val pfd = ParcelFileDescriptor.open(
                    file,
                    ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or
                        ParcelFileDescriptor.MODE_TRUNCATE
                )
                // Every page is requested; the returned page list is not checked against what was
                // asked for.
                adapter.onWrite(arrayOf(PageRange.ALL_PAGES), pfd, CancellationSignal(),
                    object : PrintDocumentAdapter.WriteResultCallback() {
                        override fun onWriteFinished(pages: Array<PageRange>) {
                            // Each write outcome closes the descriptor before reporting, so the
                            // file is flushed by the time done runs.
                            pfd.close(); done(true)
                        }
                        override fun onWriteFailed(error: CharSequence?) { pfd.close(); done(false) }
                        override fun onWriteCancelled() { pfd.close(); done(false) }
                    })
            }
            // Layout failure or cancel never opens the file, so there is nothing to close.
            override fun onLayoutFailed(error: CharSequence?) { done(false) }
            override fun onLayoutCancelled() { done(false) }
        }, null)
    }
}
