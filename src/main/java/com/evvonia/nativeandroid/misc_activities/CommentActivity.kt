/*
 * Displays comments handed in as a JSON list in the COMMENTS_REF extra, under a collapsing app bar
 * whose blank toolbar is as tall as the screen. onCreate inflates the layout, then onPostCreate
 * runs init, which decodes the list, attaches the adapter and wires the listeners. The inner
 * adapter reads the activity's shared comments field directly. Back, whether the system key or the
 * back button, expands the app bar, and the offset listener then closes the screen with a custom
 * transition.
 */
package com.evvonia.nativeandroid.misc_activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.models.CommentEntry
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.view_holders.CommentViewHolder
import com.evvonia.nativeandroid.views.EvvoniaActivity

import kotlinx.android.synthetic.main.activity_comment.*

class CommentActivity : EvvoniaActivity() {
    // Built in init and reads rows straight from the comments field, so that field must hold the
    // decoded list before the view is laid out.
    private lateinit var commentsAdapter: RecyclerView.Adapter<CommentViewHolder>
    private lateinit var linearLayoutManager: LinearLayoutManager

    // Starts empty and is replaced in init by the list decoded from the COMMENTS_REF extra.
    private var comments = ArrayList<CommentEntry>()

    companion object {
        const val COMMENTS_REF = "COMMENTS_REF"
        const val COMMENT_TYPE = "COMMENT_TYPE"
        const val TYPE_DESKLOG = "TYPE_DESKLOG"
    }

    // init runs here, after onCreate has set the content view, so the synthetic view references it
    // uses already resolve.
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)
    }

    // Does not finish directly: it animates the app bar open, and the offset listener finishes
    // once the offset climbs above -20, for example at -5.
    override fun onBackPressed() {
        blankScreen_layout.setExpanded(true, true)
    }

    @SuppressLint("SetTextI18n")
    private fun init() {
        // Sets the blank toolbar's height to the screen height from GlobalUI, so the expanded bar
        // covers the screen until the user collapses it.
        blankScreen_toolbar.layoutParams = blankScreen_toolbar.layoutParams.apply {
            height = GlobalUI.getScreenDimen(this@CommentActivity)[GlobalUI.HEIGHT] }

        // Closes the screen once the app bar is (nearly) fully expanded again
        blankScreen_layout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            if (verticalOffset > -20) {
                finish()
                overridePendingTransition(R.animator.refresh_enter, R.animator.refresh_exit)
            }
        })

        // serializeNulls only affects writing JSON; here Gson is used only to read.
        val gson = GsonBuilder().serializeNulls().create()
        // The TypeToken keeps the generic element type, so Gson builds CommentEntry objects
        // instead of plain maps.
        val commentsType = object : TypeToken<ArrayList<CommentEntry>>() {}.type

        comments = gson.fromJson(intent.getStringExtra(COMMENTS_REF), commentsType)

        linearLayoutManager = LinearLayoutManager(this@CommentActivity)

        commentsAdapter = MyCommentAdapter()

        comments_recyclerView.apply {
            layoutManager = linearLayoutManager
            isEnabled = false
            adapter = commentsAdapter
            // Starts at the last item, so the end of the list is visible first.
            scrollToPosition(comments.size -1)
        }

        back_imageButton.setOnClickListener {
            GlobalUI.defaultVibrate(this)
            onBackPressed()
        }

        send_imageButton.setOnClickListener {
            GlobalUI.defaultVibrate(this)
            val commentText = comment_editText.text.toString()
            addComment(commentText)
        }

        comment_editText.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Activates send only for non-blank text: "   " keeps it inactive, and " hi"
                // activates it.
                send_imageButton.isActivated = !comment_editText.text.isBlank()
            }

        })

        val elevationPixel = GlobalUI.getPixelsFromDp(4f)
        comments_recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(-1) is true while rows sit above the top edge; the toolbar
                // then gets a 4 dp elevation, or none at the very top.
                val canScroll = comments_recyclerView.canScrollVertically(-1)
                customToolbar_View.elevation = if (canScroll)
                    elevationPixel
                else
                    0f

                super.onScrolled(recyclerView, dx, dy)
            }
        })

        if (comments.isEmpty()) {
            comment_textView.text = getString(R.string.HC_NO_COMMENTS)
        }

        // With no comments the background panel stays visible and shows the HC_NO_COMMENTS text
        // set just above.
        comment_background.visibility = if (comments.isNotEmpty())
             View.GONE
        else
             View.VISIBLE

        comment_editText.requestFocus()

    }

    // An inner class, so it reads the activity's current comments list on every bind and count.
    inner class MyCommentAdapter : RecyclerView.Adapter<CommentViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder {
            return CommentViewHolder.create(parent)
        }

        override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
            holder.bind(comments[position])
        }

        override fun getItemCount(): Int {
            return comments.size
        }

    }

    private fun addComment(comment: String) {
        appInstance?.session

        // Clearing fires onTextChanged, which sees blank text and deactivates the send button.
        comment_editText.text.clear()
    }
}
