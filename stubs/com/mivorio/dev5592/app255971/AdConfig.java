/*
 * Stand-in for the ad service's settings: where on a screen an ad goes.
 */
package com.mivorio.dev5592.app255971;

public final class AdConfig {

    private AdConfig() {
    }

    public enum AdPlacement {
        BANNER,
        CONTENT
    }
}
