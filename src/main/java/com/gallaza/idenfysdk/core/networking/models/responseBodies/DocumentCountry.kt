/*
 * A response body with a document's country, which may be null.
 */
package com.gallaza.idenfysdk.core.networking.models.responseBodies

class DocumentCountry(val country: String?)
