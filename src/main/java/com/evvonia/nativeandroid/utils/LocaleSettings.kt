package com.evvonia.nativeandroid.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Keeps the app language chosen by the user (a language code such as "en" or "zh-TW", the
 * LanguageDBO codeGoogle) in the device preferences and applies it to contexts. The JVM default
 * locale is left alone, so dates and numbers sent to the API are not affected.
 */
object LocaleSettings {

    /**
     * Stores the language code. Activities pick it up from attachBaseContext (getNewContext), so a
     * screen opened after this call shows the new language. Safe to call from any thread.
     */
    fun changeLanguage(context: Context, languageCode: String) {
        getPreferences(context).currentLanguage = languageCode
    }

    /**
     * Returns a context whose configuration uses the stored language. With no stored language
     * the context is returned unchanged and the device language applies.
     */
    fun getNewContext(context: Context): Context {
        val languageCode = getPreferences(context).currentLanguage
        if (languageCode.isBlank()) {
            return context
        }
        // Both "zh-TW" and "zh_TW" become the locale zh_TW.
        val locale = Locale.forLanguageTag(languageCode.trim().replace('_', '-'))
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        return context.createConfigurationContext(configuration)
    }

    /**
     * attachBaseContext can run before the Application has set up myPrefs, so the preferences are
     * opened from the given context in that case.
     */
    private fun getPreferences(context: Context): MyPreferences {
        return AppInstance.myPreferences ?: MyPreferences(context.applicationContext ?: context)
    }
}
