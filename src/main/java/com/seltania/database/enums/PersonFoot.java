/*
 * Foot recorded for a person: right, left, or both of them.
 */
package com.seltania.database.enums;

public enum PersonFoot {
    RIGHT,
    LEFT,
    BOTH
};
