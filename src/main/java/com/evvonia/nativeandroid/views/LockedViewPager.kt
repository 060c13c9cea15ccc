/*
 * A ViewPager that returns false from both touch interception and touch handling, so finger swipes
 * never move it; pages change only through code.
 */
package com.evvonia.nativeandroid.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class LockedViewPager : ViewPager {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return false

    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return false

    }

}
