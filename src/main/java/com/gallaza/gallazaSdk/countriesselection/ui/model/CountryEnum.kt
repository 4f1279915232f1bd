/*
 * Wraps an ISO country code, accepted only if Locale lists it, and always kept in upper case.
 */
package com.gallaza.gallazaSdk.countriesselection.ui.model

import java.util.Locale

/**
 * A country by its ISO 3166 code.
 */
class CountryEnum private constructor(val iso: String) {
    companion object {
        /**
         * For example "de" gives a country with iso "DE"; an unknown code gives null.
         */
        @JvmStatic
        fun fromIso(iso: String): CountryEnum? =
            iso.uppercase(Locale.ROOT).takeIf { it in Locale.getISOCountries() }?.let(::CountryEnum)
    }
}
