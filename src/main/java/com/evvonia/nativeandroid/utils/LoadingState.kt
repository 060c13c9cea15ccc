/*
 * Integer codes 0 through 5 naming the states a loading screen can show.
 */
package com.evvonia.nativeandroid.utils

object LoadingState {
    // Done for Loading Screens
    val STATE_DEFAULT = 0

    val STATE_SUCCESS = 1

    val STATE_ERROR = 2

    val STATE_LOADING = 3

    val STATE_LOADING_LONG = 4

    val STATE_PENDING = 5
}
