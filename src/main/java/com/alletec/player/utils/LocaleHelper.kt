/*
 * Switches the default locale and both resource configurations to a language code, then calls
 * every registered listener with that code.
 */
package com.alletec.player.utils

import android.content.Context
import java.util.Locale

/** Applies the app language and tells the listeners (the settings view models) of the change. */
object LocaleHelper {
    val listeners = mutableListOf<(String) -> Unit>()

    fun setLocale(context: Context, languageCode: String): Context {
        val locale = Locale(languageCode)
        Locale.setDefault(locale)
        // Both the given context's resources and the application's resources are updated, so
        // strings read through either follow the new language.
        for (resources in listOf(context.resources, context.applicationContext.resources)) {
            val configuration = resources.configuration
            configuration.setLocale(locale)
            @Suppress("DEPRECATION")
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
        // Iterates over a copy, so a listener can register or unregister during the call without
        // breaking the loop.
        listeners.toList().forEach { it(languageCode) }
        return context
    }
}
