package app.ixsavan

import app.faceframeprocessor.CameraFrameProcessor

class BitmapCaptureListener(private val task: RecordIdentificationTask) :
    CameraFrameProcessor.CaptureListener {
    /**
     * The size and address are ignored; only the image bytes are recorded.
     */
    override fun onCaptured(bitmap: ByteArray, size: Int, bitmapUri: String) {
        task.fragment.gallazaMainViewModel.shouldRecordIdentification(bitmap)
    }
}
