package app.analysis;

import android.graphics.Bitmap;

import com.gallaza.gallazaSdk.camerasession.ui.model.CropParameters;
import com.gallaza.gallazaSdk.camerasession.ui.model.RectBounds;

/**
 * A cropped photo for a step, with the preview frame it was cut from. The flag (forceRotation,
 * also read as isDocumentResult) goes back with the photo when it is uploaded.
 */
public class AnalysisResult {
    private final Bitmap bitmap;
    private final String step;
    private final RectBounds rectBounds;
    private final boolean forceRotation;

    /** The crop parameters are those the bitmap was already cut with. */
    public AnalysisResult(Bitmap bitmap, String step, CropParameters cropParameters, RectBounds rectBounds,
                          boolean forceRotation) {
        this.bitmap = bitmap;
        this.step = step;
        this.rectBounds = rectBounds;
        this.forceRotation = forceRotation;
    }

    /**
     * Returns the same field as getBitmap().
     */
    public Bitmap bitmap() {
        return bitmap;
    }

    /**
     * Kotlin reads this getter as the property `bitmap`.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    public String step() {
        return step;
    }

    public RectBounds rectBounds() {
        return rectBounds;
    }

    public boolean forceRotation() {
        return forceRotation;
    }

    /**
     * Returns the same flag as forceRotation(). Kotlin reads it as the property isDocumentResult.
     */
    public boolean isDocumentResult() {
        return forceRotation;
    }
}
