/*
 * Condition of a venue: active, inactive, under renovation, or demolished.
 */
package com.seltania.database.enums;

public enum VenueStatus {
    ACTIVE,
    DEMOLISHED,
    INACTIVE,
    RENOVATION
}
