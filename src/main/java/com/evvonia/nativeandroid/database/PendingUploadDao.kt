/*
 * Room data-access interface for the PendingUploadDBO table, through which queued posts are
 * inserted, read back in full or filtered by user and by user and type, and removed singly or all
 * together.
 */
package com.evvonia.nativeandroid.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.evvonia.nativeandroid.database.dbo.PendingUploadDBO

@Dao
interface PendingUploadDao {
    @Insert
    fun insertPendingPost(pendingPost: PendingUploadDBO)
    /**
     * Room matches the row by primary key, so pass an object read back from a query, which carries
     * the generated id.
     */
    @Delete
    fun deletePendingPost(pendingPost : PendingUploadDBO)
    @Query("Select * from PendingUploadDBO")
    fun getAll(): List<PendingUploadDBO>
    @Query("Select * from PendingUploadDBO where user_id =:userId and type=:typeId")
    fun getPendingPostByUserIdAndType(userId: Int, typeId:Int): List<PendingUploadDBO>
    @Query("Select * from PendingUploadDBO where user_id =:userId")
    fun getPendingPostByUserId(userId: Int):List<PendingUploadDBO>
    @Query("DELETE FROM PendingUploadDBO")
    fun deleteAllPendingPost()

}
