package com.evvonia.nativeandroid.utils

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build

/**
 * Answers whether the device currently has a connected network. Needs the ACCESS_NETWORK_STATE
 * permission.
 */
object NetworkStatus {

    /**
     * True only when there is an active network and it reports itself connected. No service, or
     * no active network, gives false.
     */
    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        // From API 23 an absent default network means offline even if stale info remains.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && connectivityManager.activeNetwork == null) {
            return false
        }
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
