/*
 * Binds a list of EvvoniaNotification objects into rows inflated from list_item_notifications,
 * setting each row's title and description text and loading the same task_task drawable into every
 * row's image through Glide. The adapter reads the list by index on each bind and reports its
 * size, so it shows whatever the list holds at bind time. A caller that changes the list must
 * notify the adapter. Each bound row sends clicks to the adapter itself, whose handler only
 * triggers a vibration.
 */
package com.evvonia.nativeandroid.comp_notification_panel

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.models.EvvoniaNotification
import com.evvonia.nativeandroid.utils.GlobalUI

/**
 * [RecyclerView.Adapter] that displays a list of [EvvoniaNotification]s.
 */
class MyNotificationRecyclerViewAdapter(
    private val context: Context,
    private val mValues: List<EvvoniaNotification>
) : RecyclerView.Adapter<MyNotificationRecyclerViewAdapter.ViewHolder>(), View.OnClickListener {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed so
        // the row gets its layout params.
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_notifications, parent, false)
        return ViewHolder(view)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val notification = mValues[position]
        holder.mView.setOnClickListener(this)
        holder.mItem = notification
        holder.mTitleView.text = notification.title
        holder.mDescriptionView.text = notification.description
        Glide.with(context).asDrawable().load(R.drawable.task_task).into(holder.mImageView)

    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mView: ViewGroup = itemView.findViewById(R.id.notificationView)
        val mImageView: ImageView = itemView.findViewById(R.id.notification_imageView)
        val mTitleView: TextView = itemView.findViewById(R.id.notification_message)
        val mDescriptionView: TextView = itemView.findViewById(R.id.notification_details)
        var mItem: EvvoniaNotification? = null
    }

    override fun onClick(view: View?) {
        GlobalUI.defaultVibrate(context)
    }
}
