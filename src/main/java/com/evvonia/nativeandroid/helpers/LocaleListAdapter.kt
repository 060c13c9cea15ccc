/*
 * Shows the supported languages as a clickable list and, when one is tapped, sends the choice to
 * the server and applies it locally. Construction loads the languages from the Room database on a
 * background thread, finds the row matching the session's preferred language, and then builds the
 * list on the UI thread. A tap locks the list, shows a spinner on that row and enqueues a Retrofit
 * call. Success updates the session, switches the app locale and finishes the activity with
 * RESULT_OK. Any failure goes through onApiResponseFail, which unlocks the list and restores the
 * previous check mark.
 */
package com.evvonia.nativeandroid.helpers

import android.app.Activity
import android.content.Context
import android.graphics.drawable.AnimatedVectorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.evvonia.nativeandroid.R
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.api.RetrofitInterfaces
import com.evvonia.nativeandroid.database.AppDatabase
import com.evvonia.nativeandroid.database.dbo.LanguageDBO
import com.evvonia.nativeandroid.utils.AppInstance
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.LocaleSettings
import com.evvonia.nativeandroid.utils.EvvoniaConfig

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LocaleListAdapter(private val context: Context, private var listView: ListView?): AdapterView.OnItemClickListener {

    var call: Call<Void>? = null
    /**
     * The context must be an Activity, or this cast throws. The activity is later used to run UI
     * work, find the snackbar layout and finish the screen.
     */
    private val activity = context as Activity
    private var supportedLanguages: ArrayList<LanguageDBO> = ArrayList()
    private var currentLocaleIndex = 0
    private val appInstance = activity.application as AppInstance
    /**
     * Read once from the session, which must already exist at construction. It is overwritten with
     * the tapped language before the request is sent.
     */
    private var selectedLanguage: LanguageDBO? = appInstance.session!!.preferredLangDbo
    private var selecting: View? = null
    private var selectedCheckView: ImageView? = null

    init {
        // Load the supported languages off the UI thread and find the current one
        val thread = Thread {
            val db = AppDatabase.getAppDatabase(context.applicationContext)
            supportedLanguages = db.languageDao().getAllSupported(EvvoniaConfig.SUPPORTED_TRANSLATION) as ArrayList<LanguageDBO>
            db.close()
            val indices = ArrayList<Int>()
            for (i in supportedLanguages.indices) {
                if(supportedLanguages[i].id == selectedLanguage!!.id) {
                    indices.add(i)
                }
            }
            // This leaves currentLocaleIndex at the last matching index. With no match it stays 0,
            // so the first row gets the check mark.
            for(i in indices) {
                currentLocaleIndex = i
            }
            // The adapter is attached only after loading finishes, and on the UI thread because
            // the ListView may only be touched there.
            activity.runOnUiThread { createListView() }
        }
        thread.start()
    }

    private fun createListView() {
        // Resource 0 is never inflated, because FlagAdapter overrides getView with its own layout.
        listView!!.adapter =
                FlagAdapter(
                        0,
                        supportedLanguages
                )

        listView!!.onItemClickListener = this
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
        GlobalUI.defaultVibrate(context)
        // Clicks stay off until onApiResponseFail restores the listener, so only one language
        // request runs from a tap at a time. On success the activity finishes instead.
        listView!!.onItemClickListener = null
        selecting = view
        selectedLanguage = supportedLanguages[i]
        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        selectedCheckView?.visibility = View.INVISIBLE
        val session = appInstance.session!!
        val postFields = HashMap<String, String>()
        postFields["username"] = session.userName
        postFields["token"] = session.token
        postFields["language_id"] = selectedLanguage!!.id.toString()

        // Cancelling an earlier pending call makes its onFailure run with isCanceled true, which
        // suppresses the error snackbar.
        call?.cancel()

        val apiService = RetrofitController.getRetrofit(context.applicationContext, EvvoniaApiTags.PUT_LANGUAGE)
                .create(RetrofitInterfaces::class.java)

        call = apiService.updateSessionLanguage(session.token, postFields)
        call!!.enqueue(object: Callback<Void> {
            override fun onFailure(call: Call<Void>?, t: Throwable?) {
                onApiResponseFail(call!!.isCanceled)
                LOGGER.fabricFailedApi("PUT_LANGUAGE", t?.message ?: "999", appInstance.session!!.userId)
            }

            override fun onResponse(call: Call<Void>?, response: Response<Void>?) {
                // Only HTTP 200 counts as success. Another 2xx code, such as 204, falls to the
                // error branch.
                if(response!!.isSuccessful && response.code() == 200) {
                    selecting!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                    selecting!!.findViewById<ImageView>(R.id.check_imageView).visibility = View.VISIBLE

                    val drawable = selecting!!.findViewById<ImageView>(R.id.check_imageView).drawable
                    (drawable as AnimatedVectorDrawable).start()
                    val refreshSession = appInstance.session!!
                    refreshSession.preferredLangDbo = selectedLanguage!!
                    refreshSession.refreshActivity = true
                    LocaleSettings.changeLanguage(context, selectedLanguage!!.codeGoogle!!)
                    // The success text is looked up through the context returned after the
                    // language change rather than the original one.
                    val contextLocale = LocaleSettings.getNewContext(context)
                    val successUpdatedAccount = contextLocale.getString(R.string.HC_SUCCESS_UPDATED_ACCOUNT)
                    GlobalUI.globalCustomToast(contextLocale, successUpdatedAccount, Toast.LENGTH_SHORT, R.drawable.ic_check_circle)
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                } else {
                    LOGGER.fabricFailedApi("PUT_LANGUAGE", response.code().toString(), appInstance.session!!.userId)
                    onApiResponseFail(false)
                }
            }
        })
    }

    /**
     * Handles network errors, cancellations and non-200 responses. It re-enables clicks, hides the
     * tapped row's spinner and brings back the check mark hidden on tap. It relies on selecting,
     * which onItemClick sets before any request.
     */
    fun onApiResponseFail(cancel: Boolean) {
        listView!!.onItemClickListener = this
        selecting!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
        selectedCheckView?.visibility = View.VISIBLE

        // A cancelled call has been replaced by a newer request, so no error is shown for it.
        if(!cancel) {
            val layout = activity.findViewById<RelativeLayout>(R.id.layout)
            val somethingWentWrong = context.getString(R.string.HC_OOPS_SOMETHING_WENT_WRONG)
            GlobalUI.customEvvoniaSnackBar(context, GlobalUI.COLOR_RED, layout, somethingWentWrong, null, true)
        }
    }

    private inner class FlagAdapter internal constructor(resource: Int, private val supportedLanguages: ArrayList<LanguageDBO>)
        : ArrayAdapter<LanguageDBO>(context, resource, supportedLanguages) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row may be reused, so the check mark visibility is set explicitly in both
            // branches below.
            val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_item_icon_description_check, parent, false)
            val lang = supportedLanguages[position]

            (row.findViewById<View>(R.id.icon_imageView) as ImageView).setImageResource(lang.getImageID(context))
            (row.findViewById<View>(R.id.item_textView) as TextView).text = lang.getDisplayName()

            if (currentLocaleIndex == position) {
                row.findViewById<ImageView>(R.id.check_imageView).visibility = View.VISIBLE
                // Keeps the checked row's image so onItemClick can hide it and onApiResponseFail
                // can show it again.
                selectedCheckView = row.findViewById(R.id.check_imageView)
            }
            else row.findViewById<ImageView>(R.id.check_imageView).visibility = View.INVISIBLE
            return row
        }
    }
}
