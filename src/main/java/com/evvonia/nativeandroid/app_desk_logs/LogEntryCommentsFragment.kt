/*
 * Shows the replies of a desk log entry as a list inside a nested scroll view, using the
 * activity-scoped LogEntryViewModel that other screens of the same activity also read. The layout
 * manager and adapter are built in onCreateView and attached in onViewCreated; the view model is
 * fetched later, in onActivityCreated, and only then are observers added. A change to either the
 * log or the comment notifier runs updateComments, which refreshes the whole adapter, shows or
 * hides the empty-state background and scrolls to the bottom. The adapter holds no data of its own
 * and reads the replies from the view model's current log each time.
 */
package com.evvonia.nativeandroid.app_desk_logs

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.utils.lifecycleActivity
import com.evvonia.nativeandroid.view_holders.CommentViewHolder
import com.evvonia.nativeandroid.view_models.LogEntryViewModel

class LogEntryCommentsFragment : Fragment() {

    companion object {

        fun getInstance() : LogEntryCommentsFragment {
            return LogEntryCommentsFragment()
        }
    }

    /**
     * Comes from the activity's ViewModel store, so it is the same instance other fragments of
     * that activity get; the adapter reads it, so it must be set before the list binds.
     */
    private lateinit var viewModel: LogEntryViewModel
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var commentsAdapter : RecyclerView.Adapter<CommentViewHolder>

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(lifecycleActivity!!).get(LogEntryViewModel::class.java)
        viewModel.deskLog.observe(this, Observer {
            updateComments()
        })
        viewModel.commentNotifier.observe(this, Observer {
            updateComments()
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // context!! throws if the fragment is not attached; both objects are attached to the
        // RecyclerView in onViewCreated.
        linearLayoutManager = LinearLayoutManager(context!!)
        commentsAdapter = MyCommentAdapter()

        return inflater.inflate(R.layout.fragment_entry_comment_section, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RecyclerView>(R.id.comments_recyclerView).apply {
            layoutManager = linearLayoutManager
            this.isEnabled = false
            // With nested scrolling off, the outer NestedScrollView does all the scrolling while
            // the list sits inside it.
            this.isNestedScrollingEnabled = false
            adapter = commentsAdapter
        }


        // Runs on every layout change, not just the first, so each relayout schedules another
        // delayed scroll and focus request.
        view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->

            // After layout settles, scroll to the bottom and focus the comment input
            Handler().postDelayed({
                // Runs 500 ms after the layout change and then after the scroll view's next queued
                // message. Focus is requested only when the host is a LogEntryActivity; otherwise
                // the as? cast gives null and the block is skipped.
                view.findViewById<NestedScrollView>(R.id.nested_scrollView).post {
                    view.findViewById<NestedScrollView>(R.id.nested_scrollView)
                        .fullScroll(View.FOCUS_DOWN)
                    (lifecycleActivity as? LogEntryActivity)?.apply {
                        findViewById<EditText>(R.id.comment_editText)?.requestFocus()
                    }
                }
            }, 500)

        }
    }

    private fun updateComments() {
        // Observers are tied to the fragment, not its view, so a notification can arrive while no
        // view exists; the method then does nothing.
        val _view = view ?: return

        commentsAdapter.notifyDataSetChanged()

        viewModel.deskLog.value?.apply {

            // The text is only replaced for an inactive log with no replies; in every other case
            // the layout's own text is left.
            if (!active && replies.isEmpty()) {
                _view.findViewById<TextView>(R.id.comment_textView).apply {
                    text = _view.context.getString(R.string.HC_NO_COMMENTS)
                }
            }

            _view.findViewById<LinearLayout>(R.id.comment_background).apply {
                // For example, 0 replies makes the background VISIBLE and 3 replies makes it GONE.
                this.visibility = if (replies.isEmpty()) View.VISIBLE else View.GONE
            }

            _view.findViewById<NestedScrollView>(R.id.nested_scrollView).apply {
                // Posted so the scroll runs after the refreshed list has been laid out, and the
                // newest reply at the bottom is shown.
                this.post {
                    _view.findViewById<NestedScrollView>(R.id.nested_scrollView)
                        .fullScroll(View.FOCUS_DOWN)
                }
            }
        }
    }

    /**
     * An inner class, so it can read the fragment's viewModel; positions index directly into the
     * log's replies.
     */
    inner class MyCommentAdapter : RecyclerView.Adapter<CommentViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder {
            return CommentViewHolder.create(
                parent
            )
        }

        override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
            // !! assumes a log value is present whenever a row is bound.
            viewModel.deskLog.value!!.replies[position].apply {
                holder.bind(this)
            }
        }

        override fun getItemCount(): Int {
            return viewModel.deskLog.value!!.replies.size
        }
    }
}
