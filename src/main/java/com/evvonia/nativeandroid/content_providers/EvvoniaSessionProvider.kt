package com.evvonia.nativeandroid.content_providers

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.evvonia.nativeandroid.utils.AppInstance
import com.evvonia.nativeandroid.utils.MyPreferences

/**
 * Exposes whether a user is authenticated, under the path "authenticated" (authority
 * com.evvonia.nativeandroid.content_providers). The value is the userAuthenticated preference.
 * GlobalFunctions also creates an instance with its constructor and calls insert directly, so
 * insert and query work without a provider context once the app has started.
 */
class EvvoniaSessionProvider : ContentProvider() {

    companion object {
        const val AUTHORITY = "com.evvonia.nativeandroid.content_providers"
        const val PATH_AUTHENTICATED = "authenticated"
        const val KEY_AUTHENTICATED = "authenticated"
    }

    override fun onCreate(): Boolean {
        return true
    }

    /**
     * One row with the column "authenticated", 1 or 0. Other paths give null.
     */
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        if (uri.lastPathSegment != PATH_AUTHENTICATED) return null
        val preferences = getPreferences() ?: return null
        return MatrixCursor(arrayOf(KEY_AUTHENTICATED)).apply {
            addRow(arrayOf<Any>(if (preferences.userAuthenticated) 1 else 0))
        }
    }

    override fun getType(uri: Uri): String? {
        return if (uri.lastPathSegment == PATH_AUTHENTICATED) "vnd.android.cursor.item/vnd.$AUTHORITY.$PATH_AUTHENTICATED" else null
    }

    /**
     * Stores the "authenticated" value. Returns the uri, or null when the path or value is missing.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return if (setAuthenticated(uri, values) > 0) uri else null
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        return setAuthenticated(uri, values)
    }

    /**
     * Rows are not deleted; log out by inserting authenticated = false.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    private fun setAuthenticated(uri: Uri, values: ContentValues?): Int {
        if (uri.lastPathSegment != PATH_AUTHENTICATED) return 0
        val authenticated = values?.getAsBoolean(KEY_AUTHENTICATED) ?: return 0
        val preferences = getPreferences() ?: return 0
        preferences.userAuthenticated = authenticated
        return 1
    }

    /**
     * The app's preferences once AppInstance has started; before that, or for an instance the
     * system created, they are opened from the provider context.
     */
    private fun getPreferences(): MyPreferences? {
        return AppInstance.myPreferences ?: context?.let { MyPreferences(it) }
    }
}
