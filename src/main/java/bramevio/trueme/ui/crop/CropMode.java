package bramevio.trueme.ui.crop;

/**
 * The crop presets the crop fragments pick their layout by.
 */
public enum CropMode {
    RECT,
    CIRCULAR,
    CUSTOMIZED_OVERLAY,
    MIN_MAX_OVERRIDE,
    SCALE_CENTER_INSIDE,
    CUSTOM
}
