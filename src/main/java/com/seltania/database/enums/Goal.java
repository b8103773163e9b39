/*
 * Kinds a goal can be tagged with: default, own, penalty, penalty shootout.
 */
package com.seltania.database.enums;

public enum Goal {
    DEFAULT,
    OWN,
    PENALTY,
    PENALTY_SHOOTOUT
};
