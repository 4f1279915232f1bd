/*
 * Asks for a presigned upload form for one step; PrepareDataForUploadingUseCase passes the step's
 * name.
 */
package com.gallaza.idenfysdk.core.networking.models.requestBodies

class PresignedUrlRequest(val token: String, val step: String)
