package app.ixsavan

import app.faceframeprocessor.CameraFrameProcessor

class BitmapCaptureListener(private val task: RecordIdentificationTask) :
    CameraFrameProcessor.CaptureListener {
    /**
     * The number and label are ignored; only the image bytes are recorded.
     */
    override fun onCaptured(bitmap: ByteArray, number: Int, label: String) {
        task.fragment.gallazaMainViewModel.shouldRecordIdentification(bitmap)
    }
}
