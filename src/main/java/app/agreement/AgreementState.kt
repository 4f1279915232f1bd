package app.agreement

import com.gallaza.gallazaSdk.countriesselection.ui.model.CountryItem

/**
 * The state of the initial (agreement) screen: the country preselected for the session, if any.
 */
class AgreementState(private val selectedCountry: CountryItem?) {
    /**
     * Null when the flow has not preselected a country.
     */
    fun selectedCountry(): CountryItem? = selectedCountry
}
