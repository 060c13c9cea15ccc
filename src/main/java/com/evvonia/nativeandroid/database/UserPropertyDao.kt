/*
 * Room data-access interface for UserPropertyDBO rows, offering a full read, replacing bulk insert
 * and single-row delete.
 */
package com.evvonia.nativeandroid.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.evvonia.nativeandroid.database.dbo.UserPropertyDBO

import java.util.ArrayList

@Dao
interface UserPropertyDao {
    @Query("select * from UserPropertyDBO")
    fun getAll(): List<UserPropertyDBO>
    /**
     * Rows whose primary key already exists are overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(userProperties: ArrayList<UserPropertyDBO>)
    @Delete
    fun delete(userPropertyDBO:UserPropertyDBO)
}
