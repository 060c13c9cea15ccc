/*
 * Records the X coordinate of each touch-down while the layout decides whether to intercept, then
 * always leaves the decision to the standard SwipeRefreshLayout logic; the scaled touch slop is
 * read once in each constructor.
 */
package com.evvonia.nativeandroid.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class CustomSwipeRefreshLayout : SwipeRefreshLayout {

    // Cache previous X position.
    private var prevX = 0f
    private var mTouchSlop = 0

    constructor(context: Context) : super(context) {
        mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        when (ev!!.actionMasked) {
            // The X is read from a copy made by MotionEvent.obtain, so ev itself is not changed
            // before it goes to the superclass.
            MotionEvent.ACTION_DOWN -> prevX = MotionEvent.obtain(ev).x
        }
        return super.onInterceptTouchEvent(ev)
    }


}
