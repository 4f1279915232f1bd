package com.gallaza.gallazaSdk.camerasession.ui.model;

/**
 * A rectangle in screen pixels, such as the crop frame over the camera preview. Callers read the
 * edges both as fields and as methods.
 */
public class RectBounds {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    /**
     * No checks: a right edge left of left, or a bottom above top, is stored as given.
     */
    public RectBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int left() {
        return left;
    }

    public int top() {
        return top;
    }

    public int right() {
        return right;
    }

    public int bottom() {
        return bottom;
    }
}
