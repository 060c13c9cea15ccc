/*
 * Exposes the companion's preferences and database as lazily cached top-level properties.
 */
@file:JvmName("AppInstanceKt")

package com.evvonia.nativeandroid.utils

private val myPrefsDelegate = lazy { AppInstance.myPreferences!! }
val myPrefs by myPrefsDelegate

private val myDBDelegate = lazy { AppInstance.appDatabase!! }
val myDB by myDBDelegate
