/*
 * Room data-access interface for PropertyDBO rows that reads all rows, only active ones, or one by
 * id, and bulk-inserts or deletes them.
 */
package com.evvonia.nativeandroid.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.evvonia.nativeandroid.database.dbo.PropertyDBO

import java.util.ArrayList

@Dao
interface PropertyDao {
    @Query("select * from PropertyDBO")
    fun getAll(): List<PropertyDBO>
    /**
     * active is a Boolean column that Room stores as an integer, so active=1 selects true.
     */
    @Query("SELECT * from PropertyDBO where active=1")
    fun getAllActiveProperties(): List<PropertyDBO>
    @Query("SELECT * from PropertyDBO where id=:id")
    fun getPropertyById(id:Int):PropertyDBO
    /**
     * REPLACE makes an incoming property with an existing id overwrite the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(properties: ArrayList<PropertyDBO>)
    @Delete
    fun delete(property:PropertyDBO)
}
