package com.evvonia.nativeandroid.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The square cell of the photo gallery grid: its height always equals the width its column gives
 * it.
 */
class GalleryImageContainer : FrameLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measuring with the width spec for both sides also gives the children a square to fill.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
