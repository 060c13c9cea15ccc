/*
 * Room entity for the languages table that holds codes, locale, translated and native names, and a
 * drawable name, with helpers that build a label and resolve the image.
 */
package com.evvonia.nativeandroid.database.dbo

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "languages")
class LanguageDBO(
    @PrimaryKey var id: Int = 0,
    @ColumnInfo(name = "codeGoogle") var codeGoogle: String? = "",
    @ColumnInfo(name = "name") var name: String? = "",
    @ColumnInfo(name = "locale") var locale: String? = "",
    @ColumnInfo(name = "translated") var translated: Int = 0,
    @ColumnInfo(name = "translated_name") var translated_name: String? = "",
    @ColumnInfo(name = "imageResource") var imageResource: String = ""
) {
    /**
     * Columns LanguageDao.getAllSupported filters on. Every seeded row is active, and the API
     * language id is the row id.
     */
    @ColumnInfo(name = "active") var active: Int = 1
    /**
     * Set from the constructor's id once at construction, so later changes to id leave apiId
     * unchanged; Room overwrites it from the stored column when reading a row.
     */
    @ColumnInfo(name = "apiId") var apiId: Int = id

    /**
     * Builds the translated name followed by name in parentheses, e.g. translated_name "Deutsch"
     * and name "German" give "Deutsch (German)"; a null part prints as null.
     */
    fun getDisplayName():String{
        return "$translated_name ($name)"
    }
    /**
     * Returns 0 when no drawable in the app package matches imageResource.
     */
    fun getImageID(context: Context):Int {
        return context.resources.getIdentifier(imageResource,"drawable",context.packageName)
    }
}
