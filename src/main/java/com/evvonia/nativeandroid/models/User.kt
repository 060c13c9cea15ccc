/*
 * Models a user profile as a data class linked to country and job title database records.
 */
package com.evvonia.nativeandroid.models

import com.evvonia.nativeandroid.database.dbo.CountryDBO
import com.evvonia.nativeandroid.database.dbo.JobTitleDBO
import java.util.ArrayList
import java.util.Date

/**
 * All fields are mutable; only bio, dob, employment_start and properties accept null.
 */
data class User(
    var id: Int,
    var first_name: String,
    var last_name: String,
    var suffix: String,
    var bio: String?,
    var profile_img: String,
    var email: String,
    var phone: String,
    var department_id: Int,
    var dob: Date?,
    var employment_start: Date?,
    var properties: ArrayList<Property>?,
    var countryDbo: CountryDBO,
    var jobTitleDbo: JobTitleDBO
)
