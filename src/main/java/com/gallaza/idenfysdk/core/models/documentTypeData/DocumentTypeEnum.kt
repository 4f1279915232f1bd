/*
 * The document kinds the SDK knows; DocumentTypeApi matches the partner's names against these by
 * exact name.
 */
package com.gallaza.idenfysdk.core.models.documentTypeData

enum class DocumentTypeEnum {
    PASSPORT,
    RESIDENCE_PERMIT,
    ID_CARD,
    OTHER,
    DRIVER_LICENSE
}
