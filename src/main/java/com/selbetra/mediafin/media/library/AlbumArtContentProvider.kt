/*
 * Gives remote artwork URLs content URIs and serves them as local files. mapUri builds a content
 * URI under AUTHORITY and stores the pair in a map shared by the process. openFile later looks
 * that URI up, downloads the remote image into the cache directory the first time, and returns a
 * read-only descriptor. The URI must be mapped in the same process before it is opened.
 */
package com.selbetra.mediafin.media.library

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.net.URL

/**
 * Serves remote artwork under content URIs (for hosts such as the car that read art by URI):
 * [mapUri] gives the content URI, and opening it downloads the image once into the cache.
 */
class AlbumArtContentProvider : ContentProvider() {

    companion object {
        const val AUTHORITY = "com.selbetra.mediafin.detijd.beta.prod.albumart"

        /**
         * Maps each content URI to its remote URI; the map is held only in memory, so URIs mapped
         * before the process ended are not found.
         */
        private val uriMap = mutableMapOf<Uri, Uri>()

        fun mapUri(uri: Uri): Uri {
            // Drops the leading slash and flattens the rest, so '/covers/1.jpg' becomes
            // 'covers:1.jpg' and the cached file sits directly in the cache directory.
            val path = uri.encodedPath?.substring(1)?.replace('/', ':') ?: return Uri.EMPTY
            val contentUri = Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .path(path)
                .build()
            uriMap[contentUri] = uri
            return contentUri
        }
    }

    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val context = this.context ?: return null
        // Any URI that mapUri did not produce fails here, before anything is downloaded.
        val remoteUri = uriMap[uri] ?: throw FileNotFoundException(uri.path)
        val file = File(context.cacheDir, uri.path!!)
        if (!file.exists()) {
            // The image is first written to a '.part' file and renamed only when complete, so the
            // exists check never picks up a half-written file.
            val download = File(context.cacheDir, file.name + ".part")
            URL(remoteUri.toString()).openStream().use { input ->
                download.outputStream().use { input.copyTo(it) }
            }
            download.renameTo(file)
        }
        // The requested mode is ignored; the file is opened read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Only openFile is served; queries and writes do nothing.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun getType(uri: Uri): String? = null
}
