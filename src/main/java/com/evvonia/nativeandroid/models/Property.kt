/*
 * Holds a property's details as an immutable data class that callers change through the generated
 * copy.
 */
package com.evvonia.nativeandroid.models

import com.evvonia.nativeandroid.database.dbo.CountryDBO

/**
 * Only propertyID, propertyName and brandImageUrl must be passed; the rest default to an empty
 * string, 0 for the zip code or null for countryDbo, so a default cannot be told apart from the
 * same value passed explicitly.
 */
data class Property (
    val propertyID: Int,
    val propertyName: String,
    val brandImageUrl: String,
    val brandName: String = "",
    val description: String = "",
    val profileImageUrl: String = "",
    val address_street: String = "",
    val address_city: String = "",
    val address_state: String = "",
    val address_zipCode: Int = 0,
    val address_full: String = "",
    val latlng: String = "",
    val email: String = "",
    val countryDbo: CountryDBO? = null,
    val phone: String = "",
    val faxNumber: String = "",
    val tollFreeNumber: String = "",
    val webSite: String = "",
    val timeZoneName: String = ""
)
