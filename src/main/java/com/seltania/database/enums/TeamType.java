/*
 * Categories a team can fall under, including national, club, women and youth.
 */
package com.seltania.database.enums;

public enum TeamType {
    DEFAULT,
    NATIONAL,
    CLUB,
    WOMEN,
    YOUTH
}
