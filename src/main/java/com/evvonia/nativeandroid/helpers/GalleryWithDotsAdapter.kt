package com.evvonia.nativeandroid.helpers

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.app_todo.TodoFullScreenImageActivity
import com.evvonia.nativeandroid.utils.GlobalUI

/**
 * One page per image URI, for a horizontal RecyclerView with a PagerSnapHelper.
 *
 * The page layout is passed in. Its gallery_imageView shows the image, and its optional
 * gallery_dots gets one dot per image with the current page's dot in themeColor.
 * heightPx and widthPx size each page when above 0; a width of 0 makes a page as wide as the
 * list. With openFullScreen set, tapping a page opens TodoFullScreenImageActivity on that image.
 */
class GalleryWithDotsAdapter(
    private val context: Context,
    private val images: ArrayList<String>?,
    private val layoutResource: Int,
    private val themeColor: Int,
    private val heightPx: Int,
    private val widthPx: Int,
    private val openFullScreen: Boolean
) : RecyclerView.Adapter<GalleryWithDotsAdapter.GalleryViewHolder>() {

    class GalleryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView? = view.findViewById(R.id.gallery_imageView)
        val dotsLayout: ViewGroup? = view.findViewById(R.id.gallery_dots)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryViewHolder {
        val view = LayoutInflater.from(context).inflate(layoutResource, parent, false)
        val layoutParams = view.layoutParams
        layoutParams.width = if (widthPx > 0) widthPx else ViewGroup.LayoutParams.MATCH_PARENT
        if (heightPx > 0) layoutParams.height = heightPx
        view.layoutParams = layoutParams
        return GalleryViewHolder(view)
    }

    override fun getItemCount(): Int = images?.size ?: 0

    override fun onBindViewHolder(holder: GalleryViewHolder, position: Int) {
        val uri = images!![position]

        // Glide crops or fits according to the image view's scaleType in the layout.
        holder.imageView?.let { Glide.with(context).load(uri).into(it) }

        holder.dotsLayout?.let { dots ->
            dots.removeAllViews()
            // A single image needs no dots.
            if (itemCount > 1) {
                val size = dpToPx(8f)
                val margin = dpToPx(4f)
                val otherColor = ContextCompat.getColor(context, R.color.Gray_20)
                for (i in 0 until itemCount) {
                    val dot = View(context)
                    dot.background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(if (i == position) themeColor else otherColor)
                    }
                    val params = ViewGroup.MarginLayoutParams(size, size)
                    params.setMargins(margin, margin, margin, margin)
                    dots.addView(dot, params)
                }
            }
        }

        if (openFullScreen) {
            holder.itemView.setOnClickListener {
                GlobalUI.defaultVibrate(context)
                val intent = Intent(context, TodoFullScreenImageActivity::class.java)
                intent.putExtra("GALLERY_COLOR", themeColor)
                intent.putExtra("GALLERY_POSITION", holder.adapterPosition)
                intent.putStringArrayListExtra("GALLERY_URIS", images)
                context.startActivity(intent)
            }
        } else {
            holder.itemView.setOnClickListener(null)
        }
    }

    private fun dpToPx(dp: Float): Int =
        Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics))
}
