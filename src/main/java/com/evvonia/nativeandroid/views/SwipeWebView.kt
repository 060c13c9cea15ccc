package com.evvonia.nativeandroid.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView
import androidx.viewpager.widget.ViewPager

/**
 * A WebView that reports whether its page is scrolled to the top, and that keeps a surrounding
 * ViewPager from taking a sideways drag while the page itself can still scroll that way.
 */
class SwipeWebView : WebView {

    /**
     * top is true while the page is scrolled to its very top.
     */
    interface OnWebScrollListener {
        fun onWebScrollListener(top: Boolean)
    }

    private var onWebScrollListener: OnWebScrollListener? = null
    private var viewPager: ViewPager? = null
    private var lastTouchX = 0f

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setOnScrollTopListener(listener: OnWebScrollListener?) {
        onWebScrollListener = listener
    }

    fun setViewPager(viewPager: ViewPager?) {
        this.viewPager = viewPager
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        onWebScrollListener?.onWebScrollListener(t == 0)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        viewPager?.let { pager ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    lastTouchX = event.x
                    pager.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.x - lastTouchX
                    lastTouchX = event.x
                    // A finger moving right scrolls the page towards its left edge. The pager may
                    // take the drag only once the page has no room left in that direction.
                    if (dx > 0) pager.requestDisallowInterceptTouchEvent(canScrollHorizontally(-1))
                    else if (dx < 0) pager.requestDisallowInterceptTouchEvent(canScrollHorizontally(1))
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> pager.requestDisallowInterceptTouchEvent(false)
            }
        }
        return super.onTouchEvent(event)
    }
}
