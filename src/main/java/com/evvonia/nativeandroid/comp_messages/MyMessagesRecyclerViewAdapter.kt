/*
 * Binds each MessageItem in the given list to a row inflated from list_item_messages. One click
 * handler, this adapter, is shared by every row. The ViewHolder finds the row's child views once,
 * when it is created. Clicks only trigger a vibration through the constructor's context.
 */
package com.evvonia.nativeandroid.comp_messages

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.utils.GlobalUI

/**
 * [RecyclerView.Adapter] that can display a [MessageDummy.MessageItem].
 */
class MyMessagesRecyclerViewAdapter(
        private val context: Context,
        private val mValues: List<MessageDummy.MessageItem>) : RecyclerView.Adapter<MyMessagesRecyclerViewAdapter.ViewHolder>(), View.OnClickListener {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_messages, parent, false))

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.mView.setOnClickListener(this)
        // The holder keeps the bound item, replaced on each rebind as rows are recycled; the
        // description text is the same for every row.
        holder.mItem = mValues[position]

        holder.mDescriptionView.text = "Sweat irrigator, cesar romero charming villain sterling pit fighter ian rush, pit fighter facial accessory charming villain sweat irrigator, sterling jimi hendrix ian rush cesar romero jolly good show"
    }

    override fun getItemCount(): Int = mValues.size

    override fun onClick(v: View?) {
        context.let { GlobalUI.defaultVibrate(it) }
    }

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        /**
         * This mView is the inner LinearLayout with id messageView, which shadows the constructor
         * parameter; it is the view that gets the click listener.
         */
        val mView: ViewGroup = mView.findViewById<LinearLayout>(R.id.messageView)
        val mImageView: ImageView = mView.findViewById(R.id.message_imageView)
        val mTitleView: TextView = mView.findViewById(R.id.message_title)
        val mDescriptionView: TextView = mView.findViewById(R.id.message_description)

        var mItem: MessageDummy.MessageItem? = null
    }
}
