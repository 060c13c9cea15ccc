/*
 * Guesses on each global layout pass whether the soft keyboard is up and tells the
 * OnSoftKeyListener. It subtracts the visible window frame plus status and navigation bar heights
 * from the root view's height; the bar ids are looked up once at construction, and an id of 0
 * counts that bar as zero high.
 */
package com.evvonia.nativeandroid.helpers

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

internal class SoftKeyboardListener(private val context: Context, private val rootLayout: View, private val onSoftKeyListener: OnSoftKeyListener) : ViewTreeObserver.OnGlobalLayoutListener {
    private val navId: Int
    private val statusId: Int
    override fun onGlobalLayout() {
        val navHeight = if (navId > 0) {
            context.getResources().getDimensionPixelSize(navId)
        } else {
            0
        }
        val statusHeight = if (statusId > 0) {
            context.getResources().getDimensionPixelSize(statusId)
        } else {
            0
        }
        val r = Rect()
        (context as Activity).window.decorView.getWindowVisibleDisplayFrame(r)
        // Any height left over besides the system bars and the visible frame is the keyboard
        val diff = rootLayout.rootView.height - (statusHeight + navHeight + r.height())
        // Each layout pass calls one callback, so listeners get repeated hide or show calls while
        // nothing changes.
        if (diff <= 0) {
           onSoftKeyListener.onHideKeyboard()
        } else {
            onSoftKeyListener.onShowKeyboard()
        }
    }

    interface OnSoftKeyListener {
        fun onShowKeyboard()
        fun onHideKeyboard()
    }

    init {
        navId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android")
        statusId = context.getResources().getIdentifier("status_bar_height", "dimen", "android")
    }
}
