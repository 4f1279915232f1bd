package com.gallaza.gallazaSdk.CoreSdkInitialization

/**
 * Keeps the choices the user made in the flow once the API has taken them.
 */
object GallazaUserFlowController {
    var issuingCountry: String? = null
        private set
    var documentType: String? = null
        private set

    /**
     * Each call replaces the earlier choice; the object keeps it for as long as the process lives.
     */
    fun onIssuingCountrySelected(country: String) {
        issuingCountry = country
    }

    fun onDocumentSelected(documentType: String) {
        this.documentType = documentType
    }
}
