package app.photo;

import com.gallaza.gallazaSdk.camerasession.ui.model.PhotoToCroppingType;

/**
 * Holds a switch case index per cropping type, indexed by ordinal; DOCUMENT maps to 1, FACE to 2,
 * and any other type stays 0.
 */
public final class PhotoCroppingTypeMap {
    // Maps each cropping type's ordinal to its switch case index.
    public static final int[] SWITCH_INDEX_BY_ORDINAL;

    static {
        (SWITCH_INDEX_BY_ORDINAL = new int[PhotoToCroppingType.values().length])[PhotoToCroppingType.DOCUMENT.ordinal()] = 1;
        PhotoCroppingTypeMap.SWITCH_INDEX_BY_ORDINAL[PhotoToCroppingType.FACE.ordinal()] = 2;
    }
}
