package com.evvonia.nativeandroid.database.dbo

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Links a user to a property. Every field has a default, so Room can build it with no arguments.
 */
@Entity
class UserPropertyDBO(@PrimaryKey var id: Int = 0,
                      @ColumnInfo(name="userId") var userId: Int = 0,
                      @ColumnInfo(name="propertyId") var propertyId: Int = 0)
