package com.gallaza.idenfysdk.core.networking.models.requestBodies

/**
 * A presigned POST upload: the form fields the storage expects beside the file.
 */
class PresignedUrlModel(val fields: PresignedFields)

/**
 * None of these fields may be null; all four are required.
 */
class PresignedFields(
    val key: String,
    val AWSAccessKeyId: String,
    val signature: String,
    val policy: String
)
