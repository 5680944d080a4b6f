package com.fenraRex;

/**
 * Styleable attribute arrays that the views read by index.
 */
public final class StyleableIds {

    private StyleableIds() {
    }

    public static final class Styleables {

        private Styleables() {
        }

        /** 0 flags mask (1 height from width, 2 width from height), 1 heightRatio, 2 ancestor id, 3 widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
