package com.renrorel.suaraayamhutanpikatan;

/**
 * The app's attribute arrays under the names that AspectRatioImageView reads; aapt makes them in R.
 */
final class AppAttrs {
    private AppAttrs() {}

    static final class styleable {
        private styleable() {}

        // Indexes: 0 adjust, 1 heightRatio, 2 referenceView, 3 widthRatio (res/values/attrs.xml).
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
