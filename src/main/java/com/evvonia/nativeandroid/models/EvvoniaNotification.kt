/*
 * Immutable notification pair of a styled Spanned title and a plain-text description.
 */
package com.evvonia.nativeandroid.models

import android.text.Spanned

data class EvvoniaNotification(val title: Spanned, val description: String)
