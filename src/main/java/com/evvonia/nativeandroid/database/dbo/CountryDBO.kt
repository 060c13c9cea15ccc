/*
 * Room entity for the countries table, keyed by id and holding country codes, locale, currency and
 * the name of a bundled drawable for the country image.
 */
package com.evvonia.nativeandroid.database.dbo

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "countries")
class CountryDBO (
    @PrimaryKey var id: Int = 0,
    @ColumnInfo(name = "name") var name: String? = "",
    @ColumnInfo(name = "active") var active: Int = 0,
    @ColumnInfo(name = "iso_country_code") var isoCountryCode: String? = "",
    @ColumnInfo(name = "country_code") var countryCode: String? = "",
    @ColumnInfo(name = "un_country_code") var unCountryCode: String? = "",
    @ColumnInfo(name = "phone_calling_code") var phoneCallingCode: String? ="",
    @ColumnInfo(name = "locale") var locale: String? ="",
    @ColumnInfo(name = "currency_code") var currencyCode: String? ="",
    @ColumnInfo(name = "image_resource") var imageResource: String = ""
) {
    /**
     * Looks up the drawable named by imageResource in the app's own package at runtime;
     * getIdentifier gives 0 when no drawable has that name.
     */
    fun getImageID(context: Context):Int {
        return context.resources.getIdentifier(imageResource,"drawable",context.packageName)
    }
}
