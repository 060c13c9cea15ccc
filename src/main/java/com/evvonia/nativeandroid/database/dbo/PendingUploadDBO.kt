package com.evvonia.nativeandroid.database.dbo

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date
import java.util.HashMap

@Entity
class PendingUploadDBO (
    @ColumnInfo(name = "type")var type:Int,
    @ColumnInfo(name = "user_id")var userId:Int,
    @ColumnInfo(name = "token")var token:String,
    @ColumnInfo(name = "state")var state:Int,
    @ColumnInfo(name = "postBody")var postBody:HashMap<String,Any?>,
    @ColumnInfo(name = "postTime")var postTime: Date,
    @ColumnInfo(name = "meta")var meta:HashMap<String,Any?>? = null

) {
    /**
     * Left at 0 so Room assigns the next id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id:Int = 0

}
