/*
 * Fills one property row with a circular brand image loaded through Glide and the property name.
 * It hides the divider below the last row. create inflates the row, and bind, when given a
 * non-null Property, sets all three views.
 */
package com.evvonia.nativeandroid.view_holders

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.models.Property

class PropertyViewHolder(root: LinearLayout) : RecyclerView.ViewHolder(root) {

    companion object {
        fun create(parent: ViewGroup): PropertyViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_icon_image_with_divider, parent, false) as LinearLayout
            return PropertyViewHolder(view)
        }
    }

    val layout: LinearLayout = root.findViewById<LinearLayout>(R.id.layout)
    /**
     * The context is captured once from the row and used for every Glide request this holder
     * makes.
     */
    private val context: Context = root.context
    private var avatarView = root.findViewById<ImageView>(R.id.avatar_imageView)
    private val textView = root.findViewById<TextView>(R.id.details_textView)
    private val divider = root.findViewById<View>(R.id.divider)

    /**
     * The last flag comes from the caller and only controls the divider. A null property leaves
     * the row's earlier content in place.
     */
    fun bind(property: Property?, last: Boolean) {
        if (property != null) {
            // A circular placeholder shows until the load finishes, and the loaded image is
            // cropped to a circle to match it.
            val options = RequestOptions.placeholderOf(R.drawable.custom_placeholder_circle)
                .apply(RequestOptions.circleCropTransform())
            Glide.with(context)
                .asDrawable()
                .apply(options)
                .transition(DrawableTransitionOptions.withCrossFade())
                .load(Uri.parse(property.brandImageUrl))
                .into(avatarView)
            textView.text = property.propertyName
            // Every row except the last shows a divider, so the list has no trailing line.
            divider.visibility = if (last) View.GONE else View.VISIBLE
        }
    }

}
