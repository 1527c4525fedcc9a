/*
 * Names the places where a screen may ask for an ad; CONTENT is the only one.
 */
package com.ralnonix.yanbuajildakhir;

/**
 * Stand-in for the ad service's settings: ad services are not rebuilt here. Only the placement
 * kinds that the screens name.
 */
public class AdConfig {
    public enum AdPlacementType {
        CONTENT
    }
}
