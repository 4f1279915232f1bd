package app.language.provider

import app.language.model.LanguageItem
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaLocaleEnum

/**
 * The languages that the user can choose from.
 */
class LanguageProvider {
    fun getLanguages(): List<LanguageItem> = GallazaLocaleEnum.values().map(::LanguageItem)
}
