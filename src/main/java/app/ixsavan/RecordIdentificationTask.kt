package app.ixsavan

/**
 * Records the identification on the face camera: the saved face photo when there is one,
 * otherwise the next preview frame.
 */
class RecordIdentificationTask(val fragment: FaceCameraSessionFragment) : Runnable {
    override fun run() {
        fragment.gallazaMainViewModel.getSavedCameraPhotoBytes()?.let {
            fragment.gallazaMainViewModel.shouldRecordIdentification(it)
        } ?: fragment.frameProcessor.setCaptureListener(BitmapCaptureListener(this))
    }
}
