/*
 * Keeps the chosen language in Compose state backed by private shared preferences, so composables
 * reading it recompose on change and the choice persists. rememberLocaleState keeps one
 * LocaleState per application context, and tr picks its Arabic or English string from
 * LocalAppLocale, which is Arabic unless provided.
 */
package com.renlenor.muakkad.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

class LocaleState(context: Context) {
    private val preferences = context.getSharedPreferences("muakkad_ui", Context.MODE_PRIVATE)
    /**
     * Any stored value other than "en", including a missing one, starts as Arabic.
     */
    private val localeState = mutableStateOf(
        if (preferences.getString("locale", "ar") == "en") AppLocale.English else AppLocale.Arabic
    )

    val locale: AppLocale get() = localeState.value

    fun toggle() {
        val updated = if (locale == AppLocale.Arabic) AppLocale.English else AppLocale.Arabic
        localeState.value = updated
        // State changes first, and apply saves the preference asynchronously.
        preferences.edit().putString("locale", if (updated == AppLocale.Arabic) "ar" else "en").apply()
    }
}

val LocalAppLocale = compositionLocalOf { AppLocale.Arabic }

@Composable
fun rememberLocaleState(): LocaleState {
    // The application context keeps the remembered state from holding an activity.
    val context = LocalContext.current.applicationContext
    return remember(context) { LocaleState(context) }
}

@Composable
fun tr(ar: String, en: String): String =
    if (LocalAppLocale.current == AppLocale.Arabic) ar else en
