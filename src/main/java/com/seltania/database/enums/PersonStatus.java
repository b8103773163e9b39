/*
 * Whether a person is still active or has retired from play.
 */
package com.seltania.database.enums;

public enum PersonStatus {
    ACTIVE,
    RETIRED
}
