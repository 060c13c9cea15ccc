/*
 * Models a vendor's contact and address details as a read-only data class.
 */
package com.evvonia.nativeandroid.models

import com.evvonia.nativeandroid.database.dbo.CountryDBO

/**
 * Only id, department_id and name are required; text fields default to empty strings,
 * address_zipCode to 0 and the country to null.
 */
data class Vendor(
    val id: Int,
    val department_id: Int,
    val name: String,
    val short_details: String = "",
    val description: String = "",
    val email: String = "",
    val webSite: String = "",
    val profile_img: String = "",
    val contact: String = "",
    val phone: String = "",
    val tollFreeNumber: String = "",
    val faxNumber: String = "",
    val address_street: String = "",
    val address_city: String = "",
    val address_state: String = "",
    val address_zipCode: Int = 0,
    val address_full: String = "",
    val propertyCountryDBO: CountryDBO? = null
)
