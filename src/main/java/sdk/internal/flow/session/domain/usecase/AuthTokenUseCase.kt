/*
 * Passes the issuing country to the doc-scanning repository as its ISO code, taken either from a
 * country enum or from a country item chosen on screen.
 */
package sdk.internal.flow.session.domain.usecase

import com.gallaza.docscanning.docScanningRepo.DocScanningRepository
import com.gallaza.gallazaSdk.countriesselection.ui.model.CountryEnum
import com.gallaza.gallazaSdk.countriesselection.ui.model.CountryItem
import com.gallaza.idenfysdk.core.networking.models.requestBodies.AuthTokenRequest
import io.reactivex.disposables.CompositeDisposable

/**
 * Hands the issuing country of the session to the doc-scanning module.
 */
class AuthTokenUseCase(
    private val repository: DocScanningRepository,
    private val disposables: CompositeDisposable,
    private val authTokenRequest: AuthTokenRequest
) {
    fun setIssuingCountry(country: CountryEnum) {
        repository.setSelectedCountry(country.iso)
    }

    /**
     * A null item passes null on, because the safe call yields null instead of an ISO code.
     */
    fun setSelectedCountry(country: CountryItem?) {
        repository.setSelectedCountry(country?.isoCode())
    }
}
