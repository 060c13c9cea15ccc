/*
 * Room entity for the job_titles table, whose display text lives in a named string resource.
 */
package com.evvonia.nativeandroid.database.dbo

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "job_titles")
class JobTitleDBO(
    @PrimaryKey var id: Int = 0,
    @ColumnInfo(name = "string_resource") var stringResource:String ? ="",
    @ColumnInfo(name = "department_id") var departmentID: Int = 0,
    @ColumnInfo(name="position") var position:Int=0,
    @ColumnInfo(name="access_level") var accessLevel:Int = 0
) {
    /**
     * Resolves stringResource to a string resource id in the app package, giving 0 when no string
     * has that name.
     */
    fun getStringID(context: Context): Int {
        return context.resources.getIdentifier(stringResource,"string",context.packageName)
    }
}
