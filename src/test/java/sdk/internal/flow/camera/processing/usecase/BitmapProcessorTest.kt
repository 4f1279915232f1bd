package sdk.internal.flow.camera.processing.usecase

import android.graphics.Bitmap
import android.graphics.Color
import com.gallaza.gallazaSdk.camerasession.ui.model.CropParameters
import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoToCroppingType
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize
import io.fotoapparat.result.BitmapPhoto
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics, so setPixel, getPixel and the crop work on real pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BitmapProcessorTest {

    @Test
    fun cropsThePreviewFrameScaledToThePhotoAndTurnsItUpright() {
        // A 200x100 sensor photo, red on its left half and blue on its right, that needs a quarter
        // turn; the portrait preview is 50x100, so the photo is twice the preview.
        val photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        for (x in 0 until 200) for (y in 0 until 100) photo.setPixel(x, y, if (x < 100) Color.RED else Color.BLUE)
        // 90 is the rotation that turns the photo upright.
        val bitmapPhoto = BitmapPhoto(photo, 90)
        val processor = BitmapProcessor()

        val crop = processor.cropBitmap(
            CropParameters(25, 0, 50, 25), bitmapPhoto, CameraViewSize(50, 100),
            PhotoToCroppingType.DOCUMENT, true, -0.0
        )

        // Photo x 50..150, y 0..50, then turned: the red part is on top.
        assertEquals(50, crop.width)
        // The 100x50 region, turned a quarter, becomes 50 wide and 100 high, with the red left
        // half on top.
        assertEquals(100, crop.height)
        assertEquals(Color.RED, crop.getPixel(25, 10))
        assertEquals(Color.BLUE, crop.getPixel(25, 90))

        val face = processor.cropBitmap(
            CropParameters(25, 0, 50, 25), bitmapPhoto, CameraViewSize(50, 100),
            PhotoToCroppingType.FACE, false, -1.0
        )
        // With these arguments there is no crop: the whole 200x100 photo is turned upright to
        // 100x200.
        assertEquals(100, face.width)
        assertEquals(200, face.height)
    }
}
