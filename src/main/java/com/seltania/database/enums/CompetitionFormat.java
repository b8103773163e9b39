/*
 * Lists the five formats a competition can take, international or domestic.
 */
package com.seltania.database.enums;

public enum CompetitionFormat {
    INTERNATIONAL_CUP,
    DOMESTIC_LEAGUE,
    DOMESTIC_CUP,
    INTERNATIONAL_SUPER_CUP,
    DOMESTIC_SUPER_CUP
}
