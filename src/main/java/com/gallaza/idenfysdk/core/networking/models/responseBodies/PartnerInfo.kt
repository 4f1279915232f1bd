package com.gallaza.idenfysdk.core.networking.models.responseBodies

/**
 * What the partner of the auth token allows and asks for in the flow; documents are the
 * names of the document types it accepts.
 */
class PartnerInfo(
    var smartEnginesMobile: Boolean,
    val countriesBlacklist: List<String>?,
    val country: String?,
    val recordIdentification: Boolean,
    val isShowDocumentSelection: Boolean,
    val zoomLiveliness: Boolean,
    val canUpload: Boolean,
    val documents: List<String>
)
