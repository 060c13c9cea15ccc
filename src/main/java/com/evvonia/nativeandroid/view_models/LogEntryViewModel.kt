package com.evvonia.nativeandroid.view_models

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.api.RetrofitInterfaces
import com.evvonia.nativeandroid.models.CommentEntry
import com.evvonia.nativeandroid.models.DeskLog
import com.evvonia.nativeandroid.utils.AppInstance
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.LoadingState
import com.evvonia.nativeandroid.utils.LocaleSettings
import com.evvonia.nativeandroid.utils.NetworkStatus
import java.util.Date
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds one desk log entry for LogEntryActivity and its two fragments, which share this instance
 * through the activity. It loads the entry, marks it read, and posts comments. Comments the server
 * has not accepted yet stay queued and are sent again, oldest first, when the network returns, the
 * screen resumes or the entry is refreshed.
 */
class LogEntryViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        const val TAG = "DESKLOG_ENTRY"
    }

    var logID = 0

    /**
     * The entry as JSON from the list row, shown until the full entry arrives.
     */
    var entryGSON: String? = null

    var deskLog = MutableLiveData<DeskLog>()

    var deskLogState = MutableLiveData<Int>()

    /**
     * Set, to the number of comments still queued, whenever a comment is added or changes state.
     */
    var commentNotifier = MutableLiveData<Int>()

    var toolbarExpanded = true

    var headLineText = ""

    /**
     * Set once the entry has been marked read on the server.
     */
    var updatedReadState = false

    /**
     * Set once a comment has been accepted by the server.
     */
    var updatedContent = false

    /**
     * Label of the comments tab, e.g. "Comments (3)"; no count without replies.
     */
    val commentDisplay: String
        get() {
            val count = deskLog.value?.replies?.size ?: 0
            return LocaleSettings.getNewContext(getApplication<Application>()).getString(R.string.HC_COMMENTS) +
                    if (count != 0) " ($count)" else ""
        }

    /**
     * Comments not yet accepted by the server, oldest first. They are also in deskLog's replies.
     */
    private val queuedComments = arrayListOf<CommentEntry>()

    /**
     * Only one comment is sent at a time, so they reach the server in order.
     */
    private var sendingComment = false

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        deskLogState.value = LoadingState.STATE_DEFAULT
    }

    /**
     * Shows the list row's copy on first load, then fetches the entry and marks it read.
     */
    fun refreshDeskLog() {
        val session = (getApplication<Application>() as AppInstance).session
        if (session == null) {
            deskLogState.value = LoadingState.STATE_ERROR
            return
        }

        if (deskLog.value == null) {
            entryGSON?.let { json ->
                try {
                    GsonBuilder().serializeNulls().create().fromJson(json, DeskLog::class.java)?.let { log ->
                        deskLog.value = log
                        deskLogState.value = LoadingState.STATE_SUCCESS
                    }
                } catch (e: JsonParseException) {
                    LOGGER.logError(TAG, e.message.toString())
                }
            }
        }

        deskLogState.value = LoadingState.STATE_LOADING

        RetrofitController.getRetrofit(getApplication<Application>(), EvvoniaApiTags.GET_DESK_LOG_ENTRY)
            .create(RetrofitInterfaces::class.java)
            .getDeskLogById(
                session.token,
                logID,
                "user_id,first_name,last_name,profile_img",
                "post_by,postdate,first_name,last_name,profile_img,reply",
                "user_id",
                session.selectedPropertyTimeZoneName
            )
            .enqueue(object : Callback<HashMap<String, Any>> {
                override fun onFailure(call: Call<HashMap<String, Any>>, t: Throwable) {
                    deskLogState.value = LoadingState.STATE_ERROR
                }

                override fun onResponse(
                    call: Call<HashMap<String, Any>>,
                    response: Response<HashMap<String, Any>>
                ) {
                    val log = response.body()?.get("log") as? DeskLog
                    if (response.isSuccessful && log != null) {
                        // Queued comments are not on the server yet, so they are added back at
                        // the end.
                        queuedComments.forEach { appendComment(log, it) }
                        log.read = log.read_by.contains(session.userId)
                        deskLog.value = log
                        deskLogState.value = LoadingState.STATE_SUCCESS
                        markAsRead(log)
                        isThereCommentsToSend()
                    } else {
                        response.body()?.let {
                            LOGGER.logError(TAG, it["ERROR"].toString())
                        }
                        deskLogState.value = LoadingState.STATE_ERROR
                    }
                }
            })
    }

    /**
     * Adds the comment to the entry's replies at once and queues it for sending. Blank text is
     * ignored.
     */
    fun addComment(text: String) {
        val session = (getApplication<Application>() as AppInstance).session ?: return
        val log = deskLog.value ?: return
        val commentText = text.trim()
        if (commentText.isEmpty()) return

        val comment = CommentEntry(
            session.userId,
            session.firstName,
            session.lastName,
            session.profileImageUrl,
            commentText,
            Date(),
            null,
            LoadingState.STATE_LOADING
        )
        appendComment(log, comment)
        queuedComments.add(comment)
        notifyComments()
        sendNextComment()
    }

    /**
     * Listens for the default network while the screen is resumed, and sends queued comments when
     * it becomes available. Registering twice keeps the one callback.
     */
    fun initNetworkCallback(register: Boolean) {
        val connectivityManager = getApplication<Application>()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (register) {
            if (networkCallback == null) {
                networkCallback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)
                        // Called on a system thread; the queue is only touched on the main thread.
                        mainHandler.post { isThereCommentsToSend() }
                    }
                }
                connectivityManager.registerDefaultNetworkCallback(networkCallback!!)
            }
        } else {
            networkCallback?.let {
                try {
                    connectivityManager.unregisterNetworkCallback(it)
                } catch (e: Exception) {
                    LOGGER.logError(TAG, e.message.toString())
                } finally {
                    networkCallback = null
                }
            }
        }
    }

    /**
     * True when comments are queued. They are sent if the device is online.
     */
    fun isThereCommentsToSend(): Boolean {
        if (queuedComments.isEmpty()) return false
        if (NetworkStatus.isConnected(getApplication<Application>())) {
            sendNextComment()
        }
        return true
    }

    override fun onCleared() {
        initNetworkCallback(false)
        super.onCleared()
    }

    private fun appendComment(log: DeskLog, comment: CommentEntry) {
        comment.previousEntryDate = log.replies.lastOrNull()?.post_date
        comment.listPosition = log.replies.size
        log.replies.add(comment)
    }

    /**
     * Posts the oldest queued comment. Offline, or on failure, every queued comment shows the
     * retry state until the next attempt.
     */
    private fun sendNextComment() {
        if (sendingComment) return
        val comment = queuedComments.firstOrNull() ?: return
        val session = (getApplication<Application>() as AppInstance).session ?: return
        val logId = deskLog.value?.id ?: logID

        if (!NetworkStatus.isConnected(getApplication<Application>())) {
            queuedComments.forEach { it.state = LoadingState.STATE_ERROR }
            notifyComments()
            return
        }

        sendingComment = true
        queuedComments.forEach { it.state = LoadingState.STATE_LOADING }
        notifyComments()

        val reply = hashMapOf<String, ArrayList<String?>?>(
            Pair("reply", arrayListOf<String?>(comment.comment))
        )

        RetrofitController.getRetrofit(getApplication<Application>(), EvvoniaApiTags.POST_DESK_LOG_REPLY)
            .create(RetrofitInterfaces::class.java)
            .postDeskLogReply(session.token, logId, reply)
            .enqueue(object : Callback<Void> {
                override fun onFailure(call: Call<Void>, t: Throwable) {
                    LOGGER.logError(TAG, "REPLY: " + t.message)
                    onCommentFailed()
                }

                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    if (response.isSuccessful) {
                        sendingComment = false
                        comment.state = LoadingState.STATE_DEFAULT
                        queuedComments.removeAll { it === comment }
                        updatedContent = true
                        notifyComments()
                        sendNextComment()
                    } else {
                        LOGGER.logError(TAG, "REPLY: " + response.code())
                        onCommentFailed()
                    }
                }
            })
    }

    private fun onCommentFailed() {
        sendingComment = false
        queuedComments.forEach { it.state = LoadingState.STATE_ERROR }
        notifyComments()
    }

    /**
     * Marks the entry read on the server unless the user already read it.
     */
    private fun markAsRead(log: DeskLog) {
        val session = (getApplication<Application>() as AppInstance).session ?: return
        if (log.read_by.contains(session.userId)) return

        RetrofitController.getRetrofit(getApplication<Application>(), EvvoniaApiTags.POST_DESK_LOG_READ)
            .create(RetrofitInterfaces::class.java)
            .postDeskLogAsRead(session.token, log.id)
            .enqueue(object : Callback<Void> {
                override fun onFailure(call: Call<Void>, t: Throwable) {
                    LOGGER.logError(TAG, "READ: " + t.message)
                }

                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    if (response.isSuccessful) {
                        log.read_by.add(session.userId)
                        log.read = true
                        updatedReadState = true
                    } else {
                        LOGGER.logError(TAG, "READ: " + response.code())
                    }
                }
            })
    }

    private fun notifyComments() {
        commentNotifier.value = queuedComments.size
    }
}
