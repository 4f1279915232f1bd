package com.gallaza.gallazaSdk.countriesselection.ui.model

import androidx.annotation.DrawableRes

/**
 * A country the user can choose, with its shown name and flag.
 */
class CountryItem(private val country: CountryEnum, val name: String, @DrawableRes val imageResId: Int) {
    /**
     * Always upper case, as fromIso stores it.
     */
    fun isoCode(): String = country.iso

    fun country(): CountryEnum = country
}
