package sdk.internal.flow.camera.processing.usecase

import android.graphics.Bitmap
import android.graphics.Matrix
import com.gallaza.gallazaSdk.camerasession.ui.model.CropParameters
import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoToCroppingType
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize
import io.fotoapparat.result.BitmapPhoto

/**
 * Cuts a camera photo down to the crop frame that the preview showed, and turns it upright.
 */
class BitmapProcessor {

    /**
     * The crop is given in preview pixels along the photo's own axes, so it is scaled by the ratio
     * of the photo to the preview (whose sides swap when the photo lies on its side). Face photos,
     * and an empty crop, keep the whole photo. The design flag and the confidence score do not
     * change the crop.
     */
    fun cropBitmap(
        cropParameters: CropParameters,
        bitmapPhoto: BitmapPhoto,
        cameraViewSize: CameraViewSize,
        photoToCroppingType: PhotoToCroppingType,
        isDesignV2: Boolean,
        confidence: Double
    ): Bitmap {
        val source = bitmapPhoto.bitmap
        val rotation = bitmapPhoto.rotationDegrees
        var x = 0
        var y = 0
        var width = source.width
        var height = source.height
        if (photoToCroppingType == PhotoToCroppingType.DOCUMENT && cropParameters.width > 0 && cropParameters.height > 0) {
            // A 90 or 270 degree rotation means the preview's width runs along the photo's height,
            // so the preview's sides swap.
            val sideways = rotation % 180 != 0
            val previewWidth = if (sideways) cameraViewSize.height else cameraViewSize.width
            val previewHeight = if (sideways) cameraViewSize.width else cameraViewSize.height
            // Example: a 4000x3000 photo on a 2000x1500 preview gives a scale of 2 on each axis.
            val scaleX = source.width.toDouble() / previewWidth
            val scaleY = source.height.toDouble() / previewHeight
            // Clamping keeps the origin inside the photo and the size between one pixel and the
            // remaining photo, so createBitmap never gets a rectangle outside the source.
            x = (cropParameters.left * scaleX).toInt().coerceIn(0, source.width - 1)
            y = (cropParameters.top * scaleY).toInt().coerceIn(0, source.height - 1)
            width = (cropParameters.width * scaleX).toInt().coerceIn(1, source.width - x)
            height = (cropParameters.height * scaleY).toInt().coerceIn(1, source.height - y)
        }
        val matrix = Matrix()
        // The rotation is applied to the already cropped area, because the crop was given in the
        // photo's unrotated axes.
        matrix.postRotate(rotation.toFloat())
        return Bitmap.createBitmap(source, x, y, width, height, matrix, true)
    }
}
