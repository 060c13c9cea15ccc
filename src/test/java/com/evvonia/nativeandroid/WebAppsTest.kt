/*
 * Checks the app's WebView screens by calling their WebViewClient and WebChromeClient callbacks
 * directly and reading what each WebView posted or loaded. `ShadowPostingWebView` replaces
 * Robolectric's WebView shadow for every view in this class, so `postUrl` keeps its URL and body
 * as text for the assertions. The long test follows one session in order: the home app's login
 * post, its file chooser, the new-task shortcut form and its submit, an endpoint page's links, an
 * external PDF, logout, and a logout link after background round trips. Two short tests check that
 * the external screen keeps scripts on after recreation and that a PDF's own query string reaches
 * the viewer intact.
 */
package com.evvonia.nativeandroid

import android.Manifest
import android.animation.AnimatorSet
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.platform.app.InstrumentationRegistry
import com.evvonia.nativeandroid.app_webview.EvvoniaFullWebViewActivity
import com.evvonia.nativeandroid.app_webview.ExternalWebViewActivity
import com.evvonia.nativeandroid.app_webview.MyWebViewFragment
import com.evvonia.nativeandroid.utils.AppInstance
import com.evvonia.nativeandroid.utils.myPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowPackageManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/** Keeps what the app posts into a WebView, as the device's WebView would send it. */
@Implements(WebView::class)
class ShadowPostingWebView : ShadowWebView() {
    /**
     * Only the latest post is kept, as URL and body joined by a newline. It stays null until the
     * app first calls `postUrl`.
     */
    var lastPost: String? = null

    /**
     * Robolectric routes `WebView.postUrl` here, so nothing is loaded. The body is read with
     * Kotlin's default UTF-8.
     */
    @Implementation
    protected fun postUrl(url: String, postData: ByteArray) {
        lastPost = url + "\n" + String(postData)
    }
}

/**
 * Listing the shadow here is what lets `web()` cast every WebView's shadow to
 * `ShadowPostingWebView`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPostingWebView::class])
class WebAppsTest {

    /**
     * Builds a GET request with a user gesture. Passing `mainFrame = false` marks it as a
     * subresource, such as an image or favicon, which is how the error checks below tell a failed
     * part from a failed page.
     */
    private fun go(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun web(view: WebView): ShadowPostingWebView = Shadow.extract(view)

    private fun screen(activity: Activity): ShadowActivity = Shadow.extract(activity)

    private val notFound = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_FILE_NOT_FOUND
        override fun getDescription(): CharSequence = "net::ERR_FILE_NOT_FOUND"
    }

    /**
     * Describes a file input that accepts images only, with capture off. `createIntent` returns an
     * empty intent, so the chooser the app starts is its own.
     */
    private val imagePick = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    /** The home app's web page fragment, once it has posted its login. */
    private fun homeFragment(landing: LandingPageActivity): MyWebViewFragment {
        // Walks every fragment depth-first, including nested child managers, since the web
        // fragment sits inside other fragments.
        fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
        // Only a fragment whose WebView has already posted counts as ready, and `first` then picks
        // the one with a live view.
        waitFor { landing.findViewById<WebView>(R.id.app_webView)?.let { web(it).lastPost } != null }
        return all(landing.supportFragmentManager).filterIsInstance<MyWebViewFragment>().first { it.view != null }
    }

    @Test
    fun homeAppFormShortcutEndpointLinksAndExternalPdf() {
        val landing = openApp("manager", "Manager1!", 28)
        val env = myPrefs.envEndPoint
        val staticPost = (landing.application as AppInstance).session!!.staticPostValue
        // the home app posts the login handler with the user's static post and the app id
        waitFor { landing.findViewById<WebView>(R.id.app_webView)?.let { web(it).lastPost } != null }
        val home = landing.findViewById<WebView>(R.id.app_webView)
        // The expected body is the session's static post value with "&app_id=28" appended,
        // matching the app id the test opened.
        assertEquals("$env/login_handler.php\n$staticPost&app_id=28", web(home).lastPost)
        // the home page's loading spinner stops with the page shown, and a failed image leaves it shown
        val homeFragment = homeFragment(landing)
        val homeClient = web(home).webViewClient
        homeClient.onPageStarted(home, "$env/apps/home.php", null)
        // Reads the fragment's private `anim` field by reflection, so renaming that field breaks
        // this test at run time.
        val spinner = MyWebViewFragment::class.java.getDeclaredField("anim").apply { isAccessible = true }.get(homeFragment) as AnimatorSet
        assertFalse(spinner.isStarted)
        // The failed logo is a subresource request, so it must not hide the page that commits
        // next.
        homeClient.onReceivedError(home, go("$env/apps/logo.png", mainFrame = false), notFound)
        homeClient.onPageCommitVisible(home, "$env/apps/home.php")
        assertEquals(View.VISIBLE, home.visibility)
        // its file input opens the chooser with the camera allowed
        val app = RuntimeEnvironment.getApplication()
        Shadow.extract<ShadowApplication>(app).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric's package manager resolves nothing by default, so a resolver for
        // `ACTION_CHOOSER` is registered before the chooser intent is checked.
        Shadow.extract<ShadowPackageManager>(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "android"; name = "Chooser" }
        })
        // Clears the queue of started activities so the next one checked is the chooser and not
        // something left over.
        Shadow.extract<ShadowApplication>(app).clearNextStartedActivities()
        web(home).webChromeClient.onShowFileChooser(home, { }, imagePick)
        assertEquals(Intent.ACTION_CHOOSER, nextStartedIntent()?.action)

        // the new-task shortcut the app published opens the form
        val shortcut = landing.getSystemService(ShortcutManager::class.java).dynamicShortcuts.single().intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(landing, shortcut)
        val formIntent = nextStartedIntent()!!
        val form = launch(formIntent)
        val view = form.findViewById<WebView>(R.id.app_webView)
        // pull-to-refresh stays off in the form with the page at its top
        (form as EvvoniaFullWebViewActivity).onWebScrollListener(true)
        assertFalse(form.findViewById<SwipeRefreshLayout>(R.id.wv_swipeLayout).isEnabled)
        // `Uri.encode` turns "/", "?", "=" and "&" into %2F, %3F, %3D and %26. The form's own
        // "task_type=…&hide_header=true" therefore stays inside `redirect_to` and does not become
        // separate post fields.
        assertEquals("$env/login_handler.php\n$staticPost&redirect_to=" + Uri.encode("tasks/task_new.php?task_type=task&hide_header=true"), web(view).lastPost)
        // a photo picked in the gallery from the form's file input is what the page receives
        Shadow.extract<ShadowApplication>(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        var picked: Array<Uri>? = null
        web(view).webChromeClient.onShowFileChooser(view, { picked = it }, imagePick)
        val chooser = nextStartedIntent()!!
        val photo = Uri.parse("content://media/external/images/media/7")
        // Robolectric does not deliver activity results by itself, so the test feeds the chooser's
        // RESULT_OK with the photo URI back to the form.
        screen(form).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals(listOf(photo), picked?.toList())

        val client = web(view).webViewClient
        // The form page commits first, so the navigation after it is the one treated as the
        // submit.
        client.onPageCommitVisible(view, "$env/tasks/task_new.php")
        // a submitted form (the next navigation) closes it with the success message, and the home app reloads
        assertTrue(client.shouldOverrideUrlLoading(view, go("$env/tasks/saved.php")))
        assertTrue(form.isFinishing)
        assertEquals(form.intent.getStringExtra("SUCCESS_MESSAGE"), ShadowToast.getTextOfLatestToast())
        // The form's result is handed to the landing screen by hand, and that is what triggers the
        // home WebView's single reload.
        screen(landing).receiveResult(formIntent, screen(form).resultCode, screen(form).resultIntent)
        assertEquals(1, web(home).reloadInvocations)

        // a page such as a desk log's complaint link: endpoint links stay in the view with the header hidden
        val page = launch(Intent(landing, EvvoniaFullWebViewActivity::class.java).putExtra("EXT_POST_VAL", "complaints/complaint.php?id=1042"))
        val pageView = page.findViewById<WebView>(R.id.app_webView)
        val pageClient = web(pageView).webViewClient
        // a failed favicon leaves the page shown, and its loading spinner stops with it
        val pageUrl = "$env/complaints/complaint.php?id=1042&hide_header=1"
        pageClient.onPageStarted(pageView, pageUrl, null)
        pageClient.onReceivedError(pageView, go("$env/favicon.ico", mainFrame = false), notFound)
        pageClient.onPageCommitVisible(pageView, pageUrl)
        assertEquals(View.VISIBLE, pageView.visibility)
        assertFalse((pageClient as EvvoniaFullWebViewActivity.FullWebViewClient).anim.isStarted)
        pageClient.shouldOverrideUrlLoading(pageView, go("$env/news/list.php"))
        // A link with no query gets "?hide_header=1", and the next check shows that one with a
        // query gets "&hide_header=1" instead.
        assertEquals("$env/news/list.php?hide_header=1", web(pageView).lastLoadedUrl)
        pageClient.shouldOverrideUrlLoading(pageView, go("$env/news/list.php?id=4"))
        assertEquals("$env/news/list.php?id=4&hide_header=1", web(pageView).lastLoadedUrl)
        // an external PDF opens through the viewer prefix
        pageClient.shouldOverrideUrlLoading(pageView, go("https://files.example/menu.pdf"))
        // An address outside the endpoint leaves this screen for the external one, which loads the
        // PDF through the viewer prefix.
        val pdf = followTo(ExternalWebViewActivity::class.java).findViewById<WebView>(R.id.app_webView)
        waitFor { web(pdf).lastLoadedUrl != null }
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + Uri.encode("https://files.example/menu.pdf"), web(pdf).lastLoadedUrl)

        // a logout.php link logs the user out
        pageClient.shouldOverrideUrlLoading(pageView, go("$env/logout.php"))
        // Logout is checked through the prefs flag, and the test waits because it does not happen
        // at once.
        waitFor { !myPrefs.userAuthenticated }

        // back from the background twice, the home page still acts once on its logout link
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // Two stop/restart/start cycles are run so that anything registered again on each return
        // would show up as repeated actions below.
        repeat(2) {
            instrumentation.callActivityOnStop(landing)
            instrumentation.callActivityOnRestart(landing)
            instrumentation.callActivityOnStart(landing)
        }
        Shadow.extract<ShadowApplication>(app).clearNextStartedActivities()
        homeFragment(landing).viewModel.externalAction.value = 2
        // Drains every started activity until the queue returns null. Exactly one splash start
        // means the logout action ran once despite the two returns.
        val started = generateSequence { Shadow.extract<ShadowApplication>(app).nextStartedActivity }.toList()
        assertEquals(1, started.count { it.component?.className == SplashActivity::class.java.name })
    }

    @Test
    fun externalPageKeepsScriptsOnWhenRecreated() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ExternalWebViewActivity::class.java).putExtra("EXT_URL", "https://harborview.example/menu")
        val state = Bundle()
        // State is saved before the activity is torn down, and the second build restores from that
        // bundle, as after a configuration change.
        Robolectric.buildActivity(ExternalWebViewActivity::class.java, intent).setup().saveInstanceState(state).pause().stop().destroy()
        val screen = Robolectric.buildActivity(ExternalWebViewActivity::class.java, intent).setup(state).get()
        val settings = screen.findViewById<WebView>(R.id.app_webView).settings
        // Both settings must be on in the recreated screen, not just on first launch.
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
    }

    @Test
    fun externalPdfWithItsOwnQueryReachesTheViewerWhole() {
        val pdf = "https://files.example/menu.pdf?week=12&lang=en"
        val intent = Intent(RuntimeEnvironment.getApplication(), ExternalWebViewActivity::class.java).putExtra("EXT_URL", pdf)
        val view = launch(intent).findViewById<WebView>(R.id.app_webView)
        waitFor { web(view).lastLoadedUrl != null }
        // Reading `url` back from the viewer address must give the PDF address with
        // "?week=12&lang=en" included. That only works if the address was encoded, because
        // otherwise "lang=en" would become the viewer's own parameter.
        assertEquals(pdf, Uri.parse(web(view).lastLoadedUrl).getQueryParameter("url"))
    }
}
