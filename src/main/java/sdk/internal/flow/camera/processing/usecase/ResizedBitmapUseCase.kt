package sdk.internal.flow.camera.processing.usecase

import android.graphics.Bitmap
import kotlin.math.max

/**
 * Scales a photo down so that its longer side is at most MAX_SIDE pixels.
 */
class ResizedBitmapUseCase {
    fun resize(bitmap: Bitmap): Bitmap {
        val longer = max(bitmap.width, bitmap.height)
        if (longer <= MAX_SIDE) return bitmap
        // Both sides shrink by the same ratio, rounding down; for example, 4000x3000 becomes
        // 1600x1200.
        return Bitmap.createScaledBitmap(bitmap, bitmap.width * MAX_SIDE / longer, bitmap.height * MAX_SIDE / longer, true)
    }

    private companion object {
        const val MAX_SIDE = 1600
    }
}
