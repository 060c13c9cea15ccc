/*
 * Room entity for a property, stored in a table named after the class because no tableName is
 * given; every column has a default, so Kotlin also generates a no-argument constructor and active
 * starts true.
 */
package com.evvonia.nativeandroid.database.dbo

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class PropertyDBO(
    @PrimaryKey var id: Int = 0,
    @ColumnInfo(name="active") var active: Boolean = true,
    @ColumnInfo(name="companyId") var companyId: Int = 0,
    @ColumnInfo(name="name") var name: String = "",
    @ColumnInfo(name="brandImage") var brandImage: String = "",
    @ColumnInfo(name="profileImage") var profileImage: String = "",
    @ColumnInfo(name="description") var description: String = ""
    )
