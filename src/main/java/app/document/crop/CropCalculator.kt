package app.document.crop

import com.gallaza.gallazaSdk.camerasession.ui.model.RectBounds

/**
 * The crop frame in preview pixels: the preview less its side and top/bottom margins, inset by a
 * further margin (a negative one widens it).
 */
class CropCalculator {

    /**
     * Example: a 1000x800 preview with side margin 50, top/bottom margin 100 and marginPx 10 gives
     * (60, 110, 940, 690).
     */
    fun calculateCrop(
        previewWidth: Int,
        previewHeight: Int,
        marginFromSides: Int,
        marginFromTopAndBottom: Int,
        marginPx: Int
    ): RectBounds = RectBounds(
        marginFromSides + marginPx,
        marginFromTopAndBottom + marginPx,
        previewWidth - marginFromSides - marginPx,
        previewHeight - marginFromTopAndBottom - marginPx
    )
}
