/*
 * Serves files from filesDir/images through content URIs, for reading only. uriFor turns a file
 * into a URI under this provider's authority, and fileOf maps an incoming URI back to a file,
 * rejecting anything outside that folder. Every write operation throws.
 */
package pe.melvato.respondeya

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection

/**
 * Comparte con WhatsApp, solo lectura, los archivos de la carpeta de imágenes de la app
 * (fotos y archivos de los pasos que guarda SyncManager).
 */
class MediaProvider : ContentProvider() {

    companion object {
        fun authority(ctx: Context) = "${ctx.packageName}.archivos"

        fun uriFor(ctx: Context, file: File): Uri {
            val rel = file.canonicalFile.relativeTo(root(ctx)).path
            return Uri.Builder().scheme("content").authority(authority(ctx)).appendEncodedPath(
                rel.split("/").joinToString("/") { Uri.encode(it) }).build()
        }

        private fun root(ctx: Context) = File(ctx.filesDir, "images").canonicalFile
    }

    override fun onCreate() = true

    // Solo archivos dentro de la carpeta de imágenes.
    private fun fileOf(uri: Uri): File {
        // pathSegments come back decoded, undoing the encoding done in uriFor.
        val root = root(context!!)
        val f = File(root, uri.pathSegments.joinToString("/")).canonicalFile
        // The canonical form resolves ".." and links first. The root + "/" prefix rejects the root
        // itself and sibling folders such as images2, and isFile rejects directories.
        if (!f.path.startsWith(root.path + "/") || !f.isFile) throw FileNotFoundException(uri.toString())
        return f
    }

    /**
     * The requested mode is ignored; the descriptor is always read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    /**
     * Guessed from the file extension; unknown extensions give application/octet-stream.
     */
    override fun getType(uri: Uri): String =
        URLConnection.guessContentTypeFromName(uri.lastPathSegment) ?: "application/octet-stream"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        // Projection and selection are ignored; the result is one row with the file's name and
        // size.
        val f = fileOf(uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(f.name, f.length())) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()
}
