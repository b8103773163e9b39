/*
 * Six states a match can be in, such as fixture, playing or played.
 */
package com.seltania.database.enums;

public enum MatchStatus {
    PLAYED,
    FIXTURE,
    POSTPONED,
    CANCELLED,
    PLAYING,
    SUSPENDED
};
