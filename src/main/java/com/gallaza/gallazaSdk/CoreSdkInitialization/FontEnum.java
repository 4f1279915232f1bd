package com.gallaza.gallazaSdk.CoreSdkInitialization;

import android.graphics.Typeface;

/**
 * The SDK's fonts when no custom typeface is set.
 */
public enum FontEnum {
    DEFAULT(Typeface.NORMAL),
    DEFAULT_BOLD(Typeface.BOLD);

    private final int style;

    FontEnum(int style) {
        this.style = style;
    }

    public Typeface getTypeface() {
        return Typeface.defaultFromStyle(style);
    }
}
