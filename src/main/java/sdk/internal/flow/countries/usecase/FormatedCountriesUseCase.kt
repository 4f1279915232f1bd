/*
 * Filters and preselects in one pass and returns both in FormatedCountries; the tracker is touched
 * only when a country was found.
 */
package sdk.internal.flow.countries.usecase

import com.gallaza.gallazaSdk.countriesselection.ui.model.CountryItem
import sdk.internal.flow.events.tracking.EventTracker

/**
 * Drops the partner's blacklisted countries and preselects the partner's country, else the
 * document's; the preselection becomes the tracker's current event.
 */
class FormatedCountriesUseCase(private val eventTracker: EventTracker) {
    fun format(countriesBlacklist: List<String>?, countries: MutableList<CountryItem>, documentCountry: String?, partnerCountry: String?): FormatedCountries {
        // A null blacklist keeps every country, because the safe call then yields null, which is
        // not true.
        val allowed = countries.filter { countriesBlacklist?.contains(it.isoCode()) != true }
        // A non-null partner country always wins, even when it was blacklisted or is missing:
        // nothing is then preselected, with no fallback to the document country. The case is
        // ignored, so "lt" matches "LT".
        val selected = allowed.firstOrNull { it.isoCode().equals(partnerCountry ?: documentCountry, ignoreCase = true) }
        // The event name is the prefix plus the ISO code, for example COUNTRY_PRESELECTED_LT.
        selected?.let { eventTracker.setCurrentEvent(COUNTRY_PRESELECTED + it.isoCode()) }
        return FormatedCountries(allowed, selected)
    }

    class FormatedCountries(private val countries: List<CountryItem>, private val selectedCountry: CountryItem?) {
        fun countries() = countries

        fun selectedCountry() = selectedCountry
    }

    private companion object {
        const val COUNTRY_PRESELECTED = "COUNTRY_PRESELECTED_"
    }
}
