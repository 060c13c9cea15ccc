/*
 * Hides a floating action button while a NestedScrollView scrolls down and shows it again while it
 * scrolls up.
 */
package com.evvonia.nativeandroid.helpers

import androidx.core.widget.NestedScrollView

import com.google.android.material.floatingactionbutton.FloatingActionButton

class FabOnScrollListener(private val mFloatingActionButton: FloatingActionButton): NestedScrollView.OnScrollChangeListener {
    override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // A growing scrollY means a downward scroll. The isShown checks skip repeated hide or show
        // calls on every scroll event.
        if(scrollY > oldScrollY && mFloatingActionButton.isShown) {
            mFloatingActionButton.hide()
        }

        else if(scrollY < oldScrollY && !mFloatingActionButton.isShown) {
            mFloatingActionButton.show()
        }
    }
}
