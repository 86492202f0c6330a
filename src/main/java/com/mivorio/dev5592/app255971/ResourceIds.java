package com.mivorio.dev5592.app255971;

/**
 * Resource ids that the widgets read through one name.
 */
final class ResourceIds {

    private ResourceIds() {
    }

    static final class Styleable {
        /** Index 0: the tint, a colour or a colour state list. */
        static final int[] TintableImageView = R.styleable.TintableImageView;

        private Styleable() {
        }
    }
}
