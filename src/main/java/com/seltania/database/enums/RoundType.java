/*
 * Whether a round is organised as a league table or a cup.
 */
package com.seltania.database.enums;

public enum RoundType {
    TABLE,
    CUP
}
