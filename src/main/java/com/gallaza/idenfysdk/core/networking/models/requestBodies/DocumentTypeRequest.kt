/*
 * A request body with the token and a document type, which may be null.
 */
package com.gallaza.idenfysdk.core.networking.models.requestBodies

class DocumentTypeRequest(val token: String, val documentType: String?)
