/*
 * Closes the language menu on any selection. When the item has a code, the code becomes the
 * window's language tag, the label is refreshed and the code is saved to preferences.
 */
package caption.overlay

import android.util.Log

import livecaption.impl.LanguageItem

internal class LanguageSelectListener(
    private val owner: FloatWindow
) : LanguageSelectCallback {
    override fun onLanguageSelected(item: LanguageItem?) {
        owner.hideLanguageMenu()
        item?.code?.let { code ->
            owner.languageTag = code
            owner.updateLanguageLabel()
            Log.i(TAG, "saveCurrentLanguage:$code")
            owner.languageRepository.getPreferences(null)?.edit()?.putString("lc_key_language_current", code)?.apply()
        }
    }
}
