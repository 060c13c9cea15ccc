package com.evvonia.nativeandroid.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.evvonia.nativeandroid.helpers.VerticalPageTransformer

class VerticalViewPager : ViewPager {

    constructor(context: Context) : super(context){
        setPageTransformer(true, VerticalPageTransformer())
        overScrollMode = View.OVER_SCROLL_NEVER
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setPageTransformer(true, VerticalPageTransformer())
        overScrollMode = View.OVER_SCROLL_NEVER
    }

    override fun canScrollHorizontally(direction: Int): Boolean {
        // Always return false since this view pager scrolls vertically.
        return false
    }

    override fun canScrollVertically(direction: Int): Boolean {
        // Since everything is swapped when we flip the x and y axes, this corresponds to horizontal
        // scrolling.
        return super.canScrollHorizontally(direction)
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // The base pager sees swapped coordinates. setLocation changes the event in place, so
        // swapping again restores it for callers.
        val returnValue = super.onTouchEvent(swapXY(ev))
        swapXY(ev)
        return returnValue
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        val returnValue = super.onInterceptTouchEvent(swapXY(ev))
        swapXY(ev)
        return returnValue
    }

    private fun swapXY(event: MotionEvent?) : MotionEvent? {
        // Swaps the x and y axis of {@param event}.
        event?.let {
            val width = width
            val height = height

            // Each axis is scaled to the other's range. In a 1080x1920 view, a touch at y=960
            // becomes x=540, and a second swap maps it back.
            val newX = event.y / height * width
            val newY = event.x / width * height

            event.setLocation(newX, newY)
        }
        return event
    }



}
