package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

final class ViewAttrs {

    private ViewAttrs() {
    }

    static final class Styleable {
        /**
         * Indexes: 0 adjust flags (1 width, 2 height), 1 height ratio, 2 reference view id,
         * 3 width ratio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
