package com.evvonia.nativeandroid.views

import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.Window
import com.evvonia.nativeandroid.R

/**
 * A session-checked screen the user can swipe away: a rightward fling anywhere closes it the same
 * way back does, sliding out to the right.
 */
open class EvvoniaSwipeAwayActivity : EvvoniaActivity() {

    private var gestureDetector: GestureDetector? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                if (e1 == null) return false
                // A vertical drift of more than 250 px means the fling is not horizontal.
                if (Math.abs(e1.y - e2.y) > SWIPE_MAX_OFF_PATH) return false
                // Only a rightward fling closes the screen.
                if (e2.x - e1.x > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    onBackPressed()
                    return true
                }
                return false
            }
        })
    }

    /**
     * Sets the system UI flags and, when the content is laid out under the status bar, pads the
     * root layout's top by the status bar height so nothing is hidden behind it.
     */
    fun updateStatusBar(window: Window, resources: Resources, layout: View, flags: Int) {
        window.decorView.systemUiVisibility = flags

        if ((flags and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0) {
            // The root's background shows through the transparent bar.
            window.statusBarColor = Color.TRANSPARENT
            // The platform status bar height resource; padding is 0 when it is not found.
            val id = resources.getIdentifier("status_bar_height", "dimen", "android")
            val statusBarHeightValue = if (id > 0) resources.getDimensionPixelSize(id) else 0
            layout.setPadding(layout.paddingLeft, statusBarHeightValue, layout.paddingRight, layout.paddingBottom)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        gestureDetector?.let {
            // Only a fling that closed the screen is consumed here.
            if (it.onTouchEvent(ev)) {
                return true
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Slides out to the right, the reverse of the rl_enter_end the lists open these with.
        overridePendingTransition(R.animator.refresh_enter, R.animator.lr_exit_end)
    }

    companion object {
        private const val SWIPE_MIN_DISTANCE = 120
        private const val SWIPE_MAX_OFF_PATH = 250
        private const val SWIPE_THRESHOLD_VELOCITY = 200
    }
}
