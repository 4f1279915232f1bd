/*
 * Holds what the initial load returns, handed out unchanged through one getter per value.
 */
package sdk.internal.flow.session.model.loading

import com.gallaza.gallazaSdk.countriesselection.ui.model.CountryItem
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallaza.idenfysdk.core.networking.models.responseBodies.DocumentCountry
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo

/**
 * In InitialLoadingUseCase it is built only after the partner info and the three zipped loads all
 * succeed.
 */
class InitialLoadingResult(
    private val partnerInfo: PartnerInfo,
    private val countries: List<CountryItem>,
    private val documentCountry: DocumentCountry,
    private val documentTypes: List<DocumentTypeClass>
) {
    fun partnerInfo() = partnerInfo

    fun countries() = countries

    fun documentCountry() = documentCountry

    fun documentTypes() = documentTypes
}
