package caption.overlay

import livecaption.impl.LanguageRepository

internal object LanguageRepositoryFactory {
    private val repository = LanguageRepository()

    fun instance(): LanguageRepository = repository
}
