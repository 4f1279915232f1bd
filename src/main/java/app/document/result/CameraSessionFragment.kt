package app.document.result

import app.document.camera.CaptureHost

class CameraSessionFragment
{
    internal class RecordIdentificationRunnable
    {
        internal class BitmapCaptureCallback(private val cameraSessionFragment: CameraSessionFragment) :
            CaptureHost.BitmapCaptureListener {
            /**
             * Only the raw bytes are forwarded; size and bitmapUri are not used.
             */
            override fun onBitmapCaptured(bitmap: ByteArray, size: Int, bitmapUri: String) {
                // Every captured bitmap is passed to recordIdentification, so each capture records
                // one identification.
                cameraSessionFragment.mainViewModel.recordIdentification(bitmap)
            }
        }
    }
}
