package com.evvonia.nativeandroid.utils

/**
 * EvvoniaErrorCodes is a solid kotlin object used to store general and service specific error
 * codes of the app.
 */
object EvvoniaErrorCodes {

    /**
     * GLOBAL ERROR CODES.
     */
    const val GENERAL_ERROR = 900
    /**
     * Codes run on from GENERAL_ERROR (900). Each new code needs a value not already taken.
     */
    const val JSON_ERROR = 901
    const val LOGIN_PROPERTY = 902

    const val ERROR_KEY = "ERROR_KEY"

}
