package com.evvonia.nativeandroid

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.evvonia.nativeandroid.app_webview.EvvoniaFullWebViewActivity
import com.evvonia.nativeandroid.app_webview.ExternalWebViewActivity
import com.evvonia.nativeandroid.utils.myPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebAppsTest {

    private fun go(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun formShortcutEndpointLinksAndExternalPdf() {
        startAndLogIn("manager", "Manager1!")
        followTo(LandingPageActivity::class.java)
        val env = myPrefs.envEndPoint
        // the new-task shortcut opens the full-screen form
        Robolectric.buildActivity(LandingPageActivity::class.java).setup().newIntent(Intent().putExtra(LandingPageActivity.SHORTCUT_INTENT, 300))
        val form = followTo(EvvoniaFullWebViewActivity::class.java)
        val view = form.findViewById<WebView>(R.id.app_webView)
        val client = shadowOf(view).webViewClient
        client.onPageCommitVisible(view, "$env/todo/new_task.php")
        // a submitted form (the next navigation) closes it with OK and asks for a refresh
        assertTrue(client.shouldOverrideUrlLoading(view, go("$env/todo/saved.php")))
        assertTrue(form.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        assertTrue(shadowOf(form).resultIntent.hasExtra("REFRESH_WEB"))

        // not a form: endpoint links stay in the view with the header hidden, PDFs go out through the viewer
        val page = Robolectric.buildActivity(EvvoniaFullWebViewActivity::class.java, Intent().putExtra("EXT_POST_VAL", "../todo/list.php")).setup().get()
        val pageView = page.findViewById<WebView>(R.id.app_webView)
        val pageClient = shadowOf(pageView).webViewClient
        pageClient.shouldOverrideUrlLoading(pageView, go("$env/news/list.php"))
        assertEquals("$env/news/list.php?hide_header=1", shadowOf(pageView).lastLoadedUrl)
        pageClient.shouldOverrideUrlLoading(pageView, go("$env/news/list.php?id=4"))
        assertEquals("$env/news/list.php?id=4&hide_header=1", shadowOf(pageView).lastLoadedUrl)
        pageClient.shouldOverrideUrlLoading(pageView, go("https://files.example/menu.pdf"))
        val pdf = followTo(ExternalWebViewActivity::class.java)
        waitFor { shadowOf(pdf.findViewById<WebView>(R.id.app_webView)).lastLoadedUrl != null }
        assertEquals("https://docs.google.com/gview?embedded=true&url=https://files.example/menu.pdf", shadowOf(pdf.findViewById<WebView>(R.id.app_webView)).lastLoadedUrl)

        // a logout.php link logs the user out
        pageClient.shouldOverrideUrlLoading(pageView, go("$env/logout.php"))
        waitFor { !myPrefs.userAuthenticated }
    }
}
