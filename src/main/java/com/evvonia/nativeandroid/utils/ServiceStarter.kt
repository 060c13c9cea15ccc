package com.evvonia.nativeandroid.utils

import android.content.Context
import android.content.Intent
import android.os.Build

import com.evvonia.nativeandroid.services.NewDeskLogService

object ServiceStarter {

    /**
     * Matched in buildForegroundNotification to choose the desk-log upload layout.
     */
    const val NEW_DESK_LOG = 1

    const val USER_ID_KEY = "USER_ID_KEY"

    /**QNewDeskLogService tag key under which the kind of service to instantiate should be contained.*/
    const val SERVICE_TYPE = "SERVICE_TYPE"

    /**
     * startNewDeskLogService call to start NewDeskLogService.
     * @param applicationContext the Service's context.
     * @param userId the user to post the desk log.
     */
    fun startNewDeskLogService(applicationContext: Context, userId: Int) {
        Intent(applicationContext, NewDeskLogService::class.java).also {
            it.putExtra(SERVICE_TYPE, NEW_DESK_LOG)
            it.putExtra(USER_ID_KEY, userId)
            // From API 26 the service must call startForeground soon after this, or the system
            // stops it. Below API 26 a plain start is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                applicationContext.startForegroundService(it)
            else applicationContext.startService(it)
        }
    }

}
