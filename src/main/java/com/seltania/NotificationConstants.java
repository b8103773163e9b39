/*
 * Integer codes 1 through 16 for notification kinds: match events (start, goals, rival goals, end,
 * streaming, event video), social events such as friend requests and wall or joke comments, and
 * the end-date and manual types; each value is distinct.
 */
package com.seltania;

public class NotificationConstants {
    public static final int MATCH_START = 1;
    public static final int GOAL = 2;
    public static final int MATCH_END = 3;
    public static final int CONTACT_REGISTERED = 4;
    public static final int FRIEND_COMMENTED_MY_WALL = 5;
    public static final int FRIEND_COMMENTED_OWN_WALL = 6;
    public static final int FRIEND_COMMENT_MATCH = 7;
    public static final int FRIEND_COMMENTED_ANOTHER_FRIENDS_WALL = 8;
    public static final int FRIEND_SENT_ME_A_JOKE = 9;
    public static final int FRIEND_REQUEST_RECEIVED = 10;
    public static final int FRIEND_REQUEST_ACCEPTED = 11;
    public static final int END_DATE = 12;
    public static final int MANUAL = 13;
    public static final int RIVAL_GOAL = 14;
    public static final int MATCH_STREAMING = 15;
    public static final int MATCH_EVENT_VIDEO = 16;
}
