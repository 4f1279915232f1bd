/*
 * Fetches the partner info first, since the document types need it, then the countries, document
 * country and document types together, packed into one result.
 */
package sdk.internal.flow.session.domain.usecase

import io.reactivex.Single
import io.reactivex.functions.Function3
import sdk.internal.flow.countries.usecase.DocumentTypeApi
import sdk.internal.flow.countries.usecase.InitialDataSource
import sdk.internal.flow.session.model.loading.InitialLoadingResult

/**
 * Loads the partner info, then the countries, the document country and the partner's document
 * types together.
 */
class InitialLoadingUseCase(
    private val initialDataSource: InitialDataSource,
    private val countriesRemoteUseCase: CountriesRemoteUseCase,
    private val documentCountryUseCase: DocumentCountryUseCase,
    private val documentTypeApi: DocumentTypeApi
) {
    /**
     * If any of the three requests fails, zip fails the whole load; the countries' ISO codes
     * become country items through the initial data source.
     */
    fun load(): Single<InitialLoadingResult> = countriesRemoteUseCase.partnerInfo().flatMap { partnerInfo ->
        Single.zip(
            countriesRemoteUseCase.countries().map(initialDataSource::countries),
            documentCountryUseCase.documentCountry(),
            documentTypeApi.documentTypes(partnerInfo),
            Function3 { countries, documentCountry, documentTypes ->
                InitialLoadingResult(partnerInfo, countries, documentCountry, documentTypes)
            }
        )
    }
}
