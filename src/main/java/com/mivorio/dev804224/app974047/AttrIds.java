package com.mivorio.dev804224.app974047;

/**
 * Styleable attribute arrays, in the index order their views read them.
 */
final class AttrIds {
    private AttrIds() {
    }

    static final class Styleable {
        /**
         * Entries are read by position, so inserting or reordering one changes which attribute
         * each index yields.
         */
        static final int[] AspectRatioImageView = {
            R.attr.fit, R.attr.heightRatio, R.attr.ratio_parent, R.attr.widthRatio
        };

        private Styleable() {
        }
    }
}
