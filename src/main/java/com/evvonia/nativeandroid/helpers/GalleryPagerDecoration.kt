package com.evvonia.nativeandroid.helpers

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

/**
 * Puts a gap of space pixels between the pages of a horizontal gallery, half on each side of a
 * page.
 */
class GalleryPagerDecoration(private val space: Float) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val half = (space / 2).roundToInt()
        outRect.left = half
        outRect.right = half
    }
}
