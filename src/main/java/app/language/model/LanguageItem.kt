package app.language.model

import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaLocaleEnum
import java.util.Locale

/**
 * A language of the list, named in itself.
 */
class LanguageItem(val type: GallazaLocaleEnum) {
    val name: String
        get() = Locale(type.locale).let { it.getDisplayLanguage(it) }
}
