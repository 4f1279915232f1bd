/*
 * A request body naming the chosen issuing country with the token; SetIssuingCountryUseCase sends
 * it.
 */
package com.gallaza.idenfysdk.core.networking.models.requestBodies

class CountrySetRequest(val issuingCountry: String, val token: String)
