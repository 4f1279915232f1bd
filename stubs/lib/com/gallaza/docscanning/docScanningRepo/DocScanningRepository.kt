/*
 * Stand-in for the maker's optional doc-scanning module (com.gallaza.docscanning, not served by any
 * registry), which the SDK finds by class name: the repository with only the members the SDK calls.
 * It keeps what the SDK hands it and scans nothing; it has no templates.
 */
package com.gallaza.docscanning.docScanningRepo

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeEnum
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo

class DocScanningRepository {
    class ScanningData(val selectedCountry: String?)

    class TemplateSearch(val isTemplateExist: Boolean)

    private var partnerInfo: PartnerInfo? = null
    private var documentType: DocumentTypeEnum? = null
    private var currentStep: String? = null
    var extractedDocumentTypeFullName: String? = null
    var extractedDocumentType: String? = null
    var currentStepUIViewModelLiveData: MutableLiveData<CurrentStepUIViewModel>? = MutableLiveData()
    val docScanningDataViewModel: LiveData<ScanningData> = MutableLiveData(ScanningData(null))
    val gallazaErrorIdentifierLiveData: LiveData<String?> = MutableLiveData()

    fun setPartnerInfo(partnerInfo: PartnerInfo) {
        this.partnerInfo = partnerInfo
    }

    fun setDocumentType(documentType: DocumentTypeEnum) {
        this.documentType = documentType
    }

    fun setCurrentIdentificationStep(step: String) {
        currentStep = step
    }

    fun setSelectedCountry(isoCode: String?) {
        (docScanningDataViewModel as MutableLiveData).value = ScanningData(isoCode)
    }

    fun getAllPossibleFromJson(fullName: String, documentType: String, nextStep: String) = TemplateSearch(false)

    fun deinit() {
        partnerInfo = null
        documentType = null
        currentStep = null
    }
}
