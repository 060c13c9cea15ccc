/*
 * Runs a foreground service that uploads desk log entries queued in the local database, one user
 * at a time, and deletes each entry once the server answers 200. onStartCommand queues the user id
 * from the intent and registers a network callback. It then starts an upload run or shows a
 * pending notification. handlePendingLogs starts one worker thread per run. The worker drains each
 * user's entries, backing off between failures, and when no user is left it opens the landing page
 * and stops the service.
 */
package com.evvonia.nativeandroid.services

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.IBinder
import com.evvonia.nativeandroid.LandingPageActivity
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.api.RetrofitInterfaces
import com.evvonia.nativeandroid.database.dbo.PendingUploadDBO
import com.evvonia.nativeandroid.utils.DateHelper
import com.evvonia.nativeandroid.utils.IntentKeys
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.LoadingState
import com.evvonia.nativeandroid.utils.NetworkStatus
import com.evvonia.nativeandroid.utils.EvvoniaNotificationBuilder
import com.evvonia.nativeandroid.utils.ServiceStarter
import com.evvonia.nativeandroid.utils.myDB
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArraySet
import retrofit2.Response

class NewDeskLogService: Service() {

    /**
     * Counts failed uploads in a row and is reset by any 200. The wait grows as errorCount times
     * 2000 ms: 2, 4, 6, 8, then 10 s. The sixth failure in a row sets STATE_ERROR without waiting.
     */
    private var errorCount = 0
    private var networkCallBackListener: ConnectivityManager.NetworkCallback? = null
    /**
     * The network callback thread writes these two flags and the worker thread reads them in its
     * loop conditions, so a change shows up without taking the lock.
     */
    @Volatile private var isNetworkConnected = true
    @Volatile private var state = LoadingState.STATE_DEFAULT
    /**
     * A copy-on-write set lets onStartCommand add users while the worker reads them by index.
     * Duplicate ids collapse into one entry.
     */
    private val pendingUsers = CopyOnWriteArraySet<Int>()
    private val completedUsers = HashSet<Int>()
    private var mostRecentCal: Calendar = Calendar.getInstance()

    /**
     * The foreground notification is posted under DefaultServiceIndex. updateNotificationState
     * later replaces it by notifying under the same id.
     */
    override fun onCreate() {
        super.onCreate()

        //Called when the service first starts
        startForeground(EvvoniaNotificationBuilder.DefaultServiceIndex, EvvoniaNotificationBuilder.buildForegroundNotification(applicationContext, ServiceStarter.NEW_DESK_LOG, LoadingState.STATE_LOADING))
    }

    override fun onDestroy() {
        // Unregistering before super stops network changes from starting new runs on a destroyed
        // service.
        initNetworkCallback(register = false)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        LOGGER.logError("SERVICE", "STARTED")
        isNetworkConnected = NetworkStatus.isConnected(applicationContext)

        intent?.let {
            // A missing extra reads as 0 and is not queued. A start without a user still runs
            // whatever is already queued.
            it.getIntExtra(ServiceStarter.USER_ID_KEY, 0).let { user_id ->
                if (user_id != 0) {
                    pendingUsers.add(user_id)
                }
            }
        }

        // Registering again is ignored while a callback is held, so repeated starts share one
        // callback.
        initNetworkCallback(register = true)

        //Start the Threaded Service and Post ***(SHOULD HAVE NETWORK)
        if (isNetworkConnected) {
            handlePendingLogs()
        } else {
            updateNotificationState(LoadingState.STATE_PENDING)
        }

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Checking the state and setting STATE_LOADING happen under the service's monitor. Because of
     * this, onStartCommand and onAvailable cannot both start a worker. The worker's final block
     * takes the same monitor, and the reentrant lock lets it call this method again.
     */
    @Synchronized
    private fun handlePendingLogs() {

        if (pendingUsers.isEmpty()) {
            stopSelf()
            return
        }

        //Ensure that there is a network and I am not currently loading...
        if (isNetworkConnected && state != LoadingState.STATE_LOADING) {

            // STATE_LOADING is set before the thread starts, so calls that arrive meanwhile return
            // without starting a second worker.
            updateNotificationState(LoadingState.STATE_LOADING)

            Thread(Runnable {

                // The range is fixed at the size when the run starts. Users added later are
                // appended past it and are handled by the rerun at the end.
                for (i in 0 until pendingUsers.size) {
                    val nextUser = pendingUsers.elementAt(i)
                    var pendingPosts = myDB.pendingUploadDao().getPendingPostByUserIdAndType(nextUser, 1)

                    // Failed entries stay in the database, so the list is queried again after each
                    // pass. For example, if entry 2 of 3 fails once, the first pass deletes 1 and
                    // 3, and the second pass retries 2 alone.
                    do {
                        LOGGER.logInformation("SERVICE", "Log Size: ${pendingPosts.size}")
                        for (pendingLog in pendingPosts) {
                            handleResponses(pendingLog)
                        }
                        pendingPosts = myDB.pendingUploadDao().getPendingPostByUserIdAndType(nextUser, 1)

                    } while (pendingPosts.isNotEmpty() && isNetworkConnected && state != LoadingState.STATE_ERROR)

                    //Completed the User if removed and no more
                    if (pendingPosts.isEmpty()) {
                        // Only a user whose entries are all gone counts as done. A user whose run
                        // was broken off stays queued.
                        completedUsers.add(nextUser)
                    }

                    //Based On Network Status....
                    if (!isNetworkConnected || state == LoadingState.STATE_ERROR) {
                        break
                    }
                }

                // Completed users are removed after the loop, not inside it, because the loop
                // walks the set by index. This holds the lock that starts take, so users queued
                // while the run went on get a run of their own.
                synchronized(this@NewDeskLogService) {
                    pendingUsers.removeAll(completedUsers)
                    completedUsers.clear()

                    LOGGER.logInformation("SERVICE", "State Success: ${state != LoadingState.STATE_ERROR}")

                    // The state still reads STATE_LOADING only when no upload reached STATE_ERROR
                    // and onLost did not switch to STATE_PENDING. The reset below is needed
                    // because handlePendingLogs refuses to start while the state is STATE_LOADING.
                    if (pendingUsers.isNotEmpty() && isNetworkConnected && state == LoadingState.STATE_LOADING) {
                        // Users queued while this run went on get a run of their own.
                        state = LoadingState.STATE_DEFAULT
                        handlePendingLogs()
                    } else if (pendingUsers.isNotEmpty()) {
                        // STATE_PENDING leaves the rest for onAvailable to resume. STATE_ERROR
                        // means retries ran out while the network was up.
                        updateNotificationState(if (!isNetworkConnected) LoadingState.STATE_PENDING else LoadingState.STATE_ERROR)
                    } else {
                        //Have Completed User List
                        allServicesCompleted()
                    }
                }

            }).start()
        }
    }

    /**
     * Runs the call synchronously on the worker thread. It returns null when building or executing
     * the request throws, and handleResponses counts that as a failure.
     */
    private fun getLogSubmitResponse(pendingLog: PendingUploadDBO): Response<Void>? {
        var response: Response<Void>? = null
        try {
            val retrofitInterfaces = RetrofitController.getRetrofit(applicationContext, EvvoniaApiTags.POST_DESK_LOG_ENTRY).create(RetrofitInterfaces::class.java)
            val reqCall = retrofitInterfaces.postDeskLogEntry(
                apiKey = pendingLog.token,
                entry = pendingLog.postBody
            )
            response = reqCall.execute()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return response
    }

    private fun handleResponses(pendingLog: PendingUploadDBO) {
        val response = getLogSubmitResponse(pendingLog)

        if (response != null && response.isSuccessful) {
            val code = response.code()
            when (code) {
                200 -> {
                    LOGGER.logInformation("SERVICE", "SUCCESS POST")
                    errorCount = 0
                    val postBodyCal = Calendar.getInstance()
                    // The startdate value is cast to String, so every queued body must hold a
                    // string under that key. The parsed date becomes the latest upload compared in
                    // allServicesCompleted.
                    postBodyCal.time = DateHelper.getDateFromDateString(pendingLog.postBody["startdate"] as String)
                    mostRecentCal = postBodyCal
                    // Deleting the entry keeps it out of the next query in the do-while loop.
                    myDB.pendingUploadDao().deletePendingPost(pendingLog)
                }
                504 -> {
                    LOGGER.logInformation("SERVICE", "TIMEOUT")
                    Thread.sleep(2000)
                }
                else -> {
                    LOGGER.logInformation("SERVICE", "ERROR: ${response.code()}")
                    if (errorCount < 5) {
                        errorCount += 1
                        Thread.sleep((errorCount * 2000).toLong())
                    } else {
                        // STATE_ERROR ends both the do-while and the user loop, and the run
                        // finishes with the error notification.
                        state = LoadingState.STATE_ERROR
                    }
                }
            }
        } else {
            LOGGER.logInformation("SERVICE", "ELSE")
            if (errorCount < 5) {
                errorCount += 1
                Thread.sleep((errorCount * 2000).toLong())
            } else {
                state = LoadingState.STATE_ERROR
            }
        }
    }

    private fun updateNotificationState(newState: Int) {
        // onLost also calls this during a run. The STATE_PENDING it sets then keeps the worker
        // from starting a rerun.
        state = newState
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(EvvoniaNotificationBuilder.DefaultServiceIndex, EvvoniaNotificationBuilder.buildForegroundNotification(applicationContext, ServiceStarter.NEW_DESK_LOG, state))
    }

    /**
     * Opens the landing page with LOG_SUCCESS_DEFAULT_PAGE true when the last uploaded start date
     * is not after 23:59:59 today. An entry dated tomorrow at 09:00 compares greater and gives
     * false. If nothing was uploaded, mostRecentCal is still the service's creation time, which
     * gives true.
     */
    private fun allServicesCompleted() {
        //End of today, compared with the last uploaded start date
        val endOfTodayCal = Calendar.getInstance()
        endOfTodayCal.set(Calendar.HOUR_OF_DAY, 23)
        endOfTodayCal.set(Calendar.MINUTE, 59)
        endOfTodayCal.set(Calendar.SECOND, 59)

        val landingActivityIntent = Intent(applicationContext, LandingPageActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("LANDING_NEW_INTENT", IntentKeys.NEW_INTENT_LOG_CREATED)
            .putExtra("LOG_SUCCESS_DEFAULT_PAGE", mostRecentCal.compareTo(endOfTodayCal) <= 0)
        applicationContext.startActivity(landingActivityIntent)
        // Passing true removes the foreground notification along with leaving the foreground
        // state.
        stopForeground(true)
        stopSelf()
        onDestroy()
    }

    private fun initNetworkCallback(register: Boolean) {
        val connectivityManager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (register) {
            // The callback is built and registered once, until unregistering clears it.
            if (networkCallBackListener == null) {
                networkCallBackListener = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)
                        isNetworkConnected = NetworkStatus.isConnected(application)
                        LOGGER.logError("SERVICE", "NETWORK_CHANGE_AVAILABLE - connected: $isNetworkConnected")

                        if (isNetworkConnected) {
                            handlePendingLogs()
                        }
                    }

                    override fun onUnavailable() {
                        super.onUnavailable()
                        LOGGER.logError("SERVICE", "NETWORK_CHANGE_UNABLE")
                    }

                    override fun onLost(network: Network) {
                        super.onLost(network)
                        LOGGER.logError("SERVICE", "NETWORK_CHANGE_LOST")
                        isNetworkConnected = NetworkStatus.isConnected(application)
                        if (!isNetworkConnected) {
                            updateNotificationState(LoadingState.STATE_PENDING)
                        }
                    }
                }
                // The default-network callback also reports an already connected network at once.
                // The STATE_LOADING check in handlePendingLogs keeps that report from starting a
                // second worker.
                connectivityManager.registerDefaultNetworkCallback(networkCallBackListener!!)
            }
        } else {
            if (networkCallBackListener != null) {
                try {
                    // Any exception while unregistering is printed, and the finally block still
                    // clears the field so a later register builds a new callback.
                    connectivityManager.unregisterNetworkCallback(networkCallBackListener!!)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                } finally {
                    networkCallBackListener = null
                }
            }
        }
    }

}
