package com.evvonia.nativeandroid.helpers

import android.view.View
import androidx.viewpager.widget.ViewPager

class VerticalPageTransformer : ViewPager.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        /**
         * Variable alpha is set depending on the position of the page
         * alpha = 0 means 100% transparent
         */
        page.alpha = if (position < -1 || position > 1) 0f else 1f

        if (!(position < -1 || position > 1)) {
            // Cancels the pager's horizontal slide and moves the page vertically instead, so
            // swipes appear to travel up and down.
            page.translationX = page.width * -position
            page.translationY = position * page.height
        }
    }
}
