/*
 * Only two competition categories exist here: international and cup.
 */
package com.seltania.database.enums;

public enum CompetitionType {
    INTERNATIONAL,
    CUP
}
