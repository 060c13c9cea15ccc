/*
 * Runs the app's launch screen and decides where the user goes next. It plays the splash
 * animations and fetches remote config. It then either rebuilds the local country, job title and
 * language tables from raw JSON resources, or tries to restore the previous session and otherwise
 * falls back to the login screen. All decisions read and write shared state in myPrefs: stored
 * versions, credentials, the session timestamp and login counts. Every path ends in
 * sendToLoginScreen or in starting LandingPageActivity, and each of these finishes this activity.
 */
package com.evvonia.nativeandroid

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.evvonia.nativeandroid.activities_on_boarding.OnBoardingActivity
import com.evvonia.nativeandroid.api.EvvoniaApiTags
import com.evvonia.nativeandroid.api.RetrofitController
import com.evvonia.nativeandroid.api.RetrofitInterfaces
import com.evvonia.nativeandroid.database.AppDatabase
import com.evvonia.nativeandroid.database.dbo.CountryDBO
import com.evvonia.nativeandroid.database.dbo.JobTitleDBO
import com.evvonia.nativeandroid.database.dbo.LanguageDBO
import com.evvonia.nativeandroid.misc_activities.ManagedDevicePopUpActivity
import com.evvonia.nativeandroid.models.AndroidVersion
import com.evvonia.nativeandroid.models.LoginObject
import com.evvonia.nativeandroid.models.Session
import com.evvonia.nativeandroid.utils.AppInstance
import com.evvonia.nativeandroid.utils.DataHandler
import com.evvonia.nativeandroid.utils.EvvoniaConfig
import com.evvonia.nativeandroid.utils.GlobalUI
import com.evvonia.nativeandroid.utils.LOGGER
import com.evvonia.nativeandroid.utils.LocaleSettings
import com.evvonia.nativeandroid.utils.NetworkStatus
import com.evvonia.nativeandroid.utils.myPrefs
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Calendar
import java.util.Locale

class SplashActivity : AppCompatActivity() {

    /**
     * Counts DatabaseUpdate runs across every new task instance, because each retry creates a
     * fresh DatabaseUpdate and cannot keep its own count.
     */
    private var databaseAttempt = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        startSplashAnimation()
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // The listener runs whether or not the fetch succeeds. A successful fetch is activated
        // before the listener runs; on failure the reads below fall back to the values already
        // active on the device. The 3600 is the cache expiry in seconds.
        mFirebaseRemoteConfig.fetch(EvvoniaConfig.REMOTE_CONFIG_EXPIRATION).onSuccessTask { mFirebaseRemoteConfig.activate() }.addOnCompleteListener {
            val version = mFirebaseRemoteConfig.getLong("config_version")
            var reloadDatabase = false
            // The reload flag is only honoured once per new config_version. For example, a stored
            // version of 3 and a remote version of 4 stores 4 and reads the flag; on the next
            // launch 4 is not greater than 4, so the flag is ignored.
            if (version > myPrefs.remoteConfigVersion) {
                myPrefs.remoteConfigVersion = version
                reloadDatabase =
                    mFirebaseRemoteConfig.getBoolean("config_reloadLocalDatabase")
            }
            // A databaseVersion below 2 means the tables have never been built successfully,
            // because only a fully successful DatabaseUpdate sets it to 2. A rebuild always ends
            // at the login screen and skips checkConfig.
            if (myPrefs.databaseVersion < 2 || reloadDatabase) {
                val refreshData = DatabaseUpdate()
                refreshData.execute()
            } else {
                if (NetworkStatus.isConnected(this)) {
                    checkConfig()
                } else {
                    // With no connection there is no session restore; after a 1500 ms delay the
                    // user is sent to the login screen.
                    Handler(Looper.getMainLooper()).postDelayed({
                        sendToLoginScreen()
                    }, 1500)
                }
            }
        }
    }

    private fun checkConfig() {
        val mAndroidAppService = RetrofitController.getRetrofit(applicationContext, EvvoniaApiTags.GET_ANDROID_VERSIONS)
            .create(RetrofitInterfaces::class.java)
        // The response body is not read here. Success and failure both move on to
        // handleConfigResults, which decides only from values already stored in myPrefs.
        mAndroidAppService.getCurrentMobileReleaseVersion("android", 1, "version_code DESC")
            .enqueue(object : Callback<HashMap<String, Any>?> {
                override fun onFailure(call: Call<HashMap<String, Any>?>, t: Throwable) {
                    handleConfigResults()
                }

                override fun onResponse(
                    call: Call<HashMap<String, Any>?>,
                    response: Response<HashMap<String, Any>?>
                ) {
                    handleConfigResults()
                }
            })
    }

    private fun handleConfigResults() {
        // Restoring the session needs a personal device, a stored authenticated flag, and a last
        // activity time (userTTL, compared as milliseconds) younger than devSessionTimeout. For
        // example, a stamp 10 minutes old against a 30 minute timeout passes.
        if (myPrefs.deviceIsPersonal && myPrefs.userAuthenticated && (Calendar.getInstance().timeInMillis - myPrefs.userTTL) < myPrefs.devSessionTimeout) {
            if (myPrefs.updateConfig.isNotBlank()) {
                val version = Gson().fromJson(myPrefs.updateConfig, AndroidVersion::class.java)
                // updateConfig holds a stored AndroidVersion as JSON. An installed versionCode of
                // 43 against a stored 42, or any critical priority, goes to the login screen. An
                // installed 40 against a normal 42 restores the session.
                if (myPrefs.versionCode > version.versionCode || version.priority_level == AndroidVersion.PRIORITY_CRITICAL) {
                    sendToLoginScreen()
                }else{
                    logUserBackIn()
                }
            }else{
                logUserBackIn()
            }
        } else {
            sendToLoginScreen()
        }
    }

    private fun logUserBackIn() {
        val localUsername = myPrefs.userAuthUsername
        val localToken = myPrefs.userAuthToken
        // This object is the one later passed to session.completeUser on success; the request
        // itself sends a separately built LoginObject with the same username and stored token.
        val mloginObject = LoginObject(
            applicationContext,
            localUsername,
            localToken,
            true
        )
        val mAndroidAppService = RetrofitController.getContextRetrofit(applicationContext, EvvoniaApiTags.POST_LOGIN_GATEWAY)
            .create(RetrofitInterfaces::class.java)
        mAndroidAppService.loginGateway(
            LoginObject(applicationContext, localUsername, myPrefs.userAuthToken, true)
        ).enqueue(object : Callback<HashMap<String, Any>?> {
            override fun onFailure(call: Call<HashMap<String, Any>?>, t: Throwable) {
                LOGGER.fabricLoginEvent("RESTORE", false, localUsername)
                sendToLoginScreen()
            }

            override fun onResponse(
                call: Call<HashMap<String, Any>?>,
                response: Response<HashMap<String, Any>?>
            ) {
                // Any path that does not reach the landing page sets this flag. That covers a
                // non-200 code, a null body, an ERROR key, a missing session, or a device_id of
                // "false", and each of these clears credentials through sendToLoginScreen.
                var failLogin = false
                val code = response.code()
                val app = application as AppInstance
                when (code) {
                    200 -> {
                        // Counted on every 200 response, before the body is checked, so a 200 that
                        // later fails still raises the count used for the managed device popup.
                        myPrefs.loginCount += 1
                        val resultObject = response.body()
                        if (resultObject != null && !resultObject.containsKey("ERROR")) {
                            // Successful response
                            if (resultObject.containsKey("session")) {
                                GlobalUI.defaultVibrate(applicationContext)
                                val session = resultObject["session"] as Session
                                val deviceId: String = resultObject["device_id"] as String
                                session.completeUser(mloginObject)
                                app.session = session
                                // The device_id check is case-insensitive, so "FALSE" or "False"
                                // also fail the login. Any other value is stored below as an Int.
                                if (deviceId.lowercase(Locale.ROOT) != "false") {
                                    myPrefs.userAuthenticated = true
                                    myPrefs.userAuthUsername = session.userName
                                    myPrefs.userAuthToken = session.password!!
                                    // The fingerprint token is only refreshed when fingerprint
                                    // login is enabled for this same user id, so another user's
                                    // enrolment is left untouched.
                                    if (myPrefs.fingerprintEnabled && (myPrefs.fingerprintId == session.userId.toString())) {
                                        myPrefs.fingerprintToken = session.password!!
                                    }
                                    if (!myPrefs.deviceOwnershipSet) {
                                        myPrefs.deviceOwnershipSet = true
                                    }
                                    myPrefs.deviceId = deviceId.toInt()
                                    val shortCutId = intent.getIntExtra("SHORTCUT_INTENT", 0)
                                    val intentLandingPage =
                                        Intent(this@SplashActivity, LandingPageActivity::class.java)
                                    intentLandingPage.putExtra("SHORTCUT_INTENT", shortCutId)
                                    // CLEAR_TASK with NEW_TASK makes the landing page the root of
                                    // a fresh task. startActivities stacks the remaining intents
                                    // above it in list order, so the last one added is shown
                                    // first.
                                    intentLandingPage.flags =
                                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    val intentChain = ArrayList<Intent>()
                                    intentChain.add(intentLandingPage)
                                    if (session.showOnBoarding) {
                                        intentChain.add(Intent(this@SplashActivity, OnBoardingActivity::class.java))
                                    }
                                    // Only when the counter equals exactly 2 after this login does
                                    // the managed device popup join the chain. Later logins skip
                                    // it.
                                    if (myPrefs.loginCount == 2) {
                                        intentChain.add(Intent(this@SplashActivity, ManagedDevicePopUpActivity::class.java))
                                    }
                                    startActivities(intentChain.toTypedArray())
                                    finish()
                                    overridePendingTransition(R.animator.fade_enter, R.animator.fade_exit)
                                } else {
                                    failLogin = true
                                }
                            } else {
                                failLogin = true
                            }
                        } else {
                            failLogin = true
                        }
                    }
                    else -> {
                        failLogin = true
                    }
                }
                if (failLogin) {
                    sendToLoginScreen()
                }
            }
        })
    }

    /**
     * The fade animator gets its target view, an 800 ms duration and a 1f to 0f range here. It is
     * only started once the Lottie asset composition has loaded.
     */
    private fun startSplashAnimation() {
        val fadeObjectAnimator = ObjectAnimator()
        fadeObjectAnimator.setTarget(findViewById<ImageView>(R.id.fader_imageView))
        fadeObjectAnimator.duration = 800
        fadeObjectAnimator.setFloatValues(1f, 0f)
        LottieCompositionFactory.fromAsset(this,"lottie_animation.json").addListener {
            if (it != null) {
                val logo_lottie = findViewById<LottieAnimationView>(R.id.logo_lottie)
                logo_lottie.playAnimation()
                // Setting the height to the view's current width makes the logo view square before
                // layout is requested again.
                logo_lottie.layoutParams.height = logo_lottie.width
                logo_lottie.requestLayout()
                fadeObjectAnimator.start()
                findViewById<LottieAnimationView>(R.id.lottie_animation).setComposition(it)
                findViewById<LottieAnimationView>(R.id.lottie_animation).enableMergePathsForKitKatAndAbove(true)
                findViewById<LottieAnimationView>(R.id.lottie_animation).playAnimation()
            }
        }
    }

    /**
     * Rebuilds the three lookup tables off the main thread. The boolean result feeds
     * onPostExecute, which retries, gives up, or records databaseVersion.
     */
    inner class DatabaseUpdate : AsyncTask<Void, Void, Boolean>() {
        private var success = false

        override fun onPreExecute() {
            // With five as the limit in onPostExecute, this allows five runs in total. After the
            // fifth failure, databaseAttempt is 5 and the toast path is taken.
            databaseAttempt++
            super.onPreExecute()
        }

        override fun doInBackground(vararg voids: Void?): Boolean {
            // Clears the authenticated flag before rebuilding, so handleConfigResults cannot
            // restore a session on a later launch until the user logs in again.
            myPrefs.userAuthenticated = false
            val appDatabase = AppDatabase.getAppDatabase(applicationContext)
            // All three tables are attempted in sequence even if an earlier one fails, and each
            // logs its own error. The task only reports success when all three return true.
            val countryTask = updateCountryDb(appDatabase)
            val jobTitleTask = updateJobTitleDb(appDatabase)
            val languageTask = updateLanguagesDb(appDatabase)
            appDatabase.close()
            return countryTask && jobTitleTask && languageTask
        }

        /**
         * Reads the whole raw JSON array into memory, maps each element to a CountryDBO, and
         * inserts the list in one call. Any parse or insert exception returns false after
         * reporting to Crashlytics.
         */
        private fun updateCountryDb(appDatabase: AppDatabase): Boolean{
            val countryList = arrayListOf<CountryDBO>()
            val stringBuilder = StringBuilder()
            var inputStream: InputStream? = null
            try {
                inputStream = applicationContext.resources.openRawResource(R.raw.evvonia_countries)
                val bufferedReader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                var line = bufferedReader.readLine()
                while (line != null) {
                    stringBuilder.append(line)
                    line = bufferedReader.readLine()
                }
                val jsonArray = JSONArray(stringBuilder.toString())
                val size = jsonArray.length()
                for (x in 0 until size) {
                    val jsonObject = jsonArray.getJSONObject(x)
                    val iso_country_code = jsonObject.getString("iso_country_code")
                    var calling_code = jsonObject.getString("phone_calling_code")
                    // A JSON null read with getString arrives as the text "null", so it is
                    // blanked. Non-empty codes get a plus sign, so "1" becomes "+1", while "null"
                    // stays "".
                    if (calling_code == "null") {
                        calling_code = ""
                    }
                    if (calling_code != "") {
                        calling_code = "+$calling_code"
                    }
                    countryList.add(CountryDBO(
                        jsonObject.getInt("id"),
                        jsonObject.getString("name"),
                        jsonObject.getInt("active"),
                        iso_country_code,
                        jsonObject.getString("country_code"),
                        jsonObject.getString("un_country_code"),
                        calling_code,
                        jsonObject.getString("locale"),
                        jsonObject.getString("currency_code"),
                        "country_${iso_country_code.lowercase()}"
                    ))
                }
                appDatabase.countryDao().insertAll(countryList)
                success = true
            } catch (e: Exception) {
                e.message?.let { LOGGER.logError("SPLASH", it) }
                FirebaseCrashlytics.getInstance().recordException(e)
                FirebaseCrashlytics.getInstance().setCustomKey(
                    "DEVICE_INFO",
                    DataHandler.getInfo(applicationContext)
                )
                LOGGER.fabricSetFatalEvent(
                    "CountryDB",
                    myPrefs.lastUser,
                    applicationContext
                )
                success = false
            } finally {
                inputStream?.close()
            }
            return  success
        }

        /**
         * Same read-parse-insert pattern as the country table, using the job titles resource.
         * Failures are reported under the JobTitleDB tag.
         */
        private fun updateJobTitleDb(appDatabase: AppDatabase): Boolean {
            val jobTitleList = arrayListOf<JobTitleDBO>()
            val stringBuilder = StringBuilder()
            var inputStream: InputStream? = null
            try{
                inputStream = applicationContext.resources.openRawResource(R.raw.evvonia_job_titles)
                val bufferedReader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                var line: String? = bufferedReader.readLine()
                while (line != null) {
                    stringBuilder.append(line)
                    line = bufferedReader.readLine()
                }
                val jsonArray = JSONArray(stringBuilder.toString())
                val size = jsonArray.length()
                val names = (0 until size).map{jsonArray.getJSONObject(it)}
                names.forEach {
                    jobTitleList.add(JobTitleDBO(
                        it.getInt("id"),
                        "JOBTITLE_${it.getString("name").replace(" ", "_").replace("/", "_")}",
                        it.getInt("department_id"),
                        it.getInt("position"),
                        it.getInt("access_level")
                    ))
                }
                appDatabase.jobTitleDao().insertAll(jobTitleList)
                success = true
            }catch (e: Exception){
                e.message?.let { LOGGER.logError("SPLASH", it) }
                FirebaseCrashlytics.getInstance().recordException(e)
                FirebaseCrashlytics.getInstance()
                    .setCustomKey("DEVICE_INFO", DataHandler.getInfo(applicationContext))
                LOGGER.fabricSetFatalEvent("JobTitleDB", myPrefs.lastUser, applicationContext)
                success = false
            } finally {
                inputStream?.close()
            }
            return success
        }

        /**
         * Same read-parse-insert pattern for languages. It also derives the country this language
         * is the default for, and pauses 500 ms after the insert before reporting success.
         */
        private fun updateLanguagesDb(appDatabase: AppDatabase): Boolean {
            val languageList = arrayListOf<LanguageDBO>()
            val stringBuilder = StringBuilder()
            var inputStream: InputStream? = null
            try {
                inputStream = applicationContext.resources.openRawResource(R.raw.evvonia_languages)
                val bufferedReader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                var line: String? = bufferedReader.readLine()
                while (line != null) {
                    stringBuilder.append(line)
                    line = bufferedReader.readLine()
                }
                val jsonArray = JSONArray(stringBuilder.toString())
                val size = jsonArray.length()
                for (x in 0 until size) {
                    val jsonObject = jsonArray.getJSONObject(x)
                    val locale = jsonObject.getString("locale")
                    val displayLanguage = jsonObject.getString("code_google")
                    val localeSplit = locale.split("_")
                    val displayLanguageSplit = displayLanguage.split("-")
                    var defaultLanguageForCountry = ""
                    // The language part of locale (split on "_") must match that of code_google
                    // (split on "-"). For example, "pt_BR" with "pt-BR" gives "country_br", while
                    // "he_IL" with "iw" leaves the field empty.
                    if (displayLanguageSplit.first() == localeSplit.first()) {
                        defaultLanguageForCountry = "country_${localeSplit.last().lowercase(Locale.US)}"
                    }
                    languageList.add(LanguageDBO(
                        jsonObject.getInt("id"),
                        displayLanguage,
                        jsonObject.getString("name"),
                        locale,
                        jsonObject.getInt("translated"),
                        jsonObject.getString("translated_name"),
                        defaultLanguageForCountry))
                }
                appDatabase.languageDao().insertAll(languageList)
                Thread.sleep(500)
                success = true
            } catch (e: Exception) {
                e.message?.let { LOGGER.logError("SPLASH", it) }
                FirebaseCrashlytics.getInstance().recordException(e)
                FirebaseCrashlytics.getInstance().setCustomKey("DEVICE_INFO", DataHandler.getInfo(applicationContext))
                LOGGER.fabricSetFatalEvent("LanguageDB", myPrefs.lastUser, applicationContext)
                success = false
            } finally {
                inputStream?.close()
            }
            return success
        }

        override fun onPostExecute(result: Boolean) { //used to update the graphical interface. Must only contain statement executed on the main thread.
            super.onPostExecute(result)
            if(!result){
                // Each retry starts a new task whose onPreExecute raises the shared counter. Only
                // a successful run sets databaseVersion to 2, which stops the rebuild on later
                // launches.
                if(databaseAttempt < 5) {
                    DatabaseUpdate().execute()
                }else{
                    Toast.makeText(
                        applicationContext,
                        "Oops, there was an issue initializing the app.",
                        Toast.LENGTH_LONG
                    ).show()
                    sendToLoginScreen()
                }
            }else{
                myPrefs.databaseVersion = 2
                sendToLoginScreen()
            }
        }
    }

     /**
      * Clears the stored credentials and resets the app language to the saved original device
      * locale, defaulting to "en". It then opens LoginActivity, passing on the SHORTCUT_INTENT and
      * SESSION extras this activity was started with.
      */
     fun sendToLoginScreen() {
        myPrefs.userAuthenticated = false
        myPrefs.userAuthToken = ""
        myPrefs.userAuthUsername = ""
        val defaultLocale =
            myPrefs.devicePreferences.getString("DEVICE_ORIGINAL_LOCALE_SP_KEY", "en") ?: "en"
        LocaleSettings.changeLanguage(this, defaultLocale)
        val mainIntent = Intent(this, LoginActivity::class.java)
        mainIntent.putExtra("SHORTCUT_INTENT", intent.getIntExtra("SHORTCUT_INTENT", 0))
        mainIntent.putExtra("SESSION", intent.getBooleanExtra("SESSION", false))
        startActivity(mainIntent)
        overridePendingTransition(R.animator.fade_enter, R.animator.fade_exit)
        finish()
    }
}
