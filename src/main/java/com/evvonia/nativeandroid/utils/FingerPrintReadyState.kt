/*
 * Five distinct integer constants for fingerprint readiness states, starting from zero.
 */
package com.evvonia.nativeandroid.utils

object FingerPrintReadyState
{
    const val STATE_DEFAULT = 0

    const val STATE_SETTING_UP = 1
    const val STATE_READY = 2
    const val STATE_FAILURE = 3
    const val STATE_AVAILABLE = 4
}
