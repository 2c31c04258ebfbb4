/*
 * Serves fixed rows to tests through a content provider registered by authority. query looks up
 * the rows by the Uri's authority and copies only the projected columns, in projection order, into
 * a MatrixCursor. Columns a row lacks come back null. The map is static, so a test fills it before
 * registering the provider, and writes are ignored.
 */
package com.garrivik.launcher.coming

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

/** Stands in for the calendar and contacts providers: fixed rows per authority, column name to value. */
class RowsProvider : ContentProvider() {
    companion object {
        val rows = mutableMapOf<String, List<Map<String, Any?>>>()
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply { rows[uri.authority].orEmpty().forEach { r -> addRow(projection!!.map { r[it] }) } }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
