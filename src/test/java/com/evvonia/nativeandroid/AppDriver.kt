package com.evvonia.nativeandroid

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvonia.nativeandroid.utils.myPrefs
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubkeystore.AndroidKeyStoreStandIn
import stubserver.PortalStubServer
import java.time.Duration

/**
 * Runs the app under Robolectric as a user would: against the stand-in portal server, following
 * the activities that the app itself starts.
 */
object Portal {
    val server: PortalStubServer by lazy { PortalStubServer.start(0) }
}

/** Points the app's endpoint settings at the stand-in server, as the developer options do. */
fun pointAppAtPortal() {
    AndroidKeyStoreStandIn.install()
    myPrefs.apiEndPoint = Portal.server.baseUrl()
    myPrefs.envEndPoint = "http://127.0.0.1:${Portal.server.port()}"
}

/** Runs the main looper, its clock advancing as it would, until [done] holds, for at most [seconds]. */
fun waitFor(seconds: Int = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/** The next activity the app asked to start, or null when it asks for none within [seconds]. */
fun nextStartedIntent(seconds: Int = 20): Intent? {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    var intent: Intent? = null
    try {
        waitFor(seconds) { intent = app.nextStartedActivity; intent != null }
    } catch (e: IllegalStateException) {
        return null
    }
    return intent
}

/** Creates, starts and resumes the activity that [intent] names. */
fun launch(intent: Intent): Activity {
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Follows the app's own navigation until it opens [type], and returns that screen. */
fun <T : Activity> followTo(type: Class<T>, seconds: Int = 30): T {
    val seen = mutableListOf<String>()
    while (true) {
        val intent = nextStartedIntent(seconds) ?: error("the app never opened ${type.simpleName}; it opened $seen")
        if (intent.component?.className == type.name) return type.cast(launch(intent))!!
        seen += intent.component?.shortClassName ?: intent.action.toString()
    }
}

/** The texts the screen shows, in layout order. */
fun shownTexts(view: View): List<String> {
    if (view.visibility != View.VISIBLE) return emptyList()
    val own = if (view is TextView && view.text.isNotBlank()) listOf(view.text.toString()) else emptyList()
    val children = if (view is ViewGroup) (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) } else emptyList()
    return own + children
}

/** Taps the shown row of [list] that holds [text] (its view [rowId]), and opens the screen it starts. */
fun tapRow(list: RecyclerView, text: String, rowId: Int): Activity {
    (0 until list.childCount).map { list.getChildAt(it) }.first { text in shownTexts(it) }.findViewById<View>(rowId).performClick()
    return launch(nextStartedIntent()!!)
}

/** Runs [block] on a worker thread, as Room requires of every query. */
fun <T> offMainThread(block: () -> T): T {
    var result: Result<T>? = null
    Thread { result = runCatching(block) }.apply { start(); join() }
    return result!!.getOrThrow()
}

/** Starts the app from its launcher activity and logs in on the login screen, as a user would. */
fun startAndLogIn(user: String, password: String): LoginActivity {
    pointAppAtPortal()
    Robolectric.buildActivity(SplashActivity::class.java).setup()
    val login = followTo(LoginActivity::class.java)
    login.findViewById<EditText>(R.id.evvoniaId_editText).setText(user)
    login.findViewById<EditText>(R.id.password_editText).setText(password)
    login.findViewById<Button>(R.id.login_button).performClick()
    return login
}

/** Logs in and picks [app] in the app switcher, with the developer's future-features option on. */
fun openApp(user: String, password: String, app: Int): LandingPageActivity {
    myPrefs.devFutureEnabled = true
    startAndLogIn(user, password)
    val landing = followTo(LandingPageActivity::class.java)
    landing.findViewById<View>(R.id.appMenu_imageButton).performClick()
    val switcher = nextStartedIntent()!!
    myPrefs.userSelectedApp = app
    shadowOf(landing).receiveResult(switcher, Activity.RESULT_OK, Intent())
    return landing
}
