/*
 * Lists the kinds of photo to crop: a document or a face.
 */
package com.gallaza.gallazaSdk.camerasession.ui.model

enum class PhotoToCroppingType {
    DOCUMENT,
    FACE
}
