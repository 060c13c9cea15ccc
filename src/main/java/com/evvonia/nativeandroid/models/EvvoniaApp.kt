/*
 * Immutable app record; data-class equality and copy cover all six fields.
 */
package com.evvonia.nativeandroid.models

data class EvvoniaApp(
    val appID: Int,
    val stringIdentifier: String,
    val imageUrl: String,
    val defaultName: String,
    val url: String,
    val nativeApp: Boolean
)
