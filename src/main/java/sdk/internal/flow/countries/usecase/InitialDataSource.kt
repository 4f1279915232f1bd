package sdk.internal.flow.countries.usecase

import android.app.Application
import com.gallaza.gallazaSdk.countriesselection.ui.model.CountryEnum
import com.gallaza.gallazaSdk.countriesselection.ui.model.CountryItem
import com.gallazaSdk.R
import java.util.Locale

/**
 * Makes the countries the user sees from ISO codes: the name in the app's language and the flag
 * of the design in use.
 */
class InitialDataSource(private val application: Application, private val isDesignV2: Boolean) {
    fun countries(isoCodes: List<String>): List<CountryItem> {
        val locale = application.resources.configuration.locale
        val flag = if (isDesignV2) R.drawable.gallaza_ic_country_flag_v2 else R.drawable.gallaza_ic_country_flag
        // Codes unknown to CountryEnum are dropped; each name comes from the JDK's locale data in
        // the app's current locale.
        return isoCodes.mapNotNull(CountryEnum::fromIso).map { CountryItem(it, Locale("", it.iso).getDisplayCountry(locale), flag) }
    }
}
