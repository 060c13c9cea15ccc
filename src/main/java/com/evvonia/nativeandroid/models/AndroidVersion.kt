package com.evvonia.nativeandroid.models

import java.util.Date

/**
 * App release version with its update priority and release date.
 */
data class AndroidVersion(
    val versionCode: Long = 0L,
    val priority_level: Int = PRIORITY_NORMAL,
    val release_date: Date = Date(),
)
{
    companion object
    {
        const val PRIORITY_NORMAL: Int = 0
        const val PRIORITY_IMPORTANT: Int = 1
        const val PRIORITY_CRITICAL: Int = 2
    }
}
