package com.evvonia.nativeandroid.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager

class CustomViewPager : ViewPager {
    private var isPagingEnabled = true

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun enablePaging(b: Boolean) {
        isPagingEnabled = b
    }

    /**
     * While paging is off, child views are reported as not scrollable.
     */
    override fun canScroll(v: View?, checkV: Boolean, dx: Int, x: Int, y: Int): Boolean {
        return isPagingEnabled && super.canScroll(v, checkV, dx, x, y)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        /*
         * This method JUST determines whether we want to intercept the motion. If we return
         * true, onTouchEvent will be called and the actual scrolling happens there.
         */
        return try {
            // With paging off, touches are never intercepted, so children get the whole gesture.
            // Exceptions from the base class are logged and treated as not intercepting.
            isPagingEnabled && super.onInterceptTouchEvent(ev)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }


}
