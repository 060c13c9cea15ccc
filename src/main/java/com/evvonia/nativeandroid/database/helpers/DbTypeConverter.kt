/*
 * Room type converters that store a Date as its epoch-millisecond Long and a string-keyed map as a
 * Gson JSON string. Null passes through unchanged in both directions.
 */
package com.evvonia.nativeandroid.database.helpers

import androidx.room.TypeConverter

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.Date
import java.util.HashMap

class DbTypeConverter {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return if (value == null) null else Date(value)
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }

    @TypeConverter
    fun fromGsonStringHashMap(gsonString: String?): HashMap<String, Any?>? {
        // Null, empty or whitespace-only text reads back as null, not an empty map. Under Gson's
        // default handling, JSON numbers inside the map come back as Double.
        if(gsonString?.isNotBlank() == true) {
            val mType = object : TypeToken<HashMap<String?, Any?>?>() {}.type
            return Gson().fromJson<HashMap<String, Any?>>(gsonString, mType)
        }

        return null
    }

    @TypeConverter
    fun hashMapToString(hMap: HashMap<String, Any?>?): String? {
        return if(hMap != null) Gson().toJson(hMap) else null
    }
}
