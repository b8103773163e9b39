/*
 * Playing surface of a venue: grass, artificial turf, or sand pitch.
 */
package com.seltania.database.enums;

public enum VenueSurface {
    GRASS,
    ARTIFICIAL_TURF,
    SAND_PITCH
}
