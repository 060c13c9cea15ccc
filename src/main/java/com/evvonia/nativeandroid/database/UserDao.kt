/*
 * Room data-access interface for UserDBO rows that reads all users, only active ones, or one by
 * id, and bulk-inserts or deletes them.
 */
package com.evvonia.nativeandroid.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.evvonia.nativeandroid.database.dbo.UserDBO

import java.util.ArrayList

@Dao
interface UserDao {
    @Query("select * from UserDBO")
    fun getAll(): List<UserDBO>
    @Query("SELECT * from UserDBO where active=1")
    fun getAllActiveUsers(): List<UserDBO>
    @Query("SELECT * from UserDBO where id=:userId")
    fun getUserById(userId:Int):UserDBO
    /**
     * REPLACE means an incoming user whose id already exists overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(users: ArrayList<UserDBO>)
    @Delete
    fun delete(user:UserDBO)
}
