/*
 * Fills one directory list row with a headline, an optional detail line, a divider and a circular
 * avatar. For employee entries the detail is a string resource id derived from the employee's job
 * title. For other entries it is the entry's own details text, and the line is hidden when that
 * text is null or empty. The caller says whether the row is first, which hides the divider.
 */
package com.evvonia.nativeandroid.view_holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.models.Directory

class DirectoryViewHolder(root: LinearLayout) :
    RecyclerView.ViewHolder(root) {

    var root: LinearLayout
    val layout: LinearLayout
    private val headlineView: TextView
    private val detailView: TextView
    private val avatarImage: ImageView
    private val dividerView: View

    init {
        // The constructor parameter is also kept as a field, so later binds can read views and the
        // context from it.
        this.root = root
        layout = root.findViewById(R.id.layout)
        headlineView = this.root.findViewById(R.id.headline_textView)
        detailView = this.root.findViewById(R.id.details_textView)
        avatarImage = this.root.findViewById(R.id.avatar_imageView)
        dividerView = this.root.findViewById(R.id.divider_view)
    }

    /**
     * A null entry returns without changing any view, leaving the previous row's content in place.
     */
    fun bind(directoryEntry: Directory?, first: Boolean) {
        if (directoryEntry != null) {
            showEntry(directoryEntry, first)
        }
    }

    private fun showEntry(directoryEntry: Directory, first: Boolean) {
        headlineView.text = directoryEntry.headline

        // Visibility is reset first because a reused holder may have hidden the line for an
        // earlier entry with no details.
        detailView.visibility = View.VISIBLE
        // Employee entries require a non-null `employee`, or the `!!` throws. `getStringID`
        // returns a resource id that `getString` then resolves.
        if (directoryEntry.type == Directory.TYPE_EMPLOYEE) {
            detailView.text =
                root.context.getString(directoryEntry.employee!!.jobTitleDbo.getStringID(root.context))
        } else if (!directoryEntry.details.isNullOrEmpty()) {
            detailView.text = directoryEntry.details
        } else {
            detailView.visibility = View.GONE
        }

        // The first row hides its divider, and every other row shows it.
        dividerView.visibility = if (!first) View.VISIBLE else View.GONE

        // The request uses the root view's context. The placeholder shows until the image loads,
        // and the avatar is cropped to a circle.
        Glide.with(root.context)
            .asDrawable()
            .thumbnail(0.5f)
            .apply(RequestOptions.placeholderOf(R.drawable.custom_placeholder_circle))
            .apply(RequestOptions.circleCropTransform())
            .load(directoryEntry.image_url)
            .into(avatarImage)
    }

    companion object {

        fun create(parent: ViewGroup): DirectoryViewHolder {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_directory, parent, false)
            return DirectoryViewHolder(view as LinearLayout)
        }
    }
}
