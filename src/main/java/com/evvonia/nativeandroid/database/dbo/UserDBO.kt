/*
 * Room entity for a user, stored in a table named after the class, with name parts, image, and ids
 * for job title, department, company and country.
 */
package com.evvonia.nativeandroid.database.dbo

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class UserDBO(@PrimaryKey var id: Int = 0,
              @ColumnInfo(name="active") var active: Boolean = true,
              @ColumnInfo(name="userName") var userName: String = "",
              @ColumnInfo(name="firstName") var firstName: String = "",
              @ColumnInfo(name="lastName") var lastName: String = "",
              @ColumnInfo(name="suffix") var suffix: String = "",
              @ColumnInfo(name="profileImg") var profileImg: String = "",
              @ColumnInfo(name="jobTitleId") var jobTitleId: Int = 0,
              @ColumnInfo(name="departmentId") var departmentId: Int = 0,
              @ColumnInfo(name="companyId") var companyId: Int = 0,
              @ColumnInfo(name="countryId") var countryId: Int = 0)
