package com.evvonia.nativeandroid

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README): the stand-in portal server on 127.0.0.1, then the app from its
 * launcher activity. It prints each screen the app opens and the texts it shows. With -Duser=ID
 * -Dpassword=PASSWORD it also logs in.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        pointAppAtPortal()
        println("stand-in portal server: ${Portal.server.baseUrl()}")
        var screen: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        show(screen)
        val user = System.getProperty("user")
        while (true) {
            val next = nextStartedIntent(if (screen is LoginActivity && user == null) 2 else 20) ?: break
            if (next.component == null) {
                println("-> hands off to another app: ${next.action} ${next.data ?: ""}")
                continue
            }
            println("-> ${next.component!!.shortClassName}")
            screen = launch(next)
            show(screen)
            if (screen is LoginActivity && user != null) {
                screen.findViewById<EditText>(R.id.evvoniaId_editText).setText(user)
                screen.findViewById<EditText>(R.id.password_editText).setText(System.getProperty("password", ""))
                screen.findViewById<Button>(R.id.login_button).performClick()
            }
        }
        show(screen)
    }

    private fun show(screen: Activity) {
        waitFor(5) { true }
        println("== ${screen.javaClass.simpleName}")
        shownTexts(screen.window.decorView).forEach { println("   $it") }
    }
}
