package livecaption.impl

/**
 * A caption language. The code is a BCP-47 tag; the menu shows its name in the device's locale.
 */
internal class LanguageItem(val code: String?)
