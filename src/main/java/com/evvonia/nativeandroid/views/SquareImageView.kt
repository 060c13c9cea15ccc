/*
 * Keeps the width the superclass measures and replaces only the height, so the view always comes
 * out square.
 */
package com.evvonia.nativeandroid.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An ImageView as tall as it is wide.
 */
class SquareImageView : AppCompatImageView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // This must follow super.onMeasure, which sets measuredWidth. For example, a 300 px width
        // gives a 300 x 300 view, whatever the height spec asked for.
        setMeasuredDimension(measuredWidth, measuredWidth)
    }
}
