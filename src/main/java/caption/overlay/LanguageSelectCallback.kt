package caption.overlay

import livecaption.impl.LanguageItem

internal interface LanguageSelectCallback {
    fun onLanguageSelected(item: LanguageItem?)
}
