/*
 * Immutable quick-action record of four Int values, a native-app flag and two strings.
 */
package com.evvonia.nativeandroid.models

data class QuickAction (
    val nameId : Int,
    val titleId : Int,
    val resourceId : Int,
    val relatedAppId : Int,
    val isNativeApp : Boolean,
    val ext : String,
    val logName : String,
)
