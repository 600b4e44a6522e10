package livecaption.impl

import android.content.Context
import android.content.SharedPreferences

private val LANGUAGE_CODES = listOf("en", "es", "fr", "de", "hi", "zh", "ja")

internal class LanguageRepository {
    /**
     * The application context, set by LiveCaptionService. getPreferences uses it when given none.
     */
    var context: Context? = null

    fun languages(): List<LanguageItem> = LANGUAGE_CODES.map { LanguageItem(it) }

    fun getPreferences(context: Context?): SharedPreferences? =
        (context ?: this.context)?.getSharedPreferences("lc_preferences", Context.MODE_PRIVATE)
}
