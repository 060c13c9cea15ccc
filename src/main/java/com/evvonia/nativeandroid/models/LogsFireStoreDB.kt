/*
 * Declares LogsFireStoreDB as an empty singleton object with no members.
 */
package com.evvonia.nativeandroid.models

object LogsFireStoreDB
