package com.gallaza.idenfysdk.core.features

import android.graphics.Bitmap

/**
 * The host of the optional document scanning module: its photo, back press, dismissal and the
 * switch to the document camera.
 */
interface OnDocumentScanningFeatureListener {
    fun OnProvideDocScanningResults(bitmap: Bitmap)

    fun onDocScanningBackPressed(isBack: Boolean)

    fun onDocScanningDismiss(isDissmiss: Boolean)

    /**
     * Asks the host to leave scanning for the document camera.
     */
    fun fragmentShouldBeSwitched()
}
